/*
 * Shows one client's details, found by the CLI_CODIGO argument, above a list of actions read from
 * the GESTION table, leaving out rows whose TVI_CODIGO is 1 or 2. Tapping PEDIDO asks for
 * confirmation and then opens IngresarPedido for that client. Tapping any other action inserts a
 * GESTIONCLIENTE row that copies the client's fields and adds the current date and time, the
 * latest coordinates and state N. Coordinates come from GPS and network listeners registered
 * during onCreateView and stay 0.0 until the first fix. If GPS is reported off on entry, a dialog
 * that can't be cancelled finishes the activity.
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
import ec.com.mundoweb.geotracking.Fragmentos.Pedidos.IngresarPedido;
import ec.com.mundoweb.geotracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener; the instance registered in requesUpdatesGPS is removed in
 * onLocationChanged and onDestroyView.
 */
public class GestionCliente extends Fragment implements LocationListener {
    private ViewGroup rootView;
    private Context ctx;

    protected LocationManager locationManager;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Result of Utils.isGPSLocEnabled at creation, used only to decide whether to show the GPS-off
     * dialog.
     */
    private boolean GPSOn;

    /**
     * Latest fix; an action recorded before the first fix is stored with 0.0 for both values.
     */
    private Double mLat = 0.0, mLon = 0.0;
    private Integer mDistanciaMinima;

    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;
    private ListView lstListaGestiones;
    /**
     * Only the first row is read, both for display and for both tap actions. If the query found no
     * client, each getJSONObject(0) throws and the exception is caught, so the views stay unset,
     * the insert is skipped and the order argument has no code.
     */
    private JSONArray objDatosCliente;
    private ManejadorDB objDB;
    /**
     * Kept open after onCreateView because the item click listener inserts through it; it closes
     * together with objDB in onDestroyView.
     */
    private SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gestion_cliente, container, false);
        ctx = getContext();
        // The dialog does not stop onCreateView, so the view is still built and location setup
        // still runs behind it.
        GPSOn = Utils.isGPSLocEnabled(ctx);
        if(!GPSOn){
            // This local builder hides the boolean field of the same name only inside this block;
            // the field itself is set further down.
            AlertDialog.Builder gps_enabled = new AlertDialog.Builder(getContext());
            gps_enabled.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
            gps_enabled.setMessage(getResources().getString(R.string.str_encienga_gps));
            gps_enabled.setCancelable(false);
            gps_enabled.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting finishes the host activity, not just this fragment.
                    getActivity().finish();
                }
            });
            gps_enabled.show();
        }

        mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        locationManager = (LocationManager) rootView.getContext(). getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Must run after locationManager is assigned, because it reads provider state from it.
        requesUpdatesGPS();

        mFragmentManager = getFragmentManager();

        lstListaGestiones = (ListView) rootView.findViewById(R.id.lstListaGestiones);

        // The fragment must be given arguments, since getArguments() is null otherwise; if the key
        // is absent, the code defaults to an empty string.
        String CLI_CODIGO = getArguments().getString("CLI_CODIGO", "");
        objDB = new ManejadorDB(rootView.getContext());
        db = objDB.getWritableDatabase();

        JSONArray objDatosGestion = objDB.onSelect(db, "SELECT * FROM GESTION");

        objDatosCliente = objDB.onSelect(db, "SELECT * FROM CLIENTE WHERE CLI_CODIGO="+DatabaseUtils.sqlEscapeString(CLI_CODIGO));

        // All six fields share one try block, so the first missing column leaves that view and
        // every view after it unset.
        try {
            TextView txtCodigoCliente = (TextView) rootView.findViewById(R.id.txtCodigoCliente);
            txtCodigoCliente.setText(objDatosCliente.getJSONObject(0).getString("CLI_ID"));

            TextView txtNombre = (TextView) rootView.findViewById(R.id.txtNombre);
            txtNombre.setText(objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));

            TextView txtRazonSocial = (TextView) rootView.findViewById(R.id.txtRazonSocial);
            txtRazonSocial.setText(objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));

            TextView txtDireccion = (TextView) rootView.findViewById(R.id.txtDireccion);
            txtDireccion.setText(objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));

            TextView txtTelefono = (TextView) rootView.findViewById(R.id.txtTelefono);
            // Phone and mail share one view, joined by " - ".
            txtTelefono.setText(objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1")+" - "+objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));

            TextView txtRuta = (TextView) rootView.findViewById(R.id.txtRuta);
            txtRuta.setText(objDatosCliente.getJSONObject(0).getString("RUT_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> items = new ArrayList<>();

        try{
            // Walks each row's keys and adds its TVI_NOMBRE once when TVI_CODIGO is neither 1 nor
            // 2; rows with codes 1, 3 and 4 and names A, B and C give the list B, C. A row without
            // a readable integer TVI_CODIGO throws and jumps to the outer catch, so the list gets
            // no adapter or click listener.
            for (int ii = 0; ii < objDatosGestion.length(); ii++) {
                Iterator<String> iterator = objDatosGestion.getJSONObject(ii).keys();
                while (iterator.hasNext()) {
                    String key =  iterator.next();
                    if(objDatosGestion.getJSONObject(ii).getInt("TVI_CODIGO") != 1 && objDatosGestion.getJSONObject(ii).getInt("TVI_CODIGO") != 2){
                        if(key.equals("TVI_NOMBRE")){
                            items.add(objDatosGestion.getJSONObject(ii).getString(key));
                        }
                    }
                }


            }
            // Entries are the bare names, so the click handler compares the displayed text itself.
            ArrayAdapter<String> adapterListViewGestiones = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);

            lstListaGestiones.setAdapter(adapterListViewGestiones);

            lstListaGestiones.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    /* click en item */
                    String gestion = lstListaGestiones.getItemAtPosition(position).toString();
                    // Only the exact text PEDIDO opens the order flow; every other entry is
                    // recorded as an action.
                    if(gestion.equals("PEDIDO")){
                        AlertDialog.Builder ingresarPedido = new AlertDialog.Builder(rootView.getContext());
                        ingresarPedido.setTitle("Importante");
                        try {
                            ingresarPedido.setMessage("¿ Desea ingresar el pedido al cliente: "+objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE")+" ?");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ingresarPedido.setCancelable(false);
                        // Confirming passes the CLI_CODIGO taken from the query result, not the
                        // argument string, to IngresarPedido.
                        ingresarPedido.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Fragment fragment = null;
                                fragment = new IngresarPedido();
                                Bundle args = new Bundle();
                                try {
                                    args.putString("CLI_CODIGO", objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                fragment.setArguments(args);
                                mFragmentTransaction = mFragmentManager.beginTransaction();
                                mFragmentTransaction.replace(R.id.frame_container, fragment);
                                mFragmentTransaction.addToBackStack(null);
                                mFragmentTransaction.commit();
                            }
                        });

                        // Cancel only closes the dialog.
                        ingresarPedido.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        ingresarPedido.show();
                    } else {
                        // The toast is shown before the row is built, so it appears even when
                        // building or inserting the row fails.
                        Toast.makeText(getContext(), gestion, Toast.LENGTH_SHORT).show();

                        // Copies the client's fields into the new row instead of storing only a
                        // reference to CLIENTE.
                        JSONObject objInsertarGestion = new JSONObject();
                        try {
                            objInsertarGestion.put("GES_NOMBRE", gestion);
                            objInsertarGestion.put("GES_CLICODIGO", objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                            objInsertarGestion.put("GES_CLIID", objDatosCliente.getJSONObject(0).getString("CLI_ID"));
                            objInsertarGestion.put("GES_CLINOMBRE", objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));
                            objInsertarGestion.put("GES_CLIRUC_CEDULA", objDatosCliente.getJSONObject(0).getString("CLI_RUC_CEDULA"));
                            objInsertarGestion.put("GES_CLIDIRECCION", objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));
                            objInsertarGestion.put("GES_CLITELEFONO1", objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1"));
                            objInsertarGestion.put("GES_CLIMAIL", objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));
                            objInsertarGestion.put("GES_CLINOMBRECOM", objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));

                            Date mdtFechaActual = new Date();
                            // Date and time are stored as separate strings in the device's default
                            // time zone.
                            String mFecha = new SimpleDateFormat("yyyy-MM-dd").format(mdtFechaActual);
                            String mHora = new SimpleDateFormat("HH:mm:ss").format(mdtFechaActual);
                            objInsertarGestion.put("GES_FECHA", mFecha);
                            objInsertarGestion.put("GES_HORA", mHora);
                            // Latest coordinates from onLocationChanged, or 0.0 if no fix has come
                            // in yet.
                            objInsertarGestion.put("GES_LATITUD", mLat);
                            objInsertarGestion.put("GES_LONGITUD", mLon);
                            // Every new row starts with state N.
                            objInsertarGestion.put("GES_ESTADO", "N");

                            // Runs only if every put above succeeded; a client column that can't
                            // be read skips the insert.
                            objDB.onInsert(db, "GESTIONCLIENTE", objInsertarGestion);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

        } catch (JSONException e){
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Overwritten by each fix from either provider, so the newest fix wins whatever its
        // accuracy.
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        // With a threshold of 20, for example, accuracy 12.5 unregisters the listener and keeps
        // that fix for later inserts, while 35 keeps it listening.
        if (location.getAccuracy() < mDistanciaMinima){
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Registers each enabled provider with zero minimum time and distance; returns early only when
     * neither location permission is granted, and registers nothing when both providers are off.
     */
    public void requesUpdatesGPS(){
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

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
        // Stops fixes once the view is gone, even if no accurate fix ever arrived.
        locationManager.removeUpdates(this);
        // Closing the helper here ends the db handle that the click listener inserts through.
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
}
