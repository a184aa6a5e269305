/*
 * Static helpers for an Android app. They read device state through system services (GPS provider,
 * active network, focused view), detect mock locations either from a single Location or from
 * installed packages that request ACCESS_MOCK_LOCATION, and drive the runtime permission request.
 * checkAndRequestPermissions and showDialogOK work as a pair: the dialog's positive button runs
 * the check again, which re-requests whatever is still missing. The remaining helpers fold
 * accented letters to plain ones and count days between two calendars that are neither Sundays nor
 * listed holidays. No state is shared between calls apart from the request-code constant.
 */
package ec.com.mundoweb.geotracking.Clases;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {

    /**
     * Request code handed to ActivityCompat.requestPermissions. The activity's
     * onRequestPermissionsResult receives the same value back, so it must match whatever that
     * callback compares against.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 101;

    /*
    Check si la localizacion del usuario esta habilitado
     */
    public static Boolean isGPSLocEnabled(Context context) {
        // Only the GPS provider is checked, so a device whose location comes from the network
        // provider alone yields false.
        Boolean flg_Status = false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        flg_Status = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return flg_Status;
    }

    public static void hideKeyboard(Activity activity) {
        // The focused view supplies the window token needed to hide the keyboard. With nothing
        // focused there is no token, and the call is skipped.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * get whether there is a wifi connection or not
     */
    public static boolean isConnectedWifi(Activity activity) {
        // Only the active network is inspected, so this is false while wifi is connected but some
        // other network is the active one.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeConnectionInfoWifi = manager.getActiveNetworkInfo();
        return activeConnectionInfoWifi != null && activeConnectionInfoWifi.isConnected() && activeConnectionInfoWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * get whether there is a mobile connection or not
     *
     * @param activity context
     */
    public static boolean isConnectedMobile(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeConnectionInfoMobile = manager.getActiveNetworkInfo();
        // True only when an active network exists, is connected and has type TYPE_MOBILE. No
        // active network gives null info and therefore false.
        return activeConnectionInfoMobile != null && activeConnectionInfoMobile.isConnected() && activeConnectionInfoMobile.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Verify Connection
     */
    public static boolean isNetworkAvailable(Context _context) {
        // Unlike the Activity overload below, this one accepts a null context and turns any
        // exception from the lookup into false.
        if (_context == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {

            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();

        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isMockSettingsON(Location nativeLocation, Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API 18 the per-fix isFromMockProvider flag decides, and ctx is not used on this
            // path.
            return nativeLocation.isFromMockProvider();
        } else {
            // Older releases only expose the global ALLOW_MOCK_LOCATION setting. "0" stays as the
            // value if the read throws, so a failed read reports mock as off; any other value
            // reports it as on.
            String mockLocation = "0";
            try {
                mockLocation = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return !mockLocation.equals("0");
        }
    }

    public static boolean areThereMockPermissionApps(Context context) {
        // One match is enough for a true result, but the loop still scans every installed package.
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                // Each package is fetched again with GET_PERMISSIONS to read its requested
                // permissions. A package removed between the two calls throws
                // NameNotFoundException, which is logged and skipped.
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                // A package that requests no permissions has a null array.
                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        // The app's own package is excluded, so it never flags itself.
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;

                            try {
                                ApplicationInfo ai = pm.getApplicationInfo( packageInfo.packageName, 0);
                                String appname = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception " , e.getMessage());
            }
        }


        return count > 0;
    }

    public static String MockPermissionAppsNames(Context context) {
        // Same scan as areThereMockPermissionApps, but it collects labels. Each label is prefixed
        // with a space, so apps labelled A and B give " A B", and no match gives "".
        String names = "";
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {

                            try {
                                ApplicationInfo ai = pm.getApplicationInfo( packageInfo.packageName, 0);
                                // A null ApplicationInfo falls back to the label "(unknown)". Any
                                // exception in this block drops that app from the list without
                                // logging.
                                String appname = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

                                // An app whose label is exactly "Mensajes" is left out of the
                                // names, although areThereMockPermissionApps still counts it.
                                if(!appname.equals("Mensajes")){
                                    names  = names + " " + appname;
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception " , e.getMessage());
            }
        }


        return names;
    }


    /**
     * Verify Connection
     */
    public static boolean isNetworkAvailable(Activity _contexto) {
        // Java picks this overload for any Activity argument because it is more specific, so those
        // callers get no null check and no exception handling.
        ConnectivityManager connectivityManager = (ConnectivityManager) _contexto
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean checkAndRequestPermissions(Activity context) {

        // Every grant state is read first, and only the missing permissions go into one batch, so
        // the system prompts once for all of them.
        int permissionReadSDCard = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteSDCard = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int permissionPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        int permissionBluetooth = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
        int permissionBluetoothAdmin = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
        int permissionLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionContact = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        int permissionInternet = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int internet = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if(permissionCamera != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permissionWriteSDCard != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionReadSDCard != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionBluetooth != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }
        if (permissionBluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (permissionContact != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        if (permissionInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        // The method returns false immediately after requesting, before the user answers. The
        // outcome arrives later in the activity's onRequestPermissionsResult. True means nothing
        // was missing and no request was made.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(context, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);

            return false;
        }

        return true;
    }

    public static void showDialogOK(Activity context, String message) {
        // The dialog can be cancelled, and dismissing it does nothing. The positive button re-runs
        // checkAndRequestPermissions, so the user is prompted again for whatever is still not
        // granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Permission necessary");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.checkAndRequestPermissions(context);
                    }
                }
        );
        builder.create().show();
    }



    public static String remove1(String s) {
        // Characters are mapped by position: original.charAt(i) becomes ascii.charAt(i), so both
        // strings must keep the same length and order. For example "año" becomes "ano", and
        // unlisted characters pass through unchanged.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        for (int i = 0; i < original.length(); i++) {
            s = s.replace(original.charAt(i), ascii.charAt(i));
        }
        return s;
    }

    public static int getDiasLaborables(Calendar c1, Calendar c2) {
        // Holidays are written as dd-MM-yyyy strings. Each is parsed and reformatted so it is
        // compared in exactly the form used for the day being tested.
        String feriados[] = new String[]{"25-05-2018", "10-08-2018"};
        int workDays = 0;

        // Counts each day from c1 through c2 inclusive by advancing c1 itself, so the caller's c1
        // ends one day past c2. Calendar.equals also compares time and settings, so the final date
        // is counted only when c1's time of day is not later than c2's. Example: Monday to the
        // next Monday at equal times spans 8 days; one is a Sunday, so the result is 7 if no
        // holiday falls in range.
        while (c1.before(c2) || c1.equals(c2)) {
            Boolean feriado = false;
            for (int i = 0; i < feriados.length; i++){
                // Formatting a clone leaves c1 untouched while it is compared against each
                // holiday.
                Calendar cal = (Calendar) c1.clone();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                sdf.setCalendar(cal);

                String inicio = sdf.format((cal.getTime()));
                String fin = "";
                try {
                    // If a holiday string fails to parse, its entry matches no day.
                    fin = sdf.format(sdf.parse(feriados[i]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(inicio.equals(fin)){
                    feriado = true;
                }
            }
            // Only Sundays and holidays are skipped; Saturdays count as working days.
            if (c1.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && feriado == false) {
                //Excluimos domingos y feriados
                workDays++;
            }

            //Sumando 1 dia para que el ciclo termine
            c1.add(Calendar.DAY_OF_MONTH, 1);
        }

        return workDays;
    }

}
