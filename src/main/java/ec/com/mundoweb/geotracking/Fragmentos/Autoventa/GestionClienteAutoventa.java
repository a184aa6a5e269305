/*
 * Shows one client's details, found by the CLI_CODIGO argument, together with a list of visit
 * types read from GESTION. Choosing "FACTURAR" asks for confirmation and opens
 * IngresarFacturaAutoventa for that client. Choosing any other entry inserts a GESTIONCLIENTE row
 * that holds a copy of the client's fields, the device date and time, and the latest coordinates.
 * Location updates run from view creation until a fix is accurate enough or the view is destroyed,
 * and they keep mLat and mLon current for those inserts. The database opened in onCreateView is
 * used by the click listener and closed in onDestroyView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment receives location fixes itself and stores them in fields that the click listener
 * reads when it records a visit.
 */
public class GestionClienteAutoventa extends Fragment
        implements LocationListener{

    private Context ctx;
    private ViewGroup rootView;

    private ManejadorDB objDB;
    private SQLiteDatabase db;
    private ListView lstListaGestiones;
    private JSONArray objDatosCliente;
    /**
     * Read once in onCreateView, only to decide whether to show the GPS-off dialog.
     */
    private boolean GPSOn;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;

    protected LocationManager locationManager;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Both start at 0.0, so a visit recorded before the first fix stores 0.0 for latitude and
     * longitude.
     */
    private Double mLat, mLon = mLat = 0.0;
    private Integer mDistanciaMinima;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gestion_cliente_autoventa, container, false);

        //Obtiene el Contexto
        ctx  = getContext();

        //Verifica que el GPS esté encendido
        GPSOn = Utils.isGPSLocEnabled(getContext());

        // The dialog is shown but the rest of the view is still built. Its only button finishes
        // the host activity.
        if(GPSOn == false){
            AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
            alerta.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
            alerta.setMessage(getResources().getString(R.string.str_encienga_gps));
            alerta.setCancelable(false);
            alerta.setPositiveButton(getResources().getString(R.string.str_aceptar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
            alerta.show();
        }


        //Obtiene La Distancia Mínima
        this.mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        //Solicitar Actualizaciones del GPS
        locationManager = (LocationManager) rootView.getContext().getSystemService(ctx.LOCATION_SERVICE);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Must follow the setting of rootView and locationManager, because requesUpdatesGPS reads
        // both.
        requesUpdatesGPS();

        mFragmentManager = getFragmentManager();

        lstListaGestiones = (ListView) rootView.findViewById(R.id.lstListaGestiones);

        // getArguments() must be non-null, as BuscarClienteAutoventa supplies it; a missing key
        // gives an empty code, which matches no client.
        final String CLI_CODIGO = (getArguments().getString("CLI_CODIGO", ""));

        objDB = new ManejadorDB(rootView.getContext());
        db = objDB.getWritableDatabase();

        JSONArray objGestiones = objDB.onSelect(db, "SELECT * FROM GESTION");
        // Single quotes in the code are doubled so the value stays inside the SQL literal.
        objDatosCliente       = objDB.onSelect(db, "SELECT * FROM CLIENTE WHERE CLI_CODIGO='" + CLI_CODIGO.replace("'", "''") + "'");

        // If no client matched, getJSONObject(0) throws, the catch logs it, and the header keeps
        // its layout text.
        try{
            ((TextView) rootView.findViewById(R.id.txtCodigoCliente)).setText(objDatosCliente.getJSONObject(0).getString("CLI_ID"));
            ((TextView) rootView.findViewById(R.id.txtNombre)).setText(objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));
            ((TextView) rootView.findViewById(R.id.txtRazonSocial)).setText(objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));
            ((TextView) rootView.findViewById(R.id.txtDireccion)).setText(objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));
            ((TextView) rootView.findViewById(R.id.txtTelefono)).setText(objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1") + " - " + objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));
            ((TextView) rootView.findViewById(R.id.txtRuta)).setText(objDatosCliente.getJSONObject(0).getString("RUT_ID"));

        }catch (JSONException e){
            e.printStackTrace();
        }

        // Holds the display names that the adapter shows and that the click listener reads back as
        // the selection.
        ArrayList listaGestiones = new ArrayList();
        try {
            for (int i = 0; i < objGestiones.length(); i++) {
                // The keys of each row are walked, but only TVI_NOMBRE is added. For example, a
                // row with TVI_CODIGO 3 adds its name once, while rows with code 1 or 2 add
                // nothing.
                Iterator <String> iter = objGestiones.getJSONObject(i).keys();
                while (iter.hasNext()) {
                    String clave = iter.next();

                    // getInt throws when a row lacks TVI_CODIGO. That exception goes to the outer
                    // catch, so neither the adapter nor the click listener is set.
                    if(objGestiones.getJSONObject(i).getInt("TVI_CODIGO") != 1 && objGestiones.getJSONObject(i).getInt("TVI_CODIGO") != 2) {
                        if (clave.equals("TVI_NOMBRE")){
                            listaGestiones.add(objGestiones.getJSONObject(i).getString(clave));
                        }
                    }
                }
            }

            ArrayAdapter<String> adaptadorLista = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, listaGestiones);
            lstListaGestiones.setAdapter(adaptadorLista);
            lstListaGestiones.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView <?> a, View v, int position, long id) {
                    // The text shown in the row is compared exactly, so only the name FACTURAR
                    // opens the invoice flow.
                    final String seleccion = lstListaGestiones.getItemAtPosition(position).toString();

                    if(seleccion.equals("FACTURAR")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                        builder.setTitle("Importante");
                        try {
                            // If the client row is missing, the message stays unset and the dialog
                            // still opens.
                            builder.setMessage("¿ Desea ingresar factura al cliente: " + objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE") + " ?");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        builder.setCancelable(false);
                        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                IngresarFacturaAutoventa fragment  = new IngresarFacturaAutoventa();
                                Bundle arguments   = new Bundle();
                                try {
                                    // The code comes from the loaded client row, not from the
                                    // fragment argument.
                                    arguments.putString("CLI_CODIGO", objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                fragment.setArguments(arguments);

                                mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.replace(R.id.frame_container, fragment);
                                mFragmentTransaction.addToBackStack(null);
                                mFragmentTransaction.commit();

                            }
                        }) ;

                        // Cancelling only closes the dialog; nothing is recorded.
                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();
                    }else{
                        // Any other visit type is recorded at once, with a toast that echoes its
                        // name.
                        Toast.makeText(getContext(), seleccion, Toast.LENGTH_SHORT).show();
                        JSONObject datos = new JSONObject();
                        try {
                            datos.put("GES_NOMBRE",seleccion);

                            // Copies the client's fields into the visit row so that it keeps them
                            // as they were when the visit was recorded.
                            datos.put("GES_CLICODIGO",         objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                            datos.put("GES_CLIID",             objDatosCliente.getJSONObject(0).getString("CLI_ID"));
                            datos.put("GES_CLINOMBRE",         objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));
                            datos.put("GES_CLIRUC_CEDULA",     objDatosCliente.getJSONObject(0).getString("CLI_RUC_CEDULA"));
                            datos.put("GES_CLIDIRECCION",      objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));
                            datos.put("GES_CLITELEFONO1",      objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1"));
                            datos.put("GES_CLIMAIL",           objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));
                            datos.put("GES_CLINOMBRECOM",      objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));

                            Date objDate=new java.util.Date();
                            // Both strings come from the same instant in the device's default time
                            // zone, and the hour uses the 24-hour form, so 2:05 pm is stored as
                            // 14:05:00.
                            String sFecha = new SimpleDateFormat("yyyy-MM-dd").format(objDate);
                            String shora = new SimpleDateFormat("HH:mm:ss").format(objDate);

                            datos.put("GES_FECHA",sFecha);
                            datos.put("GES_HORA",shora);
                            // Holds the last fix received, or 0.0 if none has arrived.
                            datos.put("GES_LATITUD",mLat);
                            datos.put("GES_LONGITUD",mLon);
                            datos.put("GES_ESTADO","N");

                            // Each tap inserts a new row; repeated taps on the same type record
                            // separate visits.
                            objDB.onInsert(db, "GESTIONCLIENTE", datos);

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                }
            });

        }catch (JSONException e){
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unlike the search screen, this screen stores the fix without a mock-location check.
        mLat = location.getLatitude();
        mLon = location.getLongitude();

        // Once a fix beats the threshold, updates stop and mLat and mLon keep that fix for every
        // later visit recorded on this screen.
        if(location.getAccuracy() < mDistanciaMinima){
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops location callbacks and closes the database that the click listener writes to, so
        // later inserts need a new view.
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

        // Returns early only when neither permission is granted. With either one, every enabled
        // provider is asked for updates with no minimum time or distance.
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }else if (gps_enabled || network_enabled) {
            if(gps_enabled){
                locationManager.requestLocationUpdates(locationManager.GPS_PROVIDER, 0, 0, this);
            }

            if(network_enabled){
                locationManager.requestLocationUpdates(locationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
    }

}
