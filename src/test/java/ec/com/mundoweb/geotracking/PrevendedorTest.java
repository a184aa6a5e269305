/*
 * Drives the sales-rep and administrator screens end to end under Robolectric through the helpers
 * inherited from Escenario. Each test checks what the screens show, and also what ends up in the
 * local database and in the servidor object. Tests start with ingresar, move between screens with
 * menu, list taps and dialog buttons, and read the front fragment back through pantalla. Several
 * tests also check that fragments left behind no longer appear in oyentesGps. Results that come
 * after a save are read only once esperar sees the expected toast or screen.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.anastr.speedviewlib.SpeedView;
import com.google.android.gms.maps.SupportMapFragment;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Administracion.CambioRuta;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.ActualizarCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.BuscarCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.GestionCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.MapaClientes;
import ec.com.mundoweb.geotracking.Fragmentos.Pedidos.IngresarPedido;
import ec.com.mundoweb.geotracking.Fragmentos.Pedidos.PedidoIngresados;
import ec.com.mundoweb.geotracking.Fragmentos.Productos.MostrarCatalogo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrevendedorTest extends Escenario {

    /**
     * Opens client search from the navigation menu and returns its list view, so each call lands
     * on that screen whatever was shown before.
     */
    private ListView listaDeClientes(FragmentActivity inicio) {
        menu(inicio, R.id.nav_buscar_cliente);
        return pantalla(inicio).getView().findViewById(R.id.lstListaClientes);
    }

    /**
     * Taps the row with the given name and returns the screen that tap leads to. For a client that
     * needs no update, that screen is the GestionCliente fragment the order tests use.
     */
    private Fragment abrirCliente(FragmentActivity inicio, String nombre) {
        tocar(listaDeClientes(inicio), nombre);
        return pantalla(inicio);
    }

    @Test
    public void elTableroCuentaClientesPedidosYMideElPresupuesto() throws Exception {
        // The landing screen already shows the LQ code before anything is saved.
        FragmentActivity inicio = ingresar("PRE1", "1234");
        assertEquals("LQ-001-2026", texto(pantalla(inicio), R.id.txtLQ));
        // Two orders are saved, yet only one client with an order is expected. The $24.72 total is
        // 2 × 12.36, the per-order value shown in losPedidosIngresadosMuestranClienteYValor.
        guardarPedido("");
        guardarPedido("");
        // A non-order visit row with state N is written straight into GESTIONCLIENTE for a second
        // client code, without going through the screens.
        new ManejadorDB(app).onInsert(new ManejadorDB(app).getWritableDatabase(), "GESTIONCLIENTE",
                new JSONObject().put("GES_NOMBRE", "LOCAL CERRADO").put("GES_CLIID", "C102").put("GES_ESTADO", "N"));
        // The dashboard is reopened so its figures are read after the inserts, and f is fetched
        // again through pantalla.
        menu(inicio, R.id.nav_inicio);
        Fragment f = pantalla(inicio);
        assertEquals("3 clientes programados", texto(f, R.id.txtClientesProgramados));
        assertEquals("1 clientes visitados", texto(f, R.id.txtClientesVisitados));
        assertEquals("1 clientes con pedido", texto(f, R.id.txtClientesPedido));
        assertEquals("LQ-001-2026", texto(f, R.id.txtLQ));
        assertEquals("$24.72", texto(f, R.id.txtUSD));
        assertEquals("Presupuesto: $ 10000.00", texto(f, R.id.txtPresupuesto));
        assertEquals(30f, ((SpeedView) f.getView().findViewById(R.id.speedViewMensual)).getSpeed(), 0.001);
        // Both gauges expect one client out of three programmed: 1 / 3 × 100 ≈ 33.33. The check
        // allows 0.01 because getSpeed returns a float.
        assertEquals(33.33f, ((SpeedView) f.getView().findViewById(R.id.speedViewEfectividad)).getSpeed(), 0.01);
        assertEquals(33.33f, ((SpeedView) f.getView().findViewById(R.id.speedViewProductividad)).getSpeed(), 0.01);

        ManejadorDB objDB = new ManejadorDB(app);
        // The LQ row is moved to state B and the budget table is emptied. The sales total must
        // stay at $24.72, the budget must show 0.00 instead of failing, and effectiveness must not
        // change.
        objDB.onUpdateData(objDB.getWritableDatabase(), "UPDATE LQ SET LQ_ESTADO='B'");
        objDB.onDelete(objDB.getWritableDatabase(), "PRESUPUESTO");
        menu(inicio, R.id.nav_inicio);
        f = pantalla(inicio);
        assertEquals("$24.72", texto(f, R.id.txtUSD));
        assertEquals("Presupuesto: $ 0.00", texto(f, R.id.txtPresupuesto));
        assertEquals(33.33f, ((SpeedView) f.getView().findViewById(R.id.speedViewEfectividad)).getSpeed(), 0.01);
    }

    @Test
    public void buscarClienteFiltraPorNombreYAbreLaGestionOLaActualizacion() {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        ListView lista = listaDeClientes(inicio);
        Fragment f = pantalla(inicio);
        // All three programmed clients are listed. The expected strings join the texts of one row
        // with |.
        assertEquals(3, lista.getAdapter().getCount());
        assertTrue(filas(lista).contains("MARIA LOPEZ|Nom. Comercial: BODEGA MARY"));
        assertTrue(filas(lista).contains("Saldo:|$ 25.50|PENDIENTE"));
        ((EditText) f.getView().findViewById(R.id.etxBuscar)).setText("maria");
        // A lowercase query finds an uppercase name, so the filter ignores case. Clearing the box
        // brings back the full list for the taps that follow.
        assertEquals(1, lista.getAdapter().getCount());
        ((EditText) f.getView().findViewById(R.id.etxBuscar)).setText("");

        tocar(lista, "JUAN PEREZ");
        assertTrue(pantalla(inicio) instanceof GestionCliente);
        assertEquals("C101", texto(pantalla(inicio), R.id.txtCodigoCliente));
        // Once client management replaces the search screen, the search fragment must no longer be
        // registered in oyentesGps.
        assertFalse(oyentesGps().contains(f));

        Fragment gestion = pantalla(inicio);
        // After going back, the list view is looked up again from the restored screen. The client
        // fragment just left must be gone from oyentesGps too.
        inicio.getSupportFragmentManager().popBackStack();
        lista = pantalla(inicio).getView().findViewById(R.id.lstListaClientes);
        assertFalse(oyentesGps().contains(gestion));
        // This client asks for confirmation, and the positive button opens the ActualizarCliente
        // form instead of client management.
        tocar(lista, "MARIA LOPEZ");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment actualizar = pantalla(inicio);
        assertTrue(actualizar instanceof ActualizarCliente);
        inicio.getSupportFragmentManager().popBackStack();
        // The condition is already true; it is passed so pending work from the pop gets a turn
        // before the listener check.
        esperar(() -> true);
        assertFalse(oyentesGps().contains(actualizar));
    }

    @Test
    public void sinGpsOSinPermisoNoSeAbreElCliente() {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        ListView lista = listaDeClientes(inicio);
        // With the GPS provider off, tapping a client only shows the GPS error toast.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tocar(lista, "JUAN PEREZ");
        assertEquals(app.getString(R.string.str_errorgps), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS back on but coarse location denied, the permission toast is shown instead, and
        // the search screen stays in front.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tocar(lista, "JUAN PEREZ");
        assertEquals(app.getString(R.string.str_errorgps_permiso), ShadowToast.getTextOfLatestToast());
        assertTrue(pantalla(inicio) instanceof BuscarCliente);
    }

    @Test
    public void unaGestionDistintaDePedidoQuedaRegistrada() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        ListView gestiones = abrirCliente(inicio, "JUAN PEREZ").getView().findViewById(R.id.lstListaGestiones);
        // This client's action list holds four entries in this order, each row followed by a
        // newline.
        assertEquals("PEDIDO\nLOCAL CERRADO\nSIN DINERO\nTIENE STOCK\n", filas(gestiones));
        tocar(gestiones, "SIN DINERO");
        // A non-order action is stored right away, with no dialog. The stored client code is 101
        // while the screen shows C101, and the state is N.
        JSONObject gestion = consultar("SELECT * FROM GESTIONCLIENTE").getJSONObject(0);
        assertEquals("SIN DINERO", gestion.getString("GES_NOMBRE"));
        assertEquals("101", gestion.getString("GES_CLICODIGO"));
        assertEquals("N", gestion.getString("GES_ESTADO"));
    }

    @Test
    public void tomarUnPedidoConFirmaLoGuardaYLoEnvia() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        tocar(abrirCliente(inicio, "JUAN PEREZ").getView().findViewById(R.id.lstListaGestiones), "PEDIDO");
        // Choosing PEDIDO asks for confirmation before the order form opens. Its product box
        // offers all four catalog products.
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof IngresarPedido);
        assertEquals(4, ((android.widget.AutoCompleteTextView) f.getView().findViewById(R.id.myautocomplete)).getAdapter().getCount());

        // Product 1004 at quantity 2 gives 2 × 1.25 = 2.50. That is below the minimum, so saving
        // only shows the minimum-amount toast.
        agregarProducto(f, "1004", "2");
        assertEquals("2.50", texto(f, R.id.txtTotalPedido));
        pulsar(inicio, "Guardar");
        assertEquals("El pedido debe ser mayor a $ 10.0", ShadowToast.getTextOfLatestToast());

        // Adding 30 of product 1001 raises the total to 14.86, so that line is worth 14.86 − 2.50
        // = 12.36. Adding the same code again is refused with a toast.
        agregarProducto(f, "1001", "30");
        assertEquals("14.86", texto(f, R.id.txtTotalPedido));
        agregarProducto(f, "1001", null);
        assertEquals("Este articulo ya está ingresado", ShadowToast.getTextOfLatestToast());

        TableLayout tabla = f.getView().findViewById(R.id.tlPedido);
        ((TableRow) tabla.getChildAt(0)).getChildAt(0).performClick();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, tabla.getChildCount());
        assertEquals("12.36", texto(f, R.id.txtTotalPedido));

        // Three touch events (down, move, up) draw one stroke on the signature view inside
        // signLayout before saving.
        View firma = ((ViewGroup) f.getView().findViewById(R.id.signLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        firma.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));

        // The location is set before saving. Its latitude shows up again in the PEDIDO visit row
        // checked at the end.
        ubicar(-0.18, -78.47);
        pulsar(inicio, "Guardar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // The test waits for the upload success toast before reading any table.
        esperar(() -> "Pedido subido exitosamente".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject cabecera = consultar("SELECT * FROM CABECERAPEDIDO").getJSONObject(0);
        // After the upload the header is in state S and the only detail line left has 30 units.
        // The signature file under firmas/ on external storage has the same length as the bytes
        // the server received.
        assertEquals("S", cabecera.getString("PED_ESTADO"));
        assertEquals("30", consultar("SELECT * FROM DETALLEPEDIDO").getJSONObject(0).getString("PRO_CANTIDAD"));
        File archivo = new File(Environment.getExternalStorageDirectory(), "firmas/" + cabecera.getString("PED_FIRMA"));
        assertTrue(archivo.length() > 0);
        assertEquals(archivo.length(), servidor.archivos.get(cabecera.getString("PED_FIRMA")).length);
        assertEquals("AGUA MINERAL 500ML", servidor.pedidos.get(0).getString("PRO_NOMBRE"));
        assertEquals("-0.18", consultar("SELECT GES_LATITUD FROM GESTIONCLIENTE WHERE GES_NOMBRE='PEDIDO'").getJSONObject(0).getString("GES_LATITUD"));
    }

    @Test
    public void unClienteSinListaDePreciosAbrePedidoSinProductos() {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        // With the client's price list cleared, the order form still opens but its product box is
        // empty. Once left, the form is no longer a GPS listener.
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(), "UPDATE CLIENTE SET CLI_LISTAPRE=NULL WHERE CLI_CODIGO=101");
        tocar(abrirCliente(inicio, "JUAN PEREZ").getView().findViewById(R.id.lstListaGestiones), "PEDIDO");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof IngresarPedido);
        assertEquals(0, ((android.widget.AutoCompleteTextView) f.getView().findViewById(R.id.myautocomplete)).getAdapter().getCount());
        inicio.getSupportFragmentManager().popBackStack();
        esperar(() -> true);
        assertFalse(oyentesGps().contains(f));
    }

    @Test
    public void actualizarUnClienteExigeSusDatosYLoEnvia() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        tocar(listaDeClientes(inicio), "MARIA LOPEZ");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment f = pantalla(inicio);
        pulsar(inicio, "Guardar");
        // Saving the update form untouched is refused with the invalid-data toast.
        assertEquals(app.getString(R.string.msg_dato_incorrecta), ShadowToast.getTextOfLatestToast());

        int[] campos = {R.id.txtApellido, R.id.txtNombre, R.id.txtCallePrincipal, R.id.txtNumeroCasa, R.id.txtCalleSecundaria,
                R.id.txtTelefono, R.id.txtCorreo, R.id.txtReferencia, R.id.txtNombreComercial};
        String[] valores = {"Lopez", "Maria", "10 de Agosto", "N25", "Patria", "022222223", "MARIA@correo.ec", "junto al banco", "Bodega Mary"};
        // Each field in campos gets the value at the same index in valores, so the two arrays must
        // keep the same length and order.
        for (int i = 0; i < campos.length; i++) ((EditText) f.getView().findViewById(campos[i])).setText(valores[i]);
        ((Spinner) f.getView().findViewById(R.id.spnTipologia)).setSelection(2);
        ubicar(-0.2011, -78.4951);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo red = cm.getActiveNetworkInfo();
        // With no active network, saving is refused with the no-internet toast. The saved
        // NetworkInfo is then put back for the real save.
        shadowOf(cm).setActiveNetworkInfo(null);
        pulsar(inicio, "Guardar");
        assertEquals(app.getString(R.string.str_error_conexion_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(red);
        pulsar(inicio, "Guardar");

        assertEquals(app.getString(R.string.msg_cliente_actualizado), ShadowToast.getTextOfLatestToast());
        // Row 1 of the server CLIENTE table holds the upload. The name is surname then given name,
        // and the address is main street, house number, Y, cross street, all upper-cased: 10 de
        // Agosto + N25 + Patria becomes 10 DE AGOSTO N25 Y PATRIA.
        JSONObject enServidor = servidor.tabla("CLIENTE").getJSONObject(1);
        assertEquals("LOPEZ MARIA", enServidor.getString("CLI_NOMBRE"));
        assertEquals("10 DE AGOSTO N25 Y PATRIA", enServidor.getString("CLI_DIRECCION"));
        assertEquals("BODEGA", enServidor.getString("CLI_CANAL"));
        // Locally the client's CLI_ACTUALIZAR flag drops to 0, and the app returns to client
        // management.
        assertEquals("0", consultar("SELECT CLI_ACTUALIZAR FROM CLIENTE WHERE CLI_CODIGO=102").getJSONObject(0).getString("CLI_ACTUALIZAR"));
        assertTrue(pantalla(inicio) instanceof GestionCliente);
    }

    @Test
    public void unClienteNuevoSeValidaSeEnviaConSuFotoYSeDescargaDeNuevo() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        tocar(listaDeClientes(inicio), "JUAN PEREZ");
        // A client is opened before the menu item, so the new-client form replaces client
        // management. The listaDeClientes call at the end moves off the form again.
        menu(inicio, R.id.nav_nuevo_cliente);
        Fragment f = pantalla(inicio);
        // The database file must be in the app's internal files directory and not on external
        // storage.
        assertTrue(new File(app.getFilesDir(), "GasguaDB/db/GasguaDB.sqlite").length() > 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GasguaDB").exists());
        EditText ruc = f.getView().findViewById(R.id.txtRUC_Cedula);
        ruc.setText("1715000005");
        // Validation runs on focus loss, so the listener is called by hand. A number that fails
        // the check gets the str_cedula_incorrecta error.
        ruc.getOnFocusChangeListener().onFocusChange(ruc, false);
        assertEquals(app.getString(R.string.str_cedula_incorrecta), ruc.getError().toString());
        ruc.setText("1715000004");
        // The error is cleared by hand first, so the second check only shows that a valid number
        // does not set one.
        ruc.setError(null);
        ruc.getOnFocusChangeListener().onFocusChange(ruc, false);
        assertEquals(null, ruc.getError());

        pulsar(inicio, "Foto de la cédula");
        // The photo button must start an image-capture intent for a result. Returning a 20 × 12
        // bitmap in the data extra must put a drawable in the foto view.
        Intent camara = shadowOf(inicio).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        shadowOf(inicio).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 12, Bitmap.Config.ARGB_8888)));
        assertNotNull(((ImageView) f.getView().findViewById(R.id.foto)).getDrawable());

        int[] campos = {R.id.txtApellido, R.id.txtNombre, R.id.txtDireccion, R.id.txtCelular, R.id.txtCorreo, R.id.txtReferencia,
                R.id.txtNombreComercial, R.id.txtCiudad};
        String[] valores = {"TAPIA", "SOFIA", "AV. GASPAR DE VILLARROEL", "0991234567", "sofia@correo.ec", "FRENTE AL MERCADO", "TIENDA SOFY", "1701 - QUITO"};
        for (int i = 0; i < campos.length; i++) ((EditText) f.getView().findViewById(campos[i])).setText(valores[i]);
        ((Spinner) f.getView().findViewById(R.id.spnTipologia)).setSelection(3);
        // A number already used by a client is refused with a toast, and the form stays in front.
        // The number is then changed to the new valid one.
        ruc.setText("1710034065");
        pulsar(inicio, "Guardar");
        assertEquals("El cliente ya existe", ShadowToast.getTextOfLatestToast());
        assertTrue(pantalla(inicio) == f);
        ruc.setText("1715000004");
        pulsar(inicio, "Guardar");
        esperar(() -> "Clientes sincronizados exitosamente".equals(ShadowToast.getTextOfLatestToast()));

        // Locally the name is surname then given name, and the city keeps only the code before " -
        // " (1701). Spinner position 3 becomes TIENDA, and the client count goes from three to
        // four.
        JSONObject nuevo = consultar("SELECT * FROM CLIENTE WHERE CLI_RUC_CEDULA='1715000004'").getJSONObject(0);
        assertEquals("TAPIA SOFIA", nuevo.getString("CLI_NOMBRE"));
        assertEquals("1701", nuevo.getString("CLI_CIUDAD"));
        assertEquals("TIENDA", nuevo.getString("CLI_CANAL"));
        assertEquals(4, consultar("SELECT * FROM CLIENTE").length());
        // The photo sent with server row 5 starts with bytes FF D8, the JPEG start-of-image
        // marker, so the bitmap is uploaded as a JPEG.
        String foto = servidor.tabla("CLIENTE").getJSONObject(5).getString("_FOTO");
        assertEquals((byte) 0xFF, servidor.archivos.get(foto)[0]);
        assertEquals((byte) 0xD8, servidor.archivos.get(foto)[1]);
        listaDeClientes(inicio);
        assertFalse(oyentesGps().contains(f));
    }

    @Test
    public void elMapaDeClientesAbreSuFragmentoDeMapa() {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        menu(inicio, R.id.nav_mapa_cliente);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof MapaClientes);
        // The map is a SupportMapFragment inside the client map's child fragment manager, in the
        // locationmap container.
        assertTrue(f.getChildFragmentManager().findFragmentById(R.id.locationmap) instanceof SupportMapFragment);
    }

    @Test
    public void losPedidosIngresadosMuestranClienteYValor() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        guardarPedido("");
        menu(inicio, R.id.nav_pedidos_ingresados);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof PedidoIngresados);
        // The one saved order shows as a single row: order number, client name, trade name and
        // total.
        assertEquals("1|JUAN PEREZ|TIENDA DON JUAN|$ 12.36\n", filas(f.getView().findViewById(R.id.lstListaPedidos)));
    }

    @Test
    public void elCatalogoMuestraPreciosImpuestosYLaImagenGenerica() {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        menu(inicio, R.id.nav_mostrar_catalogo);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof MostrarCatalogo);
        ListView lista = f.getView().findViewById(R.id.lstProductos);
        // Rows are sorted by name, not by code. Each row shows code, name, brand, price, two taxes
        // and their sum, for example 1.10 + 0.12 + 0.02 = 1.24.
        assertEquals("1001|AGUA MINERAL 500ML|ANDINA|$ 0.35|$ 0.00|$ 0.02|$ 0.37\n1004|ARROZ 1KG|GRANOS|$ 1.25|$ 0.00|$ 0.00|$ 1.25\n"
                + "1003|CERVEZA 330ML|CUMBRE|$ 1.10|$ 0.12|$ 0.02|$ 1.24\n1002|GASEOSA COLA 1L|TROPICAL|$ 0.90|$ 0.00|$ 0.02|$ 0.92\n", filas(lista));
        // Building row 0's view must set a drawable on imgPrd.
        assertNotNull(((ImageView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.imgPrd)).getDrawable());
    }

    @Test
    public void elAdministradorBuscaUnClienteYVeSusRutas() {
        // This login lands on the administrator's search screen, not the dashboard.
        FragmentActivity inicio = ingresar("USUARIO_A", "admin");
        Fragment f = pantalla(inicio);
        ((EditText) f.getView().findViewById(R.id.txtTexto)).setText("XYZ");
        pulsar(inicio, "Buscar");
        // A query with no match ends with the no-data toast.
        esperar(() -> "No existen datos encontrados".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) f.getView().findViewById(R.id.txtTexto)).setText("C1");
        pulsar(inicio, "Buscar");
        // A query matching several clients opens CambioRuta with a picker dialog. Its spinners
        // hold NORTE as the first zone, two agents and three routes.
        esperar(() -> pantalla(inicio) instanceof CambioRuta && dialogo() != null);
        Fragment cambio = pantalla(inicio);
        assertEquals("NORTE", ((Spinner) cambio.getView().findViewById(R.id.spnZona)).getAdapter().getItem(0));
        assertEquals(2, ((Spinner) cambio.getView().findViewById(R.id.spnAgente)).getAdapter().getCount());
        assertEquals(3, ((Spinner) cambio.getView().findViewById(R.id.spnRutas)).getAdapter().getCount());
        // Picking a row in the dialog fills the selected-client label as code - identification -
        // name.
        tocar(dialogo().findViewById(R.id.lstClientes), "C101");
        assertEquals("C101 - 1710034065 - JUAN PEREZ", texto(cambio, R.id.txtClienteSeleccionado));
    }

    @Test
    public void elAdministradorQueEncuentraUnSoloClienteLoTieneSeleccionado() {
        FragmentActivity inicio = ingresar("USUARIO_A", "admin");
        ((EditText) pantalla(inicio).getView().findViewById(R.id.txtTexto)).setText("vera");
        // With exactly one match, CambioRuta opens with that client already selected and no picker
        // dialog. The lowercase query still finds an uppercase name.
        pulsar(inicio, "Buscar");
        esperar(() -> pantalla(inicio) instanceof CambioRuta);
        assertEquals("C202 - 0923456789 - JORGE VERA", texto(pantalla(inicio), R.id.txtClienteSeleccionado));
        assertNull(dialogo());
    }
}
