/*
 * Drives login, logout and sync end to end under Robolectric, against the loopback ServidorGA that
 * the inherited servidor field exposes, with one scenario per role or failure. Each test logs in
 * through ingresar, which returns the started activity; on a failed login that activity is still
 * IniciarSesion. The test then acts through the drawer menu, the toolbar and dialogs. It checks
 * the local SQLite tables through consultar and what the server recorded in its pedidos, visitas,
 * posiciones, facturas and archivos lists. Background work is awaited by esperar polling a toast
 * text or a query, and a dialog must be open before boton can press it.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import ec.com.mundoweb.geotracking.Actividades.Inicio;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Administracion.BuscarClienteCambioRuta;
import ec.com.mundoweb.geotracking.Fragmentos.Autoventa.InformacionGeneralAutoventa;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.RutaDia;
import ec.com.mundoweb.geotracking.Fragmentos.InformacionGeneral;
import ec.com.mundoweb.geotracking.Servicios.ServicioGPS;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SesionTest extends Escenario {

    /**
     * Title of the drawer's first menu entry, used to tell the ENT1 and USUARIO_A menus apart
     * where the test checks no item ID.
     */
    private static String menuDe(FragmentActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(0).getTitle().toString();
    }

    @Test
    public void cadaRolEntraASuMenuYPrimeraPantalla() throws Exception {
        // login_GA in ServidorGA puts the user row in the answer only when V_USR_CLAVE equals its
        // USR_CLAVE, so 1234 must match PRE1's password in datos.json.
        FragmentActivity pre = ingresar("PRE1", "1234");
        assertTrue(pantalla(pre) instanceof InformacionGeneral);
        assertNotNull(((NavigationView) pre.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_pedidos_ingresados));
        assertEquals("A", consultar("SELECT LQ_ESTADO FROM LQ WHERE LQ='LQ-001-2026'").getJSONObject(0).getString("LQ_ESTADO"));
        assertEquals("B", consultar("SELECT LQ_ESTADO FROM LQ WHERE LQ='LQ-002-2026'").getJSONObject(0).getString("LQ_ESTADO"));
        // The device's copy of the user row keeps an empty password after a successful login.
        assertEquals("", consultar("SELECT USR_CLAVE FROM USUARIO").getJSONObject(0).getString("USR_CLAVE"));

        pre.finish();
        // Empties every local table before the next role logs in; otherwise the session saved by
        // the previous login would skip the form, as unaSesionGuardadaSeSaltaElFormulario shows.
        new ManejadorDB(app).onDeleteAll(new ManejadorDB(app).getWritableDatabase());
        FragmentActivity ven = ingresar("VEN1", "1234");
        assertTrue(pantalla(ven) instanceof InformacionGeneralAutoventa);
        assertNotNull(((NavigationView) ven.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ventas_diario));

        new ManejadorDB(app).onDeleteAll(new ManejadorDB(app).getWritableDatabase());
        FragmentActivity ent = ingresar("ENT1", "1234");
        assertTrue(pantalla(ent) instanceof RutaDia);
        assertEquals("Ruta del día", menuDe(ent));

        new ManejadorDB(app).onDeleteAll(new ManejadorDB(app).getWritableDatabase());
        FragmentActivity admin = ingresar("USUARIO_A", "admin");
        assertTrue(pantalla(admin) instanceof BuscarClienteCambioRuta);
        assertEquals("Cambiar ruta", menuDe(admin));
    }

    @Test
    public void unaClaveErradaMuestraElErrorYElFormulario() {
        FragmentActivity login = ingresar("PRE1", "9999");
        assertTrue(login instanceof IniciarSesion);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // A wrong password gets an empty USUARIO array back from login_GA, so the error lands on
        // the user field and no user row is stored locally.
        assertEquals(app.getString(R.string.str_error_datos), ((TextView) login.findViewById(R.id.txtUser)).getError().toString());
        assertEquals(0, consultar("SELECT * FROM USUARIO").length());
    }

    @Test
    public void sinServidorElErrorDeConexionQuedaEnElUsuario() {
        // Nothing listens on port 1 of loopback, so the connection is refused and the app must
        // report str_error_conexion rather than str_error_datos.
        System.setProperty("geotracking.servidor", "http://127.0.0.1:1/");
        FragmentActivity login = ingresar("PRE1", "1234");
        assertTrue(login instanceof IniciarSesion);
        assertEquals(app.getString(R.string.str_error_conexion), ((TextView) login.findViewById(R.id.txtUser)).getError().toString());
    }

    @Test
    public void unaSesionGuardadaSeSaltaElFormulario() {
        ingresar("ENT1", "1234");
        // A fresh login screen built after a saved ENT1 session forwards to Inicio and finishes
        // itself without waiting on the form.
        IniciarSesion otra = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        assertEquals(Inicio.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
        assertTrue(otra.isFinishing());
    }

    @Test
    public void unVendedorQueNoEligioSuLqVuelveAlFormulario() {
        IniciarSesion login = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUser)).setText("VEN1");
        ((TextView) login.findViewById(R.id.txtPassword)).setText("1234");
        pulsar(login, "Ingresar");
        // Waits only until a dialog appears and never answers it, so VEN1 is left without a chosen
        // LQ.
        esperar(() -> dialogo() != null);
        // With no LQ chosen, the saved login does not count: no activity is started and the form
        // stays visible.
        IniciarSesion otra = Robolectric.buildActivity(IniciarSesion.class).setup().get();
        assertNull(shadowOf(otra).getNextStartedActivity());
        assertEquals(View.VISIBLE, otra.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void cerrarSesionSeNiegaConPedidosPendientesYLuegoBorraTodo() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        // One unsent order makes logout refuse with a toast, without opening the confirm dialog.
        guardarPedido("firma.jpg");
        ManejadorDB objDB = new ManejadorDB(app);
        SQLiteDatabase db = objDB.getWritableDatabase();
        menu(inicio, R.id.nav_cerrar_sesion);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tiene pedidos pendientes"));
        assertNull(dialogo());

        // Moving the order out of state N, which is the unsent state in the checks below, lets the
        // same menu item open the confirm dialog.
        objDB.onUpdateData(db, "UPDATE CABECERAPEDIDO SET PED_ESTADO='S'");
        menu(inicio, R.id.nav_cerrar_sesion);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(IniciarSesion.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        // Confirming logout also stops ServicioGPS, and both USUARIO and CLIENTE end up empty.
        assertEquals(ServicioGPS.class.getName(), shadowOf(inicio).getNextStoppedService().getComponent().getClassName());
        assertTrue(inicio.isFinishing());
        assertEquals(0, consultar("SELECT * FROM USUARIO").length() + consultar("SELECT * FROM CLIENTE").length());
    }

    @Test
    public void sincronizarClientesLosDescargaDeNuevo() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        String url = System.getProperty("geotracking.servidor");
        // The working URL is saved here and restored below; meanwhile the sync points at a dead
        // loopback port and has to fail.
        System.setProperty("geotracking.servidor", "http://127.0.0.1:1/");
        shadowOf(inicio).clickMenuItem(R.id.action_sincclientes);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Clientes NO sincronizados intente nuevamente".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves the three local clients untouched.
        assertEquals(3, consultar("SELECT * FROM CLIENTE").length());

        System.setProperty("geotracking.servidor", url);
        // tabla returns the server store's own array, so this edit changes what json_GA_CLIENTE
        // serves on the next sync.
        servidor.tabla("CLIENTE").getJSONObject(0).put("CLI_NOMBRE", "JUAN PEREZ MORA");
        shadowOf(inicio).clickMenuItem(R.id.action_sincclientes);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Clientes sincronizados exitosamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("JUAN PEREZ MORA", consultar("SELECT CLI_NOMBRE FROM CLIENTE WHERE CLI_CODIGO=101").getJSONObject(0).getString("CLI_NOMBRE"));
        // Still three rows, so the new download replaced client 101 rather than adding a second
        // copy.
        assertEquals(3, consultar("SELECT * FROM CLIENTE").length());
    }

    @Test
    public void enviarInformacionSubePedidosFirmaPosicionesYVisitas() throws Exception {
        FragmentActivity inicio = ingresar("PRE1", "1234");
        ManejadorDB objDB = new ManejadorDB(app);
        SQLiteDatabase db = objDB.getWritableDatabase();
        guardarPedido("firma-101.jpg");
        guardarPedido("firma-101b.jpg");
        // Each saved order names a signature file, and the files get 3 and 2 bytes so the asserts
        // below can tell the uploads apart; UploadFile stores the base64-decoded bytes under
        // fileName.
        File firmas = new File(Environment.getExternalStorageDirectory(), "firmas");
        firmas.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(firmas, "firma-101.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        try (FileOutputStream out = new FileOutputStream(new File(firmas, "firma-101b.jpg"))) {
            out.write(new byte[]{4, 5});
        }
        // One unsent position and one unsent visit, both in state N, so a single send covers
        // orders, signatures, positions and visits.
        objDB.onInsert(db, "MOVIMIENTO", new JSONObject().put("MOV_LAT", -0.18).put("MOV_LON", -78.46).put("MOV_EST", "N"));
        objDB.onInsert(db, "GESTIONCLIENTE", new JSONObject().put("GES_NOMBRE", "LOCAL CERRADO").put("GES_CLICODIGO", 102).put("GES_ESTADO", "N"));

        menu(inicio, R.id.nav_enviar_informacion);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Pedido/s subido exitosamente".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(2, servidor.pedidos.size());
        assertEquals("101", servidor.pedidos.get(0).getString("CLI_CODIGO"));
        assertEquals("30", servidor.pedidos.get(0).getString("PRO_CANTIDAD"));
        assertEquals(3, servidor.archivos.get("firma-101.jpg").length);
        assertEquals(2, servidor.archivos.get("firma-101b.jpg").length);
        // Positions arrive through the setpos.php form post, whose JSON rows the server appends to
        // posiciones.
        assertEquals("PRE1", servidor.posiciones.get(0).getString("MOV_USUARIO"));
        assertEquals("5", servidor.visitas.get(0).getString("VIS_CONCEPTOPED"));
        // A total of zero across the three tables means every order, position and visit was marked
        // sent after upload.
        assertEquals(0, consultar("SELECT * FROM CABECERAPEDIDO WHERE PED_ESTADO='N'").length()
                + consultar("SELECT * FROM MOVIMIENTO WHERE MOV_EST='N'").length() + consultar("SELECT * FROM GESTIONCLIENTE WHERE GES_ESTADO='N'").length());
    }

    @Test
    public void enviarFacturasPendientesLesDaSuNumero() throws Exception {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        // State P marks delivery order P-5002 as waiting for an invoice.
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(), "UPDATE PEDIDOSENTREGA SET PED_ESTADO='P' WHERE PED='P-5002'");
        menu(inicio, R.id.nav_enviar_informacion_entrega);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // The toast carries the number from factura_GA: with ultimaFactura at 100, as reiniciar
        // sets it, the first call takes 101 and %09d pads it to 001-001-000000101.
        esperar(() -> "001-001-000000101".equals(ShadowToast.getTextOfLatestToast()));
        esperar(() -> consultar("SELECT * FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'").length() == 0);
        assertEquals("5002", servidor.facturas.get(0).getString("COMPROBANTE"));
        // DISTINCT collapses the order's lines to one state value, which is expected to be the
        // invoice number in place of P.
        assertEquals("001-001-000000101", consultar("SELECT DISTINCT PED_ESTADO FROM PEDIDOSENTREGA WHERE PED='P-5002'").getJSONObject(0).getString("PED_ESTADO"));
    }

    @Test
    public void elServicioGpsGuardaLaPosicionYEnviaLasVisitas() throws Exception {
        ingresar("PRE1", "1234");
        ManejadorDB objDB = new ManejadorDB(app);
        // A pending visit for client 103 and an older unsent position, both stored before the
        // service starts.
        objDB.onInsert(objDB.getWritableDatabase(), "GESTIONCLIENTE", new JSONObject().put("GES_NOMBRE", "SIN DINERO").put("GES_CLICODIGO", 103).put("GES_ESTADO", "N"));
        objDB.onInsert(objDB.getWritableDatabase(), "MOVIMIENTO", new JSONObject().put("MOV_LAT", -0.18).put("MOV_LON", -78.46).put("MOV_EST", "N"));
        // Creates the service and delivers one start command, with flags 0 and start ID 1.
        Robolectric.buildService(ServicioGPS.class).create().startCommand(0, 1);
        ubicar(-0.21, -78.5);
        // The new fix is stored as its own MOVIMIENTO row.
        esperar(() -> consultar("SELECT MOV_LAT FROM MOVIMIENTO WHERE MOV_LAT=-0.21").length() == 1);
        assertEquals("103", servidor.visitas.get(0).getString("VIS_CLIENTE"));
        // Two rows stay in state N, the inserted one and the new fix, so the test expects the
        // service to send the visit but leave positions unsent.
        assertEquals(2, consultar("SELECT * FROM MOVIMIENTO WHERE MOV_EST='N'").length());
    }

    @Test
    public void elServicioGpsFacturaLoQueQuedaPendienteDespuesDeIniciar() throws Exception {
        ingresar("ENT1", "1234");
        Robolectric.buildService(ServicioGPS.class).create().startCommand(0, 1);
        // The order becomes pending only after the service has started, so its invoice has to come
        // from handling a later location update, not from start-up.
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(), "UPDATE PEDIDOSENTREGA SET PED_ESTADO='P' WHERE PED='P-5002'");
        ubicar(-0.21, -78.5);
        esperar(() -> consultar("SELECT * FROM PEDIDOSENTREGA WHERE PED_ESTADO='P'").length() == 0);
        assertEquals("5002", servidor.facturas.get(0).getString("COMPROBANTE"));
    }
}
