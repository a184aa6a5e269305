/*
 * Shows the clients, each joined to its POLITICA row, in a list that is queried again by name on
 * every change to the search box, and opens a next screen when a row is tapped. The fragment also
 * listens for location updates from whichever of the GPS and network providers are on. It keeps
 * the latest coordinates in mLat and mLon, and it checks each fix for mock-location apps. A tap
 * goes forward only when GPS is on and both location permissions are granted. The client's
 * CLI_ACTUALIZAR flag then picks ActualizarCliente or GestionClienteAutoventa, and either one gets
 * the code under CLI_CODIGO.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Autoventa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterClientes;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.ActualizarCliente;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

/**
 * The fragment registers itself as the LocationListener, so fixes keep arriving until
 * removeUpdates is called in onLocationChanged or onDestroyView.
 */
public class BuscarClienteAutoventa extends Fragment
        implements  LocationListener {

    private Context ctx;
    private ViewGroup rootView;
    private ListView lstListaClientes;
    private EditText etxBuscar;

    protected LocationManager locationManager;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Only mLon has an initializer, and that initializer also sets mLat, so both hold 0.0 until
     * the first fix comes in.
     */
    private Double mLat, mLon = mLat = 0.0;
    /**
     * Threshold compared with Location.getAccuracy(), which is a radius in meters; a fix that is
     * more accurate than this value stops the updates.
     */
    private Integer mDistanciaMinima;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    /**
     * The helper opened in onCreateView is shared by the search and click listeners and is closed
     * in onDestroyView.
     */
    private ManejadorDB objDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_buscar_cliente_autoventa, container, false);

        ctx = getContext();

        //Obtiene La Distancia Mínima
        this.mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        //Solicitar Actualizaciones del GPS
        locationManager = (LocationManager) rootView.getContext().getSystemService(ctx.LOCATION_SERVICE);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Must run after rootView and locationManager are set, because requesUpdatesGPS reads
        // both.
        requesUpdatesGPS();

        mFragmentManager = getFragmentManager();

        objDB = new ManejadorDB(rootView.getContext());
        // Declared final because the anonymous listeners below capture this same open database.
        final SQLiteDatabase db = objDB.getWritableDatabase();

        // Because this is an inner join, a client whose CLI_POLITICAS has no matching POL_CODIGO
        // row is left out of the list.
        final JSONArray objDatosClientes = objDB.onSelect(db, "SELECT * FROM CLIENTE INNER JOIN POLITICA ON CLI_POLITICAS=POL_CODIGO");
        lstListaClientes = (ListView) rootView.findViewById(R.id.lstListaClientes);
        etxBuscar = (EditText) rootView.findViewById(R.id.etxBuscar);


        final ListViewAdapterClientes adapter = new ListViewAdapterClientes(rootView.getContext(),objDatosClientes);
        lstListaClientes.setAdapter(adapter);

        //Para Busqueda de Cliente
        etxBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Las comillas simples se duplican para no romper el literal SQL
                final JSONArray objDatosClientes = objDB.onSelect(db, "SELECT * FROM CLIENTE INNER JOIN POLITICA ON CLI_POLITICAS=POL_CODIGO WHERE CLI_NOMBRE LIKE '%" + charSequence.toString().replace("'", "''") + "%'");
                // A new adapter replaces the old one on each change. When the box is empty the
                // pattern becomes '%%', which matches every client whose name is not null.
                final ListViewAdapterClientes  adapter = new ListViewAdapterClientes(rootView.getContext(),objDatosClientes);
                lstListaClientes.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        lstListaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView < ? > parent, View view, int position, long id) {
                // Read again at tap time because the user may have turned GPS off or on since the
                // view was built.
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(gps_enabled){
                    // Here both permissions must be granted, while requesUpdatesGPS goes on with
                    // either one.
                    if (ContextCompat.checkSelfPermission(rootView.getContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(rootView.getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Utils.hideKeyboard(getActivity());

                        // The code is read from the row's text view and not from the adapter data,
                        // so the row layout must keep txtCodigoCliente.
                        final String CLI_COD =    ((TextView) view.findViewById(R.id.txtCodigoCliente)).getText().toString();

                        // Counts the rows for this code that have CLI_ACTUALIZAR=1, with quotes
                        // doubled as in the search query; a result of 1 sends the user to the
                        // update screen and 0 to the management screen.
                        Integer iCliActualizar   = objDB.onSelectCount(db,"SELECT * FROM CLIENTE WHERE CLI_CODIGO='"+ CLI_COD.replace("'", "''") +"' AND CLI_ACTUALIZAR=1");

                        if(iCliActualizar>0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(getResources().getString(R.string.str_nav_actualizar_cliente));
                            builder.setMessage(getResources().getString(R.string.str_actualizar_cliente));
                            // The dialog cannot be cancelled and has only the accept button, so
                            // its only way out is to open ActualizarCliente.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getResources().getString(R.string.str_aceptar),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActualizarCliente fragment  = new ActualizarCliente();
                                            Bundle arguments   = new Bundle();
                                            arguments.putString("CLI_CODIGO", CLI_COD);
                                            fragment.setArguments(arguments);

                                            mFragmentTransaction = mFragmentManager.beginTransaction();
                                            mFragmentTransaction.replace(R.id.frame_container, fragment);
                                            // Adding to the back stack lets the back button return
                                            // to this list.
                                            mFragmentTransaction.addToBackStack(null);
                                            mFragmentTransaction.commit();
                                        }
                                    });

                            builder.show();
                        }else{
                            GestionClienteAutoventa fragment  = new GestionClienteAutoventa();
                            Bundle arguments   = new Bundle();
                            arguments.putString("CLI_CODIGO", CLI_COD);
                            fragment.setArguments(arguments);

                            mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.replace(R.id.frame_container, fragment);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();
                        }

                    }else{
                        Toast.makeText(rootView.getContext(), R.string.str_errorgps_permiso, Toast.LENGTH_LONG).show();
                        // After the message, asks the activity to request the missing permissions;
                        // the tap itself is dropped and must be repeated.
                        Utils.checkAndRequestPermissions(getActivity());
                    }
                }else{
                    Toast.makeText(getContext(), R.string.str_errorgps, Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Checks each fix for mock locations before its coordinates are stored.
        Boolean isMockSettingsON        = Utils.isMockSettingsON(location,ctx);
        Boolean areThereMockPermissionApps = Utils.areThereMockPermissionApps(ctx);

        if (isMockSettingsON == true && areThereMockPermissionApps == true){
            String cadena = Utils.MockPermissionAppsNames(ctx);

            // The warning appears only when the helper returns at least one app name.
            if(!cadena.equals("")){
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getResources().getString(R.string.str_spoofinggps));
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.str_spoofing_gps) + cadena);
                builder.setPositiveButton(getResources().getString(R.string.str_aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the whole process, not just this screen.
                                System.exit(0);
                            }
                        });
                builder.show();
            }
        }

        // The coordinates are still stored when the warning dialog is shown, because the dialog
        // does not stop this method.
        mLat = location.getLatitude();
        mLon = location.getLongitude();

        // For example, with a threshold of 20 a fix accurate to 12.5 m ends the updates, while one
        // of 35 m keeps them coming.
        if(location.getAccuracy() < mDistanciaMinima){
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops callbacks to a fragment whose view is gone, then closes the database the listeners
        // were using.
        locationManager.removeUpdates(this);
        objDB.close();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public void requesUpdatesGPS(){
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Returns early only when neither permission is granted; holding either one is enough to
        // go on and register.
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }else if (gps_enabled || network_enabled) {
            if(gps_enabled){
                // A minimum time and distance of 0 ask for every update the provider reports. When
                // both providers are on, both feed onLocationChanged.
                locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 0, 0, this);
            }

            if(network_enabled){
                locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
    }
}
