#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# makes R and the resources apk with Debian's aapt (see README).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
sdk=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=() paquetes=()
for tipo in main test; do
  destino=$target/classes; [ $tipo = test ] && destino=$target/test-classes
  for aar in "$target/aar/$tipo"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$destino"
    done
    [ $tipo = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 10 rejects these forms that newer tools accept
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]+"#\1#g' \
        -e 's#<attr format="[^"]+"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -E 's#@id/#@+id/#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      paquete=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # androidx.cardview.R is kept as source in src/main/java
      [ "$paquete" != androidx.cardview ] && paquetes+=("$paquete")
    fi
  done
done

extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$sdk" \
  -S "$base/src/main/res" "${res[@]}" -J "$target/generated-sources/r" \
  -F "$target/resources.apk" --extra-packages "$extra"
