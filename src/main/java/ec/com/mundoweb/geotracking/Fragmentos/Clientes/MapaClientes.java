/*
 * Loads clients with a non-zero longitude, joined with their policies, from the local database.
 * Once the map fragment reports ready, it places a red pin for each client, with the name as title
 * and CLI_ID as snippet. The camera then animates to a box around all placed pins, padded by a
 * tenth of the screen width; if no pin was placed, the camera is left where it is.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Clientes;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

/**
 * Registers itself as the map-ready callback; onMapReady relies on objDatos having been loaded in
 * onCreateView first.
 */
public class MapaClientes extends Fragment implements OnMapReadyCallback{
    private ViewGroup rootView;
    private GoogleMap mMap;
    private SupportMapFragment mapFrag;
    private JSONArray objDatos;

    /**
     * A public no-argument constructor lets the system recreate the fragment.
     */
    public MapaClientes() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mapa_clientes, container, false);

        ManejadorDB objDB = new ManejadorDB(rootView.getContext());
        SQLiteDatabase db = objDB.getWritableDatabase();
        // Rows with zero longitude are dropped before reaching the map; latitude is not filtered.
        objDatos = objDB.onSelect(db, "SELECT * FROM CLIENTE INNER JOIN POLITICA ON CLI_POLITICAS=POL_CODIGO WHERE CLI_LONGITUD<>0");

        // The map is a child fragment declared in this layout, so it is found through the child
        // fragment manager after inflation.
        mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.locationmap);
        // Map setup continues later in onMapReady.
        mapFrag.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setContentDescription("Google Map with polylines.");
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Double lat = 0.0, lon = 0.0;
        String nombre,codigo;
        boolean hayPuntos = false;

        // A row whose coordinates do not parse gets no marker; the other rows still do.
        for (int ii = 0; ii < objDatos.length(); ii++) {
            try{
                lat = Double.valueOf(objDatos.getJSONObject(ii).getString("CLI_LATITUD"));
                lon = Double.valueOf(objDatos.getJSONObject(ii).getString("CLI_LONGITUD"));
                nombre = objDatos.getJSONObject(ii).getString("CLI_NOMBRE");
                codigo = objDatos.getJSONObject(ii).getString("CLI_ID");
                // In the pin's info window, the client name shows as the title and CLI_ID as the
                // snippet.
                mMap.addMarker(new MarkerOptions().position(new LatLng(lat,lon)).title(nombre).snippet(codigo).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)));
                // Only pins that were actually placed widen the bounds.
                builder.include(new LatLng(lat,lon));
                hayPuntos = true;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Bounds cannot be built without at least one point
        if (!hayPuntos) {
            return;
        }
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is a tenth of the screen width; a screen 1080 px wide gives 108 px.
        int padding = (int) (width * 0.10);
        // The bounds are fitted to the full screen width and height rather than to the map view's
        // own size.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        mMap.animateCamera(cu);
    }
}
