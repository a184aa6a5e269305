/*
 * Main screen after login, driven by a local SQLite database. onCreate opens one ManejadorDB
 * connection and reads the USUARIO table to choose a drawer menu, a first fragment and a screen
 * orientation, and keeps the first user's credentials for later client downloads. Drawer items
 * either swap fragments in frame_container or start uploads: pending sales orders go through the
 * GuardarDatos task, and pending delivery orders are invoiced one by one through WS_facturar on a
 * plain thread. Every query, including those on background threads, uses the same db handle, which
 * onDestroy closes. The GPS service is started on creation and stopped on logout.
 */
package ec.com.mundoweb.geotracking.Actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Administracion.BuscarClienteCambioRuta;
import ec.com.mundoweb.geotracking.Fragmentos.Autoventa.BuscarClienteAutoventa;
import ec.com.mundoweb.geotracking.Fragmentos.Autoventa.InformacionGeneralAutoventa;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.BuscarCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.MapaClientes;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.NuevoCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.ListadoClientes;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.RutaDia;
import ec.com.mundoweb.geotracking.Fragmentos.InformacionGeneral;
import ec.com.mundoweb.geotracking.Fragmentos.Pedidos.PedidoIngresados;
import ec.com.mundoweb.geotracking.Fragmentos.Productos.MostrarCatalogo;
import ec.com.mundoweb.geotracking.IniciarSesion;
import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.Reportes.VentasDiarioFragment;
import ec.com.mundoweb.geotracking.Servicios.ServicioGPS;
import ec.com.mundoweb.geotracking.WS.WS_data_clientes;
import ec.com.mundoweb.geotracking.WS.WS_facturar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own drawer listener, but the listener is attached only inside the role blocks of
 * onCreate, so with no matching user type the drawer items do nothing here.
 */
public class Inicio extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private FragmentManager mFragmentManager;
    /**
     * A fresh transaction is begun before every replace, because a FragmentTransaction can be
     * committed only once.
     */
    private FragmentTransaction mFragmentTransaction;

    private ManejadorDB objDB;//CLASE PARA MANEJAR BASE DE DATOS
    private SQLiteDatabase db;//OBJETO PARA LA CONEXION A SQLITE

    /**
     * Taken from the first USUARIO row in onCreate, or empty strings when the table is empty;
     * SincronizarClientes sends them to WS_data_clientes.
     */
    private String muser,mPassword;

    /**
     * ctx and act both hold this activity, so the anonymous listeners and the inner tasks can
     * reach it.
     */
    private Context ctx;
    private Activity act;
    private boolean GPSOn;

    @Override
    protected void onResume() {
        // Checked on every resume, so returning from the location settings checks again.
        GPSOn = Utils.isGPSLocEnabled(ctx);
        if (!GPSOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
            builder.setMessage(getResources().getString(R.string.str_encienga_gps));
            // Not cancellable, so the only way out is the button, and that closes the activity.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate; db is not used after this.
        objDB.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ctx=this;
        act=this;
        // Runs on each creation of this activity. Inicio is singleTop, so SincronizarClientes'
        // relaunch reaches the running one through onNewIntent and does not create it again.
        Intent intent = new Intent(ctx,ServicioGPS.class);
        startService(intent);

        // The database has to be open before the role and credential queries below.
        objDB = new ManejadorDB(Inicio.this);
        db = objDB.getWritableDatabase();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Each query only asks whether a row of that kind exists; the counts are compared with
        // zero, nothing else.
        Integer prevendedor = objDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='PRE' LIMIT 1");
        Integer vendedor = objDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='VEN' LIMIT 1");
        Integer entregador = objDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_TIPO='ENT' LIMIT 1");
        Integer administrador = objDB.onSelectCount(db, "SELECT * FROM USUARIO WHERE USR_ID IN('USUARIO_A')");

        JSONArray datosUsuario = objDB.onSelect(db, "SELECT * FROM USUARIO");

        try {
            // On an empty table getJSONObject(0) throws JSONException, which the catch turns into
            // empty credentials.
            muser = datosUsuario.getJSONObject(0).getString("USR_ID");
            mPassword = datosUsuario.getJSONObject(0).getString("USR_CLAVE");
        } catch (JSONException e) {

            muser="";
            mPassword="";
        }

        // The four role blocks are separate ifs, not else-ifs, so when several match, the last one
        // wins: with both PRE and ENT rows, the delivery menu, RutaDia and landscape orientation
        // are what remain. Each block clears the menu first so that menus never pile up.
        if (administrador>0) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_inicio_administrador);
            navigationView.setNavigationItemSelectedListener(this);

            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.frame_container, new BuscarClienteCambioRuta()).commit();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (prevendedor > 0) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_inicio_prevendedor);
            navigationView.setNavigationItemSelectedListener(this);

            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.frame_container, new InformacionGeneral()).commit();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (vendedor > 0) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_inicio_autoventa);
            navigationView.setNavigationItemSelectedListener(this);

            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.frame_container, new InformacionGeneralAutoventa()).commit();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (entregador > 0) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_inicio_entregador);
            navigationView.setNavigationItemSelectedListener(this);

            mFragmentManager = getSupportFragmentManager();
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.frame_container, new RutaDia()).commit();
            // Only the delivery role runs in landscape; every other role is locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inicio, menu);
        // Returning true makes the options menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sincclientes) {

            // The LQ query compares dates as text, so FECHA_ACUTAL has to be stored in this same
            // yyyy-MM-dd pattern for today's row to match.
            String fechaActual = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

            Integer datosLQ = objDB.onSelectCount(db, "SELECT * FROM LQ WHERE LQ_ESTADO='A' AND FECHA_ACUTAL='" + fechaActual + "'");

            // Exactly one active LQ row for today is required; zero rows, or two or more, show the
            // error toast instead of the dialog.
            if (datosLQ == 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.str_nav_sincronizar_clientes));
                builder.setMessage(getResources().getString(R.string.str_sincronizar_clientes));
                builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SincronizarClientes(ctx).execute();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }else{
                Toast.makeText(ctx, getResources().getString(R.string.str_error_sincronizacion_clientes), Toast.LENGTH_LONG).show();
            }

            // The item is marked as handled whatever the outcome, so the superclass never sees it.
            return true;
        }else if (id == R.id.action_settings) {
            // Settings is consumed without any action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The keyboard is hidden before the screen is swapped, so it does not stay open over the
        // new fragment.
        Utils.hideKeyboard(this);
        int id = item.getItemId();
        mFragmentManager = getSupportFragmentManager();
        // Branches that only show a dialog or a toast leave this transaction uncommitted, and it
        // is simply dropped.
        mFragmentTransaction = mFragmentManager.beginTransaction();
        if (id == R.id.nav_inicio) {
            mFragmentTransaction.replace(R.id.frame_container, new InformacionGeneral()).commit();
        } else if (id == R.id.nav_inicio_autoventa) {
            mFragmentTransaction.replace(R.id.frame_container, new InformacionGeneralAutoventa()).commit();
        } else if (id == R.id.nav_buscar_cliente) {
            mFragmentTransaction.replace(R.id.frame_container, new BuscarCliente()).commit();
        } else if (id == R.id.nav_buscar_cliente_autoventa) {
            mFragmentTransaction.replace(R.id.frame_container, new BuscarClienteAutoventa()).commit();
        } else if (id == R.id.nav_pedidos_ingresados) {
            mFragmentTransaction.replace(R.id.frame_container, new PedidoIngresados()).commit();
        } else if (id == R.id.nav_ventas_diario) {
            mFragmentTransaction.replace(R.id.frame_container, new VentasDiarioFragment()).commit();
        }
        else if (id == R.id.nav_cambiar_ruta) {
            mFragmentTransaction.replace(R.id.frame_container, new BuscarClienteCambioRuta()).commit();
        }
        else if (id == R.id.nav_entregados) {
            mFragmentTransaction.replace(R.id.frame_container, new ListadoClientes()).commit();
        }else if (id == R.id.nav_pendientes) {
            mFragmentTransaction.replace(R.id.frame_container, new RutaDia()).commit();
        } else if (id == R.id.nav_nuevo_cliente) {
            try {
                // The NuevoCliente constructor can throw JSONException; in that case the replace
                // is never reached and the current screen stays.
                mFragmentTransaction.replace(R.id.frame_container, new NuevoCliente()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_enviar_informacion_entrega) {

            // Delivery orders in state 'P' are the ones not yet sent; the dialog appears only when
            // at least one exists.
            Integer pedidosEntregaPendientes = objDB.onSelectCount(db, "SELECT * FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'");

            if (pedidosEntregaPendientes > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("¿Desea enviar la información guardada en su dispositivo?").setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.isNetworkAvailable(act)) {
                            // The invoice calls go to the server, so they run off the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // DISTINCT collapses the product rows to one row per order, so
                                    // the loop sends each pending order once.
                                    JSONArray pedidos = objDB.onSelect(db, "SELECT DISTINCT PED,CODPED,CODLQ FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'");
                                    for (int i = 0; i < pedidos.length(); i++) {
                                        try {
                                            String codPed = pedidos.getJSONObject(i).getString("PED");
                                            String codPedex = pedidos.getJSONObject(i).getString("CODPED");
                                            String codLiquidacion = pedidos.getJSONObject(i).getString("CODLQ");
                                            // The CASE caps each line at the stock still to
                                            // deliver: CANPRO 10 with PRO_CANTIDAD 8 and 5 already
                                            // delivered gives 3, and CANPRO 2 stays 2. When no
                                            // STOCKENTREGA row matches, the NULL difference
                                            // becomes 0 through IFNULL, so the line goes out with
                                            // quantity 0.
                                            JSONArray datosPedidosEntrega = objDB.onSelect(db, "SELECT CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, (PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO FROM PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID WHERE PED=" + DatabaseUtils.sqlEscapeString(codPed));
                                            // The order's lines are passed to WS_facturar as one
                                            // JSON text, together with CODPED and the liquidation
                                            // code.
                                            WS_facturar facturas = new WS_facturar(codPedex,codLiquidacion,datosPedidosEntrega.toString(),ctx);
                                            facturas.generaFactura();
                                            // The order's state becomes whatever message
                                            // WS_facturar reports (String.valueOf turns null into
                                            // "null"). Unless that message is 'P', the order
                                            // leaves the pending set, so the next send skips it.
                                            // The update is keyed by CODPED, while the lines were
                                            // selected by PED.
                                            objDB.onUpdateData(db, "UPDATE PEDIDOSENTREGA SET PED_ESTADO=" + DatabaseUtils.sqlEscapeString(String.valueOf(facturas.getMsgError())) + " WHERE CODPED=" + DatabaseUtils.sqlEscapeString(codPedex));
                                        } catch (JSONException e) {
                                            // A JSON error skips only that order; the loop goes on
                                            // with the next one.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }else{
                            Toast.makeText(ctx, "No se encuentra conexión a internet", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //No hacer nada
                    }
                });
                builder.show();
            } else {
                Toast.makeText(ctx, "No tiene datos pendientes de sincronizar", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_enviar_informacion) {

            // Sales order headers in state 'N' count as not yet uploaded.
            Integer pedidosVentasPendientes = objDB.onSelectCount(db, "SELECT * FROM CABECERAPEDIDO WHERE PED_ESTADO='N'");

            if (pedidosVentasPendientes > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("¿Desea enviar la información guardada en su dispositivo?").setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.isNetworkAvailable(act)) {
                            // The upload runs in GuardarDatos, which shows a progress dialog while
                            // it works.
                            new GuardarDatos(ctx).execute();
                        }else{
                            Toast.makeText(ctx, "No se encuentra conexión a internet", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //No hacer nada
                    }
                });
                builder.show();
            } else {
                Toast.makeText(ctx, "No tiene datos pendientes de sincronizar", Toast.LENGTH_LONG).show();
            }
        }else if (id == R.id.nav_mapa_cliente) {
            mFragmentTransaction.replace(R.id.frame_container, new MapaClientes()).commit();
        }else if (id == R.id.nav_mostrar_catalogo) {
            mFragmentTransaction.replace(R.id.frame_container, new MostrarCatalogo()).commit();
        } else if (id == R.id.nav_cerrar_sesion) {
            // Logout is refused while any 'N' order remains, because the steps below erase local
            // data.
            Integer pedidosPendientes = objDB.onSelectCount(db, "SELECT * FROM CABECERAPEDIDO WHERE PED_ESTADO='N'");
            if(pedidosPendientes>0){
                Toast.makeText(ctx, "Tiene pedidos pendientes de envío, por favor seleccione la opción ENVIAR INFORMACIÓN", Toast.LENGTH_LONG).show();
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("¿" + getResources().getString(R.string.str_nav_cerrar_sesion) + "?");
                builder.setMessage(getResources().getString(R.string.str_cerrar_sesion_confirmar));
                builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Order matters here: local data is wiped, then the login screen opens,
                        // the GPS service stops and this activity finishes, so nothing of the old
                        // session stays in the back stack.
                        objDB.onDeleteAll(db);
                        Intent siguientePantalla = new Intent(getApplicationContext(),
                                IniciarSesion.class);
                        startActivity(siguientePantalla);
                        Intent intent = new Intent(ctx,ServicioGPS.class);
                        stopService(intent);
                        finish();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
        // The drawer closes after every selection, including those that only show a dialog or a
        // toast.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Uploads the pending sales orders off the main thread, with a non-cancellable progress
     * dialog; the dialog and the toasts run on the UI thread.
     */
    private class GuardarDatos extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private ProgressDialog pd;

        GuardarDatos(Context context)
        {
            this.context = context;
            // The cast requires the context to be an Activity, since a ProgressDialog needs a
            // window.
            pd = new ProgressDialog((Activity) context);
        }

        /**
         * Runs on the UI thread before doInBackground starts, so the dialog is already up while
         * the upload runs.
         */
        protected void onPreExecute()
        {
            pd.setTitle("Subiendo pedidos");
            pd.setMessage("Por favor espere ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // The dialog is dismissed only if it is still showing, which avoids dismissing it
            // twice.
            if (pd.isShowing()) pd.dismiss();
            if( aBoolean ){
                Toast.makeText(context,"Pedido/s subido exitosamente", Toast.LENGTH_LONG).show();
            }
            else{
                // Every result other than "OK" ends up here and is shown as a connection problem,
                // whatever the real cause.
                Toast.makeText(context,"No se encuentra conexión a internet", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected Boolean doInBackground(Void... params){
            String datos;

            // onUploadData reports success with the exact string "OK"; any other text counts as
            // failure.
            datos = objDB.onUploadData(db);

            if(datos.equals("OK")){
                // The GES movements are uploaded only after the orders succeed. Their own result
                // is ignored, so the task's answer depends on the orders alone.
                objDB.onUploadDataMovGes(db);
            }

            if (datos.equals("OK")) {
                return true;
            }else{
                return false;
            }
        }
    }
    /**
     * Downloads the client data with the saved credentials, then opens Inicio again and reports
     * the result in a toast.
     */
    private class SincronizarClientes extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private ProgressDialog pd;

        SincronizarClientes(Context context)
        {
            this.context = context;
            // As in GuardarDatos, the context must be an Activity for the progress dialog.
            pd = new ProgressDialog((Activity) context);
        }

        protected void onPreExecute()
        {
            pd.setTitle("Sincronizando clientes");
            pd.setMessage("Por favor espere ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            if (pd.isShowing()) pd.dismiss();
            if( aBoolean ){
                Toast.makeText(context,"Clientes sincronizados exitosamente", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(context,"Clientes NO sincronizados intente nuevamente", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected Boolean doInBackground(Void... params){

            // The download replaces the local clients only once it has arrived.
            WS_data_clientes obgDataClientes = new WS_data_clientes(muser,mPassword,ctx);
            // Uses muser and mPassword as read in onCreate; if USUARIO was empty, both are empty
            // strings here.
            obgDataClientes.DescargaDatosClientePRE();

            // An empty message means the download succeeded; any text is taken as an error.
            String datos = obgDataClientes.getMsgError();

            // Inicio is relaunched from the background thread whether or not the download
            // succeeded; being singleTop, the running Inicio takes it as a new intent.
            Intent siguientePantalla = new Intent(getApplicationContext(), Inicio.class);
            startActivity(siguientePantalla);

            // Success is decided only after the relaunch above, so the toast reflects the download
            // and not the relaunch.
            if (datos.equals("")) {
                return true;
            }else{
                return false;
            }
        }
    }
}
