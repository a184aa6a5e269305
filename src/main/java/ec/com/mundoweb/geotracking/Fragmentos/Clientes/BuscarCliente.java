/*
 * Shows every client joined with its policy in a searchable list, re-querying the local database
 * on each text change to filter by name, and opens a client screen when a row is tapped. A tap
 * goes ahead only with GPS on and location permissions granted; a client flagged CLI_ACTUALIZAR=1
 * gets a confirmation dialog leading to ActualizarCliente, any other client goes to
 * GestionCliente, and both receive the code as CLI_CODIGO. Meanwhile the fragment listens for
 * fixes from the GPS and network providers, keeps the latest coordinates, and stops listening once
 * a fix is accurate enough. It also closes the app after a mock location alert is accepted, and
 * releases location updates and the database helper in onDestroyView.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Clientes;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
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
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

/**
 * Acts as its own LocationListener, so the instance registered in requesUpdatesGPS is the same one
 * removed in onLocationChanged and onDestroyView.
 */
public class BuscarCliente extends Fragment implements LocationListener {
    private EditText etxBuscar;
    private ViewGroup rootView;
    private Context ctx;

    private ListView lstListaClientes;

    protected LocationManager locationManager;
    /**
     * Provider states are captured at creation and refreshed in requesUpdatesGPS; the item click
     * rereads GPS state rather than trusting this cached value.
     */
    private boolean gps_enabled = false;
    private boolean network_enabled = false;

    /**
     * Latest fix coordinates; they stay 0.0 until the first onLocationChanged call.
     */
    private Double mLat = 0.0, mLon = 0.0;
    /**
     * Accuracy threshold read from resources; once a fix's getAccuracy value, in meters, drops
     * below it, the listener unregisters itself.
     */
    private Integer mDistanciaMinima;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ManejadorDB objDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_buscar_cliente, container, false);
        ctx = getContext();

        mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        // Provider checks and listener registration need rootView's context, so they run only
        // after the layout is inflated.
        locationManager = (LocationManager) rootView.getContext(). getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Returns without registering when neither location permission is granted, and does
        // nothing when both providers are off.
        requesUpdatesGPS();
        // Stored for the click listener, which swaps this fragment out of frame_container through
        // this manager.
        mFragmentManager = getFragmentManager();

        objDB = new ManejadorDB(rootView.getContext());
        // objDB and db are used by the listeners below, so they stay open for as long as this
        // view lives and close with it.
        final SQLiteDatabase db = objDB.getWritableDatabase();

        // The inner join lists only clients that have a matching POLITICA row.
        JSONArray objDatos =  objDB.onSelect(db, "SELECT * FROM CLIENTE INNER JOIN POLITICA ON CLI_POLITICAS=POL_CODIGO");

        lstListaClientes = (ListView) rootView.findViewById(R.id.lstListaClientes);
        etxBuscar = (EditText) rootView.findViewById(R.id.etxBuscar);

        ListViewAdapterClientes adapter = new ListViewAdapterClientes(rootView.getContext(), objDatos);
        lstListaClientes.setAdapter(adapter);

        // Only onTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        etxBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Quote the search text so it stays inside the SQL literal
                String filtro = DatabaseUtils.sqlEscapeString("%" + s.toString() + "%");
                // Same join as the first load, plus a name filter; typing O'Ha gives LIKE
                // '%O''Ha%', which matches that text anywhere in CLI_NOMBRE (case-insensitively
                // for ASCII letters in SQLite), and clearing the box gives '%%', which matches
                // every non-null name.
                JSONArray objDatos =  objDB.onSelect(db, "SELECT * FROM CLIENTE INNER JOIN POLITICA ON CLI_POLITICAS=POL_CODIGO WHERE CLI_NOMBRE LIKE "+filtro);
                // A new adapter is built from the fresh result on every text change instead of
                // filtering the old one.
                ListViewAdapterClientes adapter = new ListViewAdapterClientes(rootView.getContext(), objDatos);
                lstListaClientes.setAdapter(adapter);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        lstListaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // GPS state is read again at tap time, since it may have changed after the view
                // was created.
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!gps_enabled){
                    Toast.makeText(getContext(), R.string.str_errorgps, Toast.LENGTH_LONG).show();
                } else {
                    // Both fine and coarse permission must be granted to go on; if either is
                    // missing, the message is shown and a permission request is started.
                    if(ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(rootView.getContext(), R.string.str_errorgps_permiso, Toast.LENGTH_LONG).show();
                        Utils.checkAndRequestPermissions(getActivity());
                    } else {
                        Utils.hideKeyboard(getActivity());
                        // The tapped row's txtCodigoCliente text is treated as the client's
                        // CLI_CODIGO, both in the query below and in the argument passed on.
                        final String CLI_COD = ((TextView) view.findViewById(R.id.txtCodigoCliente)).getText().toString();
                        // Counts this client's rows still flagged CLI_ACTUALIZAR=1; the code is
                        // escaped and quoted the same way as the search text.
                        Integer totalReg = objDB.onSelectCount(db, "SELECT * FROM CLIENTE WHERE CLI_CODIGO="+DatabaseUtils.sqlEscapeString(CLI_COD)+" AND CLI_ACTUALIZAR=1");
                        if(totalReg > 0){
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
                            alertDialog.setTitle(getResources().getString(R.string.str_nav_actualizar_cliente));
                            alertDialog.setMessage(getResources().getString(R.string.str_actualizar_cliente));
                            // The dialog can't be cancelled and has only a positive button, so it
                            // closes only through Accept, which always opens ActualizarCliente.
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Fragment gestion = new ActualizarCliente();
                                    Bundle args = new Bundle();
                                    args.putString("CLI_CODIGO", CLI_COD);
                                    gestion.setArguments(args);
                                    mFragmentTransaction = mFragmentManager.beginTransaction();
                                    mFragmentTransaction.replace(R.id.frame_container, gestion);
                                    // Adding the replace to the back stack lets Back return to
                                    // this search screen.
                                    mFragmentTransaction.addToBackStack(null);
                                    mFragmentTransaction.commit();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // Clients with no pending update flag go straight to GestionCliente
                            // with the same CLI_CODIGO argument.
                            Fragment gestion = new GestionCliente();
                            Bundle args = new Bundle();
                            args.putString("CLI_CODIGO", CLI_COD);
                            gestion.setArguments(args);
                            mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.replace(R.id.frame_container, gestion);
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Both mock checks run on every fix; the alert appears only when the fix counts as mock,
        // some app holds mock-location permission and the names string is non-empty.
        Boolean mockLocationEnable = Utils.isMockSettingsON(location, ctx);
        Boolean mockPermisstionApp = Utils.areThereMockPermissionApps(ctx);
        if(mockLocationEnable && mockPermisstionApp){
            String nombreApps = Utils.MockPermissionAppsNames(ctx);
            if (!nombreApps.equals("")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
                alertDialog.setTitle(getResources().getString(R.string.str_spoofinggps));
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getResources().getString(R.string.str_spoofing_gps) + nombreApps);
                alertDialog.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting ends the whole process, not just this screen.
                        System.exit(0);
                    }
                });
                alertDialog.show();
            }
        }
        // The coordinates are stored even when the mock alert was shown, because showing the
        // dialog does not block this method.
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        // With a threshold of 20, for example, a fix accurate to 12.5 stops further updates and
        // stays in mLat/mLon, while one at 35 keeps the listener registered.
        if (location.getAccuracy() < mDistanciaMinima){
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Registers every enabled provider with zero minimum time and distance, so each fix from
     * either provider reaches onLocationChanged and the newest one overwrites the stored
     * coordinates.
     */
    public void requesUpdatesGPS(){
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Returns early only when neither permission is granted; if just one is granted, the code
        // goes on to register.
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else if (!gps_enabled && !network_enabled) {
            //No hay proveedor de localización
        } else {
            if (gps_enabled){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops fixes once the view is gone, even if no fix ever got below the
        // accuracy threshold.
        locationManager.removeUpdates(this);
        objDB.close();
    }

    /**
     * Provider changes are ignored here; provider state is read again on each tap and in
     * requesUpdatesGPS.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
}
