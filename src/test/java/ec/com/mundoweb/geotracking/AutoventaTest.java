/*
 * Drives the van-sales screens as the seller VEN1 does, through the Escenario helpers: the
 * dashboard, the client search, a client's management list, the invoice entry and the daily-sales
 * and catalogue menus. Each test logs in anew against a server that @Before resets, so data saved
 * in one test does not carry into another. Tests check both what the user sees (texts, toasts,
 * list rows) and what lands in the local tables and on the server.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ec.com.mundoweb.geotracking.Fragmentos.Autoventa.GestionClienteAutoventa;
import ec.com.mundoweb.geotracking.Fragmentos.Autoventa.IngresarFacturaAutoventa;
import ec.com.mundoweb.geotracking.Fragmentos.Clientes.ActualizarCliente;
import ec.com.mundoweb.geotracking.Fragmentos.Productos.MostrarCatalogo;
import ec.com.mundoweb.geotracking.Reportes.VentasDiarioFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoventaTest extends Escenario {

    /**
     * Opens the client search from the drawer and taps the row that shows the name, returning the
     * screen that opens next.
     */
    private Fragment abrirCliente(FragmentActivity inicio, String nombre) {
        menu(inicio, R.id.nav_buscar_cliente_autoventa);
        tocar(pantalla(inicio).getView().findViewById(R.id.lstListaClientes), nombre);
        return pantalla(inicio);
    }

    /** Invoices 10 of 1001 and 4 of 1004 to LUCIA MORA from her client screen, and saves it. */
    private void facturar(FragmentActivity inicio) {
        // Choosing FACTURAR asks for confirmation before the invoice screen opens, which is why
        // the positive button is tapped next.
        tocar(abrirCliente(inicio, "LUCIA MORA").getView().findViewById(R.id.lstListaGestiones), "FACTURAR");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        agregarProducto(pantalla(inicio), "1001", "10");
        agregarProducto(pantalla(inicio), "1004", "4");
        pulsar(inicio, "Guardar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Saving uploads in the background, so the test polls until the success toast appears
        // instead of reading it at once.
        esperar(() -> "Pedido subido exitosamente".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void elTableroCuentaFacturasYSumaElDia() {
        FragmentActivity inicio = ingresar("VEN1", "1234");
        assertEquals("LQ-101-2026", texto(pantalla(inicio), R.id.txtLQ));
        facturar(inicio);
        // Once an invoice is saved and its screen is left, the invoice screen must no longer
        // receive GPS fixes.
        assertTrue(oyentesGps().stream().noneMatch(l -> l instanceof IngresarFacturaAutoventa));
        facturar(inicio);
        menu(inicio, R.id.nav_inicio_autoventa);
        Fragment f = pantalla(inicio);
        // Both invoices go to the same client, so the dashboard counts one client, not two.
        assertEquals("1 clientes con factura", texto(f, R.id.txtClientesPedido));
        assertEquals("LQ-101-2026", texto(f, R.id.txtLQ));
        assertEquals("$19.44", texto(f, R.id.txtUSD));
    }

    @Test
    public void buscarClienteMuestraSaldoFiltraYAbreLaGestionOLaActualizacion() {
        FragmentActivity inicio = ingresar("VEN1", "1234");
        menu(inicio, R.id.nav_buscar_cliente_autoventa);
        Fragment buscar = pantalla(inicio);
        ListView lista = buscar.getView().findViewById(R.id.lstListaClientes);
        assertTrue(filas(lista).contains("LUCIA MORA|Nom. Comercial: TIENDA LUCY|AV. 9 DE OCTUBRE 100|Telf: 042222222 - Mail:lucia@correo.ec|CONTADO|TIENDA|Saldo:|$ 12.75|PENDIENTE"));
        ((EditText) pantalla(inicio).getView().findViewById(R.id.etxBuscar)).setText("jorge");
        // The lowercase filter "jorge" still leaves exactly one row, so the search does not depend
        // on letter case.
        assertEquals(1, lista.getAdapter().getCount());

        // With GPS off, tapping a client only shows the GPS error toast. The test then turns GPS
        // back on, and the same tap asks for confirmation and opens the client update screen.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tocar(lista, "JORGE VERA");
        assertEquals(app.getString(R.string.str_errorgps), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tocar(lista, "JORGE VERA");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pantalla(inicio) instanceof ActualizarCliente);

        inicio.getSupportFragmentManager().popBackStack();
        ((EditText) pantalla(inicio).getView().findViewById(R.id.etxBuscar)).setText("");
        tocar(pantalla(inicio).getView().findViewById(R.id.lstListaClientes), "LUCIA MORA");
        Fragment gestion = pantalla(inicio);
        assertTrue(gestion instanceof GestionClienteAutoventa);
        assertEquals("C201", texto(gestion, R.id.txtCodigoCliente));
        // The search screen must stop listening to GPS once the management screen replaces it.
        assertFalse(oyentesGps().contains(buscar));
        inicio.getSupportFragmentManager().popBackStack();
        // The pop runs on the main looper, so it is let through before checking that the
        // management screen also stopped listening.
        esperar(() -> true);
        assertFalse(oyentesGps().contains(gestion));
    }

    @Test
    public void unaGestionDistintaDeFacturarQuedaRegistrada() throws Exception {
        FragmentActivity inicio = ingresar("VEN1", "1234");
        ListView gestiones = abrirCliente(inicio, "LUCIA MORA").getView().findViewById(R.id.lstListaGestiones);
        assertEquals("FACTURAR\nLOCAL CERRADO\nSIN DINERO\nTIENE STOCK\n", filas(gestiones));
        tocar(gestiones, "TIENE STOCK");
        JSONObject gestion = consultar("SELECT * FROM GESTIONCLIENTE").getJSONObject(0);
        assertEquals("TIENE STOCK", gestion.getString("GES_NOMBRE"));
        // The saved management row stores the client code without the "C" prefix that the screen
        // shows.
        assertEquals("201", gestion.getString("GES_CLICODIGO"));
    }

    @Test
    public void facturarOfreceLoQueHayEnStockExigeElMinimoYGuarda() throws Exception {
        FragmentActivity inicio = ingresar("VEN1", "1234");
        tocar(abrirCliente(inicio, "LUCIA MORA").getView().findViewById(R.id.lstListaGestiones), "FACTURAR");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof IngresarFacturaAutoventa);
        AutoCompleteTextView actv = f.getView().findViewById(R.id.myautocomplete);
        // Only three products are offered here, against four in the catalogue: the invoice screen
        // offers what is in stock.
        assertEquals(3, actv.getAdapter().getCount());

        agregarProducto(f, "1002", "5");
        // Five units of 1002 total 5.14, which is below the 7.00 minimum, so saving is refused
        // with a toast.
        assertEquals("5.14", texto(f, R.id.txtTotalPedido));
        pulsar(inicio, "Guardar");
        assertEquals("El pedido debe ser mayor a $ 7.00", ShadowToast.getTextOfLatestToast());
        agregarProducto(f, "1002", null);
        assertEquals("Este articulo ya está ingresado", ShadowToast.getTextOfLatestToast());

        agregarProducto(f, "1004", "4");
        assertEquals("10.14", texto(f, R.id.txtTotalPedido));
        TableLayout tabla = f.getView().findViewById(R.id.tlPedido);
        ((TableRow) tabla.getChildAt(0)).getChildAt(0).performClick();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Deleting the first row (1002) leaves only the 4 of 1004, that is 10.14 − 5.14 = 5.00.
        // Adding 10 of 1001 then gives 9.12, so those ten units cost 4.12.
        assertEquals("5.00", texto(f, R.id.txtTotalPedido));
        agregarProducto(f, "1001", "10");
        assertEquals("9.12", texto(f, R.id.txtTotalPedido));

        // A GPS fix is simulated before saving, and the saved management row later records its
        // latitude -2.19.
        ubicar(-2.19, -79.88);
        pulsar(inicio, "Guardar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "Pedido subido exitosamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, consultar("SELECT * FROM DETALLEPEDIDO").length());
        assertEquals("S", consultar("SELECT PED_ESTADO FROM CABECERAPEDIDO").getJSONObject(0).getString("PED_ESTADO"));
        assertEquals(2, servidor.pedidos.size());
        assertTrue(pantalla(inicio) instanceof GestionClienteAutoventa);
        assertEquals("-2.19", consultar("SELECT GES_LATITUD FROM GESTIONCLIENTE").getJSONObject(0).getString("GES_LATITUD"));
    }

    @Test
    public void lasVentasDelDiaYElCatalogoSeAbrenDesdeSuMenu() {
        FragmentActivity inicio = ingresar("VEN1", "1234");
        facturar(inicio);
        menu(inicio, R.id.nav_ventas_diario);
        assertTrue(pantalla(inicio) instanceof VentasDiarioFragment);
        // The row shows the value summed from the detail lines (5.00 + 4.12 = 9.12) next to the
        // client and trade name.
        assertEquals("1|LUCIA MORA|TIENDA LUCY|$ 9.12\n", filas(pantalla(inicio).getView().findViewById(R.id.lstListaPedidos)));
        menu(inicio, R.id.nav_mostrar_catalogo);
        assertTrue(pantalla(inicio) instanceof MostrarCatalogo);
        assertEquals(4, ((ListView) pantalla(inicio).getView().findViewById(R.id.lstProductos)).getAdapter().getCount());
    }
}
