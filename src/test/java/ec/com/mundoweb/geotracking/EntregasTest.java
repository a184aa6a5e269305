/*
 * Drives the delivery and collection screens as the deliverer ENT1, through the Escenario helpers.
 * It covers the day's route, the delivered-client list, invoicing an order against the van's
 * stock, discounted and offline orders, the not-delivered reasons, printing the receipt on a
 * paired Zebra printer, pairing a printer from an NFC tag, and the collection screen. Several
 * tests first change the local tables with direct UPDATE statements, after login and before
 * opening the order, to set up one case each. Checks read back the local tables, the server's
 * received invoices and visits, and the file the printer connection writes.
 */
package ec.com.mundoweb.geotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.DetalleCobro;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.DetallePedido;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.ImprimirComprobante;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.ListadoClientes;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.ListadoPedidos;
import ec.com.mundoweb.geotracking.Fragmentos.Entregas.RutaDia;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntregasTest extends Escenario {
    /**
     * The identification shown in ROSA VEGA's route row.
     */
    private static final String ROSA = "1790012345001";

    private ListView ruta(FragmentActivity inicio) {
        return pantalla(inicio).getView().findViewById(R.id.lstListaClientesRuta);
    }

    /**
     * A client with both a delivery and a collection shows a dialog, and the Entrega button takes
     * the delivery path. A client with only one kind of work opens its order list directly.
     */
    private Fragment detalle(FragmentActivity inicio, String cliente, String pedido) {
        tocar(ruta(inicio), cliente);
        if (dialogo() != null) dialogo().findViewById(R.id.btnEntrega).performClick();
        tocar(pantalla(inicio).getView().findViewById(R.id.lstListaPedidos), pedido);
        return pantalla(inicio);
    }

    /**
     * Each quantity field in the detail table is tagged with its product id, so a field is found
     * by tag rather than by position.
     */
    private static EditText cantidad(Fragment detalle, String idProducto) {
        return detalle.getView().findViewById(R.id.tabDetallePedido).findViewWithTag(idProducto);
    }

    /**
     * The device class is read back from a Parcel holding just the given int. setDataPosition(0)
     * rewinds the parcel so that createFromParcel reads that int.
     */
    private static BluetoothDevice impresora(String direccion, String nombre, int clase) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(direccion);
        shadowOf(d).setName(nombre);
        Parcel p = Parcel.obtain();
        p.writeInt(clase);
        p.setDataPosition(0);
        shadowOf(d).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        return d;
    }

    @Test
    public void laRutaDelDiaMuestraEntregasYCobrosYLlevaACadaUno() {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        ListView lista = ruta(inicio);
        assertEquals("1703456789|PABLO CASTRO|TIENDA CASTRO|AV. AMERICA Y MARIANA DE JESUS|FRENTE A LA ESCUELA|022666666|ENT1\n"
                + "$ 30.0|1704567890|ELENA TORRES|PANADERIA ELENITA|AV. LA PRENSA Y FLORIDA|CASA ESQUINERA|022777777|ENT1\n"
                + "$ 55.0|" + ROSA + "|ROSA VEGA|COMISARIATO ROSITA|AV. ORELLANA Y 6 DE DICIEMBRE|JUNTO AL PARQUE|022555555|ENT1\n", filas(lista));
        // A row's icons show which work the client has: PABLO CASTRO has only a delivery, while
        // ROSA VEGA has both a delivery and a collection.
        View pablo = lista.getAdapter().getView(0, null, lista);
        assertEquals(View.VISIBLE, pablo.findViewById(R.id.imgEntrega).getVisibility());
        assertEquals(View.INVISIBLE, pablo.findViewById(R.id.imgCartera).getVisibility());
        View rosa = lista.getAdapter().getView(2, null, lista);
        assertEquals(View.VISIBLE, rosa.findViewById(R.id.imgEntrega).getVisibility());
        assertEquals(View.VISIBLE, rosa.findViewById(R.id.imgCartera).getVisibility());

        // A client with only a collection (ELENA TORRES) goes straight to the collection detail,
        // and one with only a delivery goes to the order list.
        tocar(lista, "ELENA TORRES");
        assertTrue(pantalla(inicio) instanceof DetalleCobro);
        inicio.getSupportFragmentManager().popBackStack();
        tocar(ruta(inicio), "PABLO CASTRO");
        assertTrue(pantalla(inicio) instanceof ListadoPedidos);
        inicio.getSupportFragmentManager().popBackStack();

        tocar(ruta(inicio), "ROSA VEGA");
        dialogo().findViewById(R.id.btnCobro).performClick();
        // The collection screen is opened after the dialog's click, so the main looper is run
        // before the screen is checked.
        esperar(() -> true);
        assertTrue(pantalla(inicio) instanceof DetalleCobro);
    }

    @Test
    public void losClientesEntregadosLlevanASusPedidosYAlDetalle() {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        menu(inicio, R.id.nav_entregados);
        Fragment f = pantalla(inicio);
        assertTrue(f instanceof ListadoClientes);
        ListView lista = f.getView().findViewById(R.id.lstListaClientes);
        assertEquals("1703456789|TIENDA CASTRO|PABLO CASTRO|AV. AMERICA Y MARIANA DE JESUS|FRENTE A LA ESCUELA|PEDIDO PREVENTA|PENDIENTE DE ENTREGA\n", filas(lista));
        tocar(lista, "PABLO CASTRO");
        ListView pedidos = pantalla(inicio).getView().findViewById(R.id.lstListaPedidos);
        assertEquals("P-4990|PEDIDO PREVENTA|CREDITO 15 DIAS|$ 2.47\nP-5002|PEDIDO PREVENTA|CREDITO 15 DIAS|$ 12.5\n", filas(pedidos));
        tocar(pedidos, "P-4990");
        Fragment detalle = pantalla(inicio);
        assertTrue(detalle instanceof DetallePedido);
        // For order P-4990 the detail screen allows printing but not invoicing.
        assertTrue(detalle.getView().findViewById(R.id.btnImprimir).isEnabled());
        assertFalse(detalle.getView().findViewById(R.id.btnFacturar).isEnabled());
        pulsar(inicio, "Imprimir");
        assertTrue(pantalla(inicio) instanceof ImprimirComprobante);
    }

    @Test
    public void facturarEntregaLoDisponibleBajaElStockYTomaElNumeroDeFactura() throws Exception {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        Fragment f = detalle(inicio, "ROSA VEGA", "P-5001");
        // Product 2 starts at 10 units. Its line is 10.28 and the order totals 20.17.
        assertEquals("10", cantidad(f, "2").getText().toString());
        assertTrue(textos(f.getView().findViewById(R.id.tabDetallePedido)).contains("10.28\nTotal:\n20.17"));
        // Typing more than is available is refused with a toast, and the field goes back to 10.
        cantidad(f, "2").setText("15");
        assertEquals("No puede alterar la cantidad a mas de lo disponible", ShadowToast.getTextOfLatestToast());
        assertEquals("10", cantidad(f, "2").getText().toString());
        // Clearing product 2 delivers none of it, and product 1 is raised to 20.
        cantidad(f, "2").setText("");
        cantidad(f, "1").setText("20");

        pulsar(inicio, "Facturar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(pantalla(inicio) instanceof ImprimirComprobante);
        // Stock drops by what was delivered: product 1 is left at 180 after 20 units go out, and
        // product 2 keeps its 10 because none went out.
        assertEquals("180", consultar("SELECT PRO_CANTIDAD FROM STOCKENTREGA WHERE PRO_CODIGO='1'").getJSONObject(0).getString("PRO_CANTIDAD"));
        assertEquals("10", consultar("SELECT PRO_CANTIDAD FROM STOCKENTREGA WHERE PRO_CODIGO='2'").getJSONObject(0).getString("PRO_CANTIDAD"));
        assertEquals("20", consultar("SELECT CANPRO FROM PEDIDOSENTREGA WHERE PED='P-5001' AND IDPRO='1'").getJSONObject(0).getString("CANPRO"));
        assertEquals("0", consultar("SELECT CANPRO FROM PEDIDOSENTREGA WHERE PED='P-5001' AND IDPRO='2'").getJSONObject(0).getString("CANPRO"));
        // The server receives the order number without its "P-" prefix, and the local order rows
        // take the invoice number as their state.
        assertEquals("5001", servidor.facturas.get(0).getString("COMPROBANTE"));
        assertEquals("001-001-000000101", consultar("SELECT DISTINCT PED_ESTADO FROM PEDIDOSENTREGA WHERE PED='P-5001'").getJSONObject(0).getString("PED_ESTADO"));
        assertEquals("FACTURADO", consultar("SELECT GES_NOMBRE FROM GESTIONCLIENTE").getJSONObject(0).getString("GES_NOMBRE"));
    }

    @Test
    public void unPedidoConDescuentoNoSePuedeModificar() {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(),
                "UPDATE PEDIDOSENTREGA SET DSCPRO=1.5 WHERE PED='P-5002'");
        Fragment f = detalle(inicio, "PABLO CASTRO", "P-5002");
        // A discounted order shows a warning dialog and locks its quantity fields.
        assertTrue(textos(dialogo().getWindow().getDecorView()).contains("El pedido seleccionado tiene descuento"));
        assertFalse(cantidad(f, "4").isEnabled());
    }

    @Test
    public void sinConexionLaFacturaQuedaPendiente() throws Exception {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(),
                "UPDATE PEDIDOSENTREGA SET PREPRO=1.255, CANPRO=3 WHERE PED='P-5002'");
        Fragment f = detalle(inicio, "PABLO CASTRO", "P-5002");
        // One line of 3 × 1.255 = 3.765 shows as 3.77, and the total adds nothing to it.
        assertTrue(textos(f.getView().findViewById(R.id.tabDetallePedido)).contains("3.77\nTotal:\n3.77"));
        // With no active network, invoicing leaves the order in state "P" and sends nothing to the
        // server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pulsar(inicio, "Facturar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("P", consultar("SELECT DISTINCT PED_ESTADO FROM PEDIDOSENTREGA WHERE PED='P-5002'").getJSONObject(0).getString("PED_ESTADO"));
        assertEquals(0, servidor.facturas.size());
    }

    @Test
    public void unStockConDecimalesDejaLaCantidadEnCero() {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(),
                "UPDATE STOCKENTREGA SET PRO_CANTIDAD=30.5 WHERE PRO_CODIGO='4'");
        Fragment f = detalle(inicio, "PABLO CASTRO", "P-5002");
        // A stock of 30.5 units leaves the offered quantity at 0 instead of a whole number below
        // it.
        assertEquals("0", cantidad(f, "4").getText().toString());
    }

    @Test
    public void noEntregadoGuardaElMotivoYLoEnvia() throws Exception {
        FragmentActivity inicio = ingresar("ENT1", "1234");
        detalle(inicio, "PABLO CASTRO", "P-5002");
        pulsar(inicio, "No entregado");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        ListView motivos = ((android.app.AlertDialog) dialogo()).getListView();
        // The reasons list reads three entries. Choosing the first stores it as the order's state,
        // sends a visit for client 302, and returns to the client list.
        assertEquals("DIRECCION ERRADA|LOCAL CERRADO|SIN DINERO", filas(motivos).trim().replace('\n', '|'));
        elegir(dialogo(), 0);
        assertEquals("DIRECCION ERRADA", consultar("SELECT DISTINCT PED_ESTADO FROM PEDIDOSENTREGA WHERE PED='P-5002'").getJSONObject(0).getString("PED_ESTADO"));
        assertEquals("302", servidor.visitas.get(0).getString("VIS_CLIENTE"));
        assertEquals("8", servidor.visitas.get(0).getString("VIS_CONCEPTOPED"));
        assertTrue(pantalla(inicio) instanceof ListadoClientes);
    }

    @Test
    public void elComprobanteSeImprimeEnLaImpresoraEmparejada() throws Exception {
        Set<BluetoothDevice> emparejados = new HashSet<>();
        // Two devices are paired, but only the imaging-class one appears in the printer list, so
        // the audio device is filtered out.
        emparejados.add(impresora("00:22:58:01:02:03", "ZEBRA-01", BluetoothClass.Device.Major.IMAGING | 0x80));
        emparejados.add(impresora("00:22:58:09:09:09", "AUDIFONOS", BluetoothClass.Device.Major.AUDIO_VIDEO));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emparejados);

        FragmentActivity inicio = ingresar("ENT1", "1234");
        new ManejadorDB(app).onUpdateData(new ManejadorDB(app).getWritableDatabase(),
                "UPDATE PEDIDOSENTREGA SET NOMCLI='ROSA VEGA 100%' WHERE PED='P-5001'");
        detalle(inicio, "ROSA VEGA", "P-5001");
        pulsar(inicio, "Facturar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        ListView impresoras = pantalla(inicio).getView().findViewById(R.id.lvPairedDevices);
        assertEquals("ZEBRA-01|00:22:58:01:02:03\n", filas(impresoras));
        tocar(impresoras, "ZEBRA-01");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Printing runs in the background. The test waits until the file for the printer's address
        // exists and ends with ZPL's closing ^XZ.
        esperar(() -> zpl("00:22:58:01:02:03").exists() && leer(zpl("00:22:58:01:02:03")).endsWith("^XZ"));
        String recibo = leer(zpl("00:22:58:01:02:03"));
        assertTrue(recibo.startsWith("^XA"));
        assertTrue(recibo.contains("^FDROSA VEGA 100%^FS"));
        assertTrue(recibo.contains("^FD(24) AGUA MINERAL 500ML^FS") && recibo.contains("^FD$8.40^FS"));
        assertTrue(recibo.indexOf("AGUA MINERAL") < recibo.indexOf("GASEOSA COLA"));
        assertTrue(recibo.contains("^FD(10) GASEOSA COLA 1L^FS") && recibo.contains("^FD$9.00^FS"));
        // The subtotal is the two lines, 8.40 + 9.00 = 17.40. IVA is 12% of it, 2.088, which shows
        // as 2.09.
        assertTrue(recibo.contains("^FDSubtotal^FS\r\n^FO175,15\r\n^A0,N,30,30\r\n^FD$17.40^FS"));
        assertTrue(recibo.contains("^FDIVA^FS\r\n^FO175,105\r\n^A0,N,30,30\r\n^FD$2.09^FS"));
        assertTrue(recibo.contains("^FDTotal^FS\r\n^FO175,165\r\n^A0,N,30,30\r\n^FD$20.17^FS"));
        assertTrue(recibo.contains("^FD001-001-000000101^FS"));

        // Pointing the printer folder at a missing subfolder makes the next print fail, which must
        // show the failure toast.
        System.setProperty("zebra.carpeta", new File(System.getProperty("zebra.carpeta"), "no-existe").getPath());
        tocar(impresoras, "ZEBRA-01");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> "No se pudo imprimir el comprobante".equals(ShadowToast.getTextOfLatestToast()));
        menu(inicio, R.id.nav_pendientes);
        // After leaving the print screen, no receiver for bond-state changes may remain
        // registered.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty());
    }

    /** What an NFC tag that carries a printer's connect string hands the app. */
    private static Intent etiqueta(String nombre) {
        // The payload is the plain bytes of a connect string with the printer's name after "s=".
        // Type and id are left empty.
        NdefRecord registro = new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0], new byte[0], ("mB=002258010203&s=" + nombre).getBytes());
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(registro)});
    }

    @Test
    public void acercarLaImpresoraALaPantallaDeImpresionLaEmpareja() {
        Set<BluetoothDevice> emparejados = new HashSet<>();
        emparejados.add(impresora("00:22:58:01:02:03", "ZEBRA-01", BluetoothClass.Device.Major.IMAGING | 0x80));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emparejados);
        FragmentActivity inicio = ingresar("ENT1", "1234");
        detalle(inicio, "ROSA VEGA", "P-5001");
        pulsar(inicio, "Facturar");
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Fragment f = pantalla(inicio);

        // Pausing, handing the intent and resuming makes the tag arrive as a new intent while the
        // print screen is showing. A printer already paired only gets a toast.
        control.pause().newIntent(etiqueta("ZEBRA-01")).resume();
        assertEquals("ZEBRA-01 ya está emparejada", ShadowToast.getTextOfLatestToast());

        // An unpaired name shows the pairing message and the progress bar. Adding the device to
        // the bonded set then lets the screen see that pairing has finished.
        control.pause().newIntent(etiqueta("ZEBRA-02")).resume();
        assertEquals("Emparejando con ZEBRA-02", texto(f, R.id.tvInfo));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.pbSearching).getVisibility());
        emparejados.add(impresora("00:22:58:04:05:06", "ZEBRA-02", BluetoothClass.Device.Major.IMAGING | 0x80));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emparejados);
        esperar(() -> dialogo() != null);
        assertTrue(textos(dialogo().getWindow().getDecorView()).contains("ZEBRA-02 emparejada"));
        // After pairing, the info text goes back to the prompt and the progress bar is hidden.
        assertEquals("Acerque la impresora para emparejarla", texto(f, R.id.tvInfo));
        assertEquals(View.GONE, f.getView().findViewById(R.id.pbSearching).getVisibility());
    }

    private static String leer(java.io.File archivo) {
        try {
            return new String(Files.readAllBytes(archivo.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // An unreadable file reads as empty text, so a wait on its contents keeps polling
            // instead of failing.
            return "";
        }
    }

    @Test
    public void elCobroSumaLoQueSeEscribeYCancelarVuelveALaRuta() throws Exception {
        // The server's CARTERA row is changed before login, and the local copy must keep "0001"
        // with its leading zeros.
        servidor.tabla("CARTERA").getJSONObject(0).put("CLI_NOMBRECOM", "0001");
        FragmentActivity inicio = ingresar("ENT1", "1234");
        assertEquals("0001", consultar("SELECT CLI_NOMBRECOM FROM CARTERA").getJSONObject(0).getString("CLI_NOMBRECOM"));
        tocar(ruta(inicio), "ROSA VEGA");
        dialogo().findViewById(R.id.btnCobro).performClick();
        esperar(() -> true);
        Fragment f = pantalla(inicio);
        assertEquals("$ 55.00", texto(f, R.id.txtSaldo));
        TableLayout tabla = f.getView().findViewById(R.id.tabDetalleCobro);
        // The table has three children. Rows 1 and 2 are the client's documents.
        assertEquals(3, tabla.getChildCount());
        TableRow primera = (TableRow) tabla.getChildAt(1);
        assertEquals("001-001-000000050|$ 50.00|2026-11-20|$ 20.00|$ 30.00|2026-12-05|0.00", textos(primera).trim().replace('\n', '|'));
        ((EditText) primera.getChildAt(6)).setText("30");
        ((EditText) ((ViewGroup) tabla.getChildAt(2)).getChildAt(6)).setText("12.5");
        // The amounts typed into the last column add up, 30 + 12.5 = 42.50.
        assertEquals("$ 42.50", texto(f, R.id.txtMontoPagar));
        pulsar(inicio, "Cancelar");
        assertTrue(pantalla(inicio) instanceof RutaDia);
        inicio.getSupportFragmentManager().popBackStack();
        // Cancelling applies nothing, so reopening the collection still shows the full 55.00
        // balance.
        assertEquals("$ 55.00", texto(pantalla(inicio), R.id.txtSaldo));
    }
}
