/*
 * Shows the lines of one delivery order from the local SQLite tables, lets the user adjust how
 * many units of each product to deliver, and then invoices the order, records it as not delivered,
 * or opens its printable receipt. onCreateView reads the rows for the order number in the "PED"
 * argument into objDatos. It builds one table row per product with an editable quantity, adds a
 * total row, and wires the four buttons. objDatos is the shared state: the quantity watchers write
 * accepted quantities into it, and the invoice handler reads them to update PEDIDOSENTREGA and
 * STOCKENTREGA before it re-queries and passes a fresh copy to WS_facturar and to the receipt
 * fragment. An order counts as open only while PED_ESTADO is "N"; otherwise the quantity column is
 * hidden and only printing is enabled.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_facturar;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetallePedido extends Fragment {

    /**
     * Root of the inflated layout; its context is used for every view, dialog and the database
     * helper created here.
     */
    private ViewGroup rootView;
    /**
     * Invoice button, enabled only while the order is still open.
     */
    private Button Facturar;
    /**
     * Not-delivered button, enabled only while the order is still open.
     */
    private Button NoEntregado;
    private Button Cancelar;
    /**
     * Order code, taken from the last row loaded. It keys the PED_ESTADO updates, goes to
     * WS_facturar and is stored as GES_CLINOMBRE in the management record.
     */
    private String CODPED = "";
    /**
     * Taken from the last row loaded and passed to WS_facturar together with CODPED.
     */
    private String CODLQ = "";
    /**
     * Client code, read from the last row in the first loop and written to both GES_CLICODIGO and
     * GES_CLIID.
     */
    private String CODCLI = "";
    private TableLayout tabDetallePedido;
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    /**
     * Becomes true as soon as any row has DSCPRO above zero. It then triggers the warning dialog
     * and locks every quantity field.
     */
    private Boolean tieneDescuento;
    /**
     * Sum of the line subtotals as computed at load time; later quantity edits do not update it.
     */
    private Double totalPedido;
    /**
     * One JSON object per product line of the order. Accepted edits overwrite PRO_CANTIDAD in
     * place, and the print and invoice handlers replace the whole array with a fresh query result.
     */
    private JSONArray objDatos;
    /**
     * Database helper created once in onCreateView; every button handler reuses it together with
     * db.
     */
    private ManejadorDB objDB;
    /**
     * Writable because the handlers insert management records and update order and stock tables
     * through this same connection.
     */
    private SQLiteDatabase db;
    private Button Imprimir;
    /**
     * Header label of the quantity column; it is shown only when that column is added to the rows.
     */
    private TextView txtCantidadAFacturar ;
    /**
     * Activity captured at creation; the invoice handler uses it for the network check.
     */
    private Activity act ;
    /**
     * Set from the PED_ESTADO of each row in turn, so the last row decides. It controls whether
     * quantities are editable and which buttons are enabled.
     */
    private Boolean pedidoFacturado ;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_detalle_pedido, container, false);
        Cancelar = (Button) rootView.findViewById(R.id.btnCancelar);
        Facturar = (Button) rootView.findViewById(R.id.btnFacturar);
        Imprimir = (Button) rootView.findViewById(R.id.btnImprimir);
        NoEntregado = (Button) rootView.findViewById(R.id.btnNoEntregado);
        // Kept for the navigation done by the button handlers, which each open a new transaction
        // on it.
        mFragmentManager = getFragmentManager();
        tabDetallePedido = (TableLayout) rootView.findViewById(R.id.tabDetallePedido);
        txtCantidadAFacturar = (TextView) rootView.findViewById(R.id.txtCantidadAFacturar) ;
        act = getActivity() ;
        tieneDescuento = false;
        totalPedido = 0.00;
        // Carries the order number under "PED"; a missing key yields an empty string, so the query
        // matches no rows.
        Bundle bundle = getArguments();
        // Se escapan las comillas porque el valor va dentro de las consultas SQL
        String numPedido = bundle.getString("PED", "").replace("'", "''");
        // Database Buscamos los detalles de los pedidos del cliente
        objDB = new ManejadorDB(rootView.getContext());
        db = objDB.getWritableDatabase();

        // PRO_CANTIDAD is the deliverable quantity: CANPRO capped at the remaining stock
        // PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA. For example, CANPRO 10 with stock 12-5=7 gives 7,
        // and CANPRO 4 gives 4. When the left join finds no stock row, IFNULL makes the cap 0.
        // STOCK exposes the remaining stock for display and validation.
        String consulta = "SELECT CODCLI, CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,"
                + "CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, "
                + "PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, "
                +"(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO, DFAC_GRABAIVA FROM " +
                "PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID " +
                "WHERE PED='" + numPedido + "'";
        // Each result row becomes a JSON object keyed by the column names and aliases in the
        // query.
        objDatos = objDB.onSelect(db, consulta);
        // Every row is visited, but CODCLI and pedidoFacturado are overwritten each time, so the
        // values from the last row remain.
        for (int i = 0; i < objDatos.length(); i++) {
            pedidoFacturado=false ;            
            try {
                CODCLI = objDatos.getJSONObject(i).getString("CODCLI");
                // Only "N" means open; "P", a message returned by the invoicing call, or a chosen
                // non-delivery reason all mark the order as processed.
                if(objDatos.getJSONObject(i).getString("PED_ESTADO").equals("N")) pedidoFacturado=false;
                else pedidoFacturado= true;
            } catch (JSONException e) {
                // A row without PED_ESTADO is treated as open.
                pedidoFacturado=false ;
            }
        }

        // Se recorre la lista de objetos
        for (int i = 0; i < objDatos.length(); i++) {
            try {
                // One discounted line is enough to lock the whole order.
                if (objDatos.getJSONObject(i).getDouble("DSCPRO") > 0) {
                    tieneDescuento = true;                
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Each product row has five cells in this order: ordered quantity, name, editable
            // quantity, stock and line subtotal.
            final TableRow tvRow;
            TextView txtCanPro;
            TextView txtNomPro;
            final EditText txtCantidad;
            TextView txtStock;
            TextView txtSubtotal;
            tvRow = new TableRow(rootView.getContext());
            tvRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            txtCanPro = new TextView(rootView.getContext());
            txtNomPro = new TextView(rootView.getContext());
            txtCantidad = new EditText(rootView.getContext());
            // Digit-only input, so signs and decimal points cannot be typed and the parse below
            // sees whole numbers or an empty string.
            txtCantidad.setInputType(InputType.TYPE_CLASS_NUMBER);
            try {
                // The product id travels in the tag, so the watcher can find this line's object in
                // objDatos without capturing the loop index.
                txtCantidad.setTag(objDatos.getJSONObject(i).getString("IDPRO"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Registered before the initial setText below, so the starting value already passes
            // through this check and is written back to objDatos.
            txtCantidad.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    String stock;
                    Integer iStock = 0;
                    Integer iCantidad = 0;
                    String cantidad = txtCantidad.getText().toString();
                    // Reads the tag set when the field was created; it holds the IDPRO of this
                    // line.
                    String pro_id = txtCantidad.getTag().toString();
                    try {
                        // An empty or non-numeric entry counts as 0, so it always fits the stock
                        // and is stored as 0.
                        iCantidad = Integer.valueOf(cantidad);
                    } catch (Exception e) {
                        // Un valor no numérico se toma como cero
                    }
                    // BUSCA LA CANTIDAD DISPONIBLE PARA EL PEDIDO
                    for (int a = 0; a < objDatos.length(); a++) {
                        try {
                            if (objDatos.getJSONObject(a).getString("IDPRO").equals(pro_id)) {
                                stock = objDatos.getJSONObject(a).getString("STOCK");
                                try {
                                    // A STOCK value that is not an integer counts as zero
                                    // available.
                                    iStock = Integer.valueOf(stock);
                                } catch (Exception e) {
                                    // once the field reads 0 it is not set again, or the watcher would run forever
                                    if (!cantidad.equals("0")) txtCantidad.setText("0");
                                    iStock = 0;
                                }
                                // ACTUALIZA LA CANTIDAD SI LA CANTIDAD INGRESADA
                                // ES MENOR A LA EXISTENTE, SINO SE REVERSA LA
                                // ENTRADA
                                if (iCantidad > iStock) {
                                    Toast.makeText(getContext(), "No puede alterar la cantidad a mas de lo disponible", Toast.LENGTH_LONG)
                                            .show();
                                    txtCantidad.setText(objDatos.getJSONObject(a).getString("PRO_CANTIDAD"));
                                } else {
                                    // The accepted quantity is stored as the number read above,
                                    // so an empty field is stored as 0 and the invoice step's
                                    // getInt can read it.
                                    objDatos.getJSONObject(a).put("PRO_CANTIDAD", iCantidad);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    if (!cantidad.equals("")) {
                    }
                }
            });
            txtStock = new TextView(rootView.getContext());
            txtSubtotal = new TextView(rootView.getContext());
            try {
                // The first cell always shows the ordered quantity, whatever is typed in the
                // editable cell.
                txtCanPro.setText(objDatos.getJSONObject(i).getString("CANPRO"));
                txtNomPro.setText(objDatos.getJSONObject(i).getString("PRO_NOMBRE"));
                // The ordered quantity is CANPRO; the deliverable one is PRO_CANTIDAD, capped at the
                // stock by the query. The line total uses the deliverable quantity as loaded, and
                // later edits in the quantity field do not change it.
                Integer iCantidadPedido = objDatos.getJSONObject(i).getInt("CANPRO");
                Integer iCantidadDisponible = objDatos.getJSONObject(i).getInt("PRO_CANTIDAD");
                Double dPrecio = objDatos.getJSONObject(i).getDouble("PREPRO");
                Double dICE = objDatos.getJSONObject(i).getDouble("ICEPRO");
                Double dIRBP = objDatos.getJSONObject(i).getDouble("IRBPPRO");
                Double dDescuento = objDatos.getJSONObject(i).getDouble("DSCPRO");
                // DFAC_GRABAIVA selects whether the 12% tax applies to this line; 0 means it does
                // not.
                Integer ivaGrabado = objDatos.getJSONObject(i).getInt("DFAC_GRABAIVA");
                // Each part is multiplied in decimal and rounded half up to two decimals before it
                // is combined. For example, 3 x 1.255 = 3.765 becomes 3.77.
                Double preubr = BigDecimal.valueOf(dPrecio).multiply(BigDecimal.valueOf(iCantidadDisponible)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                Double preutot = BigDecimal.valueOf(dICE).multiply(BigDecimal.valueOf(iCantidadDisponible)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                Double preuirbp = BigDecimal.valueOf(dIRBP).multiply(BigDecimal.valueOf(iCantidadDisponible)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // The discount is taken as an amount for the whole line and is only rounded, not
                // multiplied by the quantity.
                Double subtot = BigDecimal.valueOf(dDescuento).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // Tax applies to price plus ICE minus discount, and IRBP is added after tax.
                // Example with tax: price 2.50, quantity 4, ICE 0.10, IRBP 0.02, discount 1.00
                // gives 10.00, 0.40 and 0.08, then (10.00+0.40-1.00)*1.12+0.08 = 10.608, shown as
                // 10.61.
                Double xSubtotal = (preubr + preutot - subtot) * 1.12 + preuirbp;
                if (ivaGrabado == 0) xSubtotal = (preubr + preutot - subtot) + preuirbp;
                else xSubtotal = (preubr + preutot - subtot) * 1.12 + preuirbp;

                // With nothing deliverable, the line would otherwise come out as minus the
                // discount times 1.12, so it is forced to zero.
                if (iCantidadDisponible == 0) xSubtotal = 0.0;
                // Unrounded line values are summed and only the display is rounded, so the total
                // can differ by a cent from the sum of the shown subtotals.
                totalPedido += xSubtotal;
                txtSubtotal.setText(String.format("%.2f", xSubtotal));
                // Si la cantidad disponible es mayor se coloca en el campo
                // la del CANPRO
                if (iCantidadDisponible > iCantidadPedido) {
                    txtCantidad.setText(objDatos.getJSONObject(i).getString("CANPRO"));
                  txtCantidad.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    txtCantidad.setSingleLine(true);
                    txtStock.setText(objDatos.getJSONObject(i).getString("STOCK"));
                } else {
                    // This setText runs the watcher, which checks the value against STOCK and
                    // stores it back into PRO_CANTIDAD.
                    txtCantidad.setText(objDatos.getJSONObject(i).getString("PRO_CANTIDAD"));
                    txtStock.setText(objDatos.getJSONObject(i).getString("STOCK"));
                }
                // A processed order keeps its quantities read-only; the field is also left out of
                // the row further down.
                if(pedidoFacturado) txtCantidad.setEnabled(false);
                // Like CODCLI, these end up holding the values of the last row.
                CODPED = objDatos.getJSONObject(i).getString("CODPED");
                CODLQ = objDatos.getJSONObject(i).getString("CODLQ");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            txtCanPro.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            txtCanPro.setGravity(Gravity.CENTER);
            tvRow.addView(txtCanPro);
            txtNomPro.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            tvRow.addView(txtNomPro);
            txtCantidad.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            txtCantidad.setGravity(Gravity.CENTER);
            // The quantity cell and its header label are shown or hidden together, so the header
            // columns keep matching the row cells.
            if (!pedidoFacturado) {
                tvRow.addView(txtCantidad);
                txtCantidadAFacturar.setVisibility(View.VISIBLE);
            } else txtCantidadAFacturar.setVisibility(View.GONE);
            txtStock.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            txtStock.setGravity(Gravity.CENTER);
            tvRow.addView(txtStock);
            txtSubtotal.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            txtSubtotal.setGravity(Gravity.CENTER);
            tvRow.addView(txtSubtotal);
            tabDetallePedido
                    .addView(tvRow, new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
        }
        // SE DESHABILITA LOS ELEMENTOS DEL PEDIDO YA QUE NO SE PUEDEN HACER
        // MODIFICACIONES SI TIENE DESCUENTO
        if (tieneDescuento) {
            AlertDialog.Builder builder = new AlertDialog.Builder(rootView
                    .getContext());
            builder.setTitle("Pedido con descuento");
            builder.setMessage(
                    "El pedido seleccionado tiene descuento, no puede realizar modificaciones en el mismo")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // This runs before the total row is added, so only product rows are walked.
            for (int i = 0; i < tabDetallePedido.getChildCount(); i++) {
                View fila = (View) tabDetallePedido.getChildAt(i);
                if (fila instanceof TableRow) {
                    TableRow row = (TableRow) fila;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        try {
                        // Each cell is cast to EditText; for the plain TextView cells the cast
                        // throws, and the empty catch skips them. As a result, only the quantity
                        // fields are disabled.
                        EditText et = (EditText) row.getChildAt(j);
                        et.setEnabled(false);
                        }catch (Exception e){}                                                
                    }
                }
            }
        }

        // AGREGA LA FILA PARA MOSTRAR EL TOTAL
        final TableRow tvRow2 = new TableRow(rootView.getContext());
        tvRow2.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        TextView textView1 = new TextView(rootView.getContext());
        textView1.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tvRow2.addView(textView1);
        TextView textView2 = new TextView(rootView.getContext());
        textView2.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tvRow2.addView(textView2);
        TextView textView3 = new TextView(rootView.getContext());
        textView3.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        if (!pedidoFacturado) tvRow2.addView(textView3);
        TextView textView5 = new TextView(rootView.getContext());
        textView5.setText("Total:");
        textView5.setGravity(Gravity.CENTER);
        textView5.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tvRow2.addView(textView5);
        TextView textView4 = new TextView(rootView.getContext());
        // Shows the load-time total formatted with two decimals.
        textView4.setText(String.format("%.2f", totalPedido));
        textView4.setGravity(Gravity.CENTER);
        textView4.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tvRow2.addView(textView4);
        tabDetallePedido.addView(tvRow2, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A processed order can only be printed; an open one can be invoiced or marked not
        // delivered but not printed.
        if(pedidoFacturado) {
            Facturar.setEnabled(false);
            NoEntregado.setEnabled(false);
            Imprimir.setEnabled(true) ;
        }
        if(!pedidoFacturado){
            Facturar.setEnabled(true);
            NoEntregado.setEnabled(true);
            Imprimir.setEnabled(false) ;
        }

        // EVENTO BOTON CANCELAR
        Cancelar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the client list and keeps this screen on the back stack.
                ListadoClientes fragment = new ListadoClientes();
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, fragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();

            }
        });

        // EVENTO BOTON IMPRIMIR
        Imprimir.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-reads the order from the database, so the receipt shows the stored quantities
                // rather than unsaved edits in the fields. This query omits CODCLI, and the result
                // replaces objDatos.
                objDatos = objDB.onSelect(db, "SELECT CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,"
                        + "CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, "
                        + "PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, "
                    +"(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO, DFAC_GRABAIVA FROM " +
                            "PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID "
                        + "WHERE PED='" + numPedido + "'");
                ImprimirComprobante fragment = new ImprimirComprobante();
                Bundle args = new Bundle();
                // The receipt fragment receives the rows as one JSON string argument.
                args.putString("objDatos", objDatos.toString());
                fragment.setArguments(args);
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.frame_container, fragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        // EVENTO BOTON NO ENTREGADO
        NoEntregado.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flow with two steps: confirm that the order was not delivered, then choose a
                // reason from the management types.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(rootView.getContext());
                alertDialog.setTitle("¿"
                        + getResources().getString(
                        R.string.str_nav_noentregado) + "?");
                alertDialog.setMessage(getResources().getString(
                        R.string.str_noentregado));
                alertDialog.setPositiveButton(getResources().getString(
                        R.string.str_aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Management types with TVI_ID 13 are excluded at query time; the
                                // loop below also drops TVI_CODIGO 1 and 2.
                                JSONArray objGestiones = objDB.onSelect(db,
                                        "SELECT * FROM GESTION WHERE TVI_ID<>13 ORDER BY TVI_NOMBRE");
                                List<String> lstOpciones = new ArrayList<>();
                                try {
                                    for (int i = 0; i < objGestiones.length(); i++) {
                                        // The keys are walked only to find TVI_NOMBRE, so each
                                        // remaining row adds exactly one name. A JSON error stops
                                        // the loop and keeps the names gathered so far.
                                        Iterator<String> keys = objGestiones
                                                .getJSONObject(i).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            if (objGestiones.getJSONObject(i)
                                                    .getInt("TVI_CODIGO") != 1
                                                    && objGestiones
                                                    .getJSONObject(i).getInt(
                                                            "TVI_CODIGO") != 2
                                                    && key.equals("TVI_NOMBRE")) {
                                                lstOpciones.add(objGestiones
                                                        .getJSONObject(i)
                                                        .getString(key));
                                            }
                                        }
                                    }
                                } catch (JSONException e1) {
                                }
                                // The array keeps the list order, so the index passed to the item
                                // click picks the matching name.
                                final CharSequence[] items = lstOpciones
                                        .toArray(new CharSequence[lstOpciones
                                                .size()]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getActivity());
                                builder.setTitle(R.string.str_aceptar)
                                        .setItems(items,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // The management record stores the reason as
                                                        // GES_NAME, the order code in GES_CLINOMBRE, fixed
                                                        // literal text in the identity and contact fields,
                                                        // zero coordinates and state "N".
                                                        JSONObject temp = new JSONObject();
                                                        try {
                                                            temp.put(
                                                                    "GES_NOMBRE",
                                                                    items[which]
                                                                            .toString());
                                                            temp.put(
                                                                    "GES_CLICODIGO",
                                                                    CODCLI);
                                                            temp.put(
                                                                    "GES_CLIID",
                                                                    CODCLI);
                                                            temp.put(
                                                                    "GES_CLINOMBRE",
                                                                    CODPED);
                                                            temp.put(
                                                                    "GES_CLIRUC_CEDULA",
                                                                    "CEDULACLIENTE");
                                                            temp.put(
                                                                    "GES_CLIDIRECCION",
                                                                    "DIRECCION");
                                                            temp.put(
                                                                    "GES_CLITELEFONO1",
                                                                    "TELEFONO");
                                                            temp.put(
                                                                    "GES_CLIMAIL",
                                                                    "MAIL");
                                                            temp.put(
                                                                    "GES_CLINOMBRECOM",
                                                                    "NOMBREBROM");
                                                            Date dNow = new Date();
                                                            SimpleDateFormat ft = new SimpleDateFormat(
                                                                    "yyyy-MM-dd");
                                                            String sFecha = ft
                                                                    .format(dNow);
                                                            ft = new SimpleDateFormat(
                                                                    "HH:mm:ss");
                                                            String sHora = ft
                                                                    .format(dNow);
                                                            temp.put(
                                                                    "GES_FECHA",
                                                                    sFecha);
                                                            temp.put(
                                                                    "GES_HORA",
                                                                    sHora);
                                                            temp.put(
                                                                    "GES_LATITUD",
                                                                    0);
                                                            temp.put(
                                                                    "GES_LONGITUD",
                                                                    0);
                                                            temp.put(
                                                                    "GES_ESTADO",
                                                                    "N");
                                                            objDB.onInsert(
                                                                    db,
                                                                    "GESTIONCLIENTE",
                                                                    temp);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Writing the reason into PED_ESTADO makes it
                                                        // different from "N", so this order opens as
                                                        // processed from then on.
                                                        objDB.onUpdateData(
                                                                db,
                                                                "UPDATE PEDIDOSENTREGA SET PED_ESTADO='"
                                                                        + items[which]
                                                                        .toString().replace("'", "''")
                                                                        + "' WHERE CODPED='"
                                                                        + CODPED.replace("'", "''")
                                                                        + "'");
                                                        // Upload is attempted only with a network; otherwise
                                                        // the record stays in the local table.
                                                        if (Utils.isNetworkAvailable(rootView.getContext())) {
                                                            objDB.onUploadDataGes(db);
                                                        }
                                                        // After a reason is chosen, the flow returns to the
                                                        // client list. Dismissing the reason list without a
                                                        // choice stays on this screen.
                                                        ListadoClientes fragment = new ListadoClientes();
                                                        mFragmentTransaction = mFragmentManager
                                                                .beginTransaction();
                                                        mFragmentTransaction
                                                                .replace(
                                                                        R.id.frame_container,
                                                                        fragment);
                                                        mFragmentTransaction
                                                                .addToBackStack(null);
                                                        mFragmentTransaction
                                                                .commit();
                                                    }
                                                });
                                builder.show();
                            }
                        });
                alertDialog.setNegativeButton(getResources().getString(
                        R.string.str_cancelar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Declining the confirmation also leaves this screen and returns
                                // to the client list.
                                dialog.cancel();
                                ListadoClientes fragment = new ListadoClientes();
                                mFragmentTransaction = mFragmentManager
                                        .beginTransaction();
                                mFragmentTransaction.replace(R.id.frame_container, fragment);
                                mFragmentTransaction.addToBackStack(null);
                                mFragmentTransaction.commit();
                            }
                        });
                alertDialog.show();

            }
        });

        // EVENTO BOTON FACTURAR
        Facturar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog; only the positive answer records the invoice, updates stock
                // and opens the receipt.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        rootView.getContext());
                alertDialog.setTitle("¿"
                        + getResources().getString(R.string.str_nav_facturar)
                        + "?");
                alertDialog.setMessage(getResources().getString(
                        R.string.str_facturar));
                alertDialog.setPositiveButton(getResources().getString(
                        R.string.str_aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Same management record shape as the non-delivery flow, with the
                                // fixed name "FACTURADO".
                                JSONObject temp = new JSONObject();
                                try {
                                    temp.put("GES_NOMBRE", "FACTURADO");
                                    temp.put("GES_CLICODIGO", CODCLI);
                                    temp.put("GES_CLIID", CODCLI);
                                    temp.put("GES_CLINOMBRE", CODPED);
                                    temp.put("GES_CLIRUC_CEDULA",
                                            "CEDULACLIENTE");
                                    temp.put("GES_CLIDIRECCION", "DIRECCION");
                                    temp.put("GES_CLITELEFONO1", "TELEFONO");
                                    temp.put("GES_CLIMAIL", "MAIL");
                                    temp.put("GES_CLINOMBRECOM", "NOMBREBROM");
                                    Date dNow = new Date();
                                    SimpleDateFormat ft = new SimpleDateFormat(
                                            "yyyy-MM-dd");
                                    String sFecha = ft.format(dNow);
                                    ft = new SimpleDateFormat("HH:mm:ss");
                                    String sHora = ft.format(dNow);
                                    temp.put("GES_FECHA", sFecha);
                                    temp.put("GES_HORA", sHora);
                                    temp.put("GES_LATITUD", 0);
                                    temp.put("GES_LONGITUD", 0);
                                    temp.put("GES_ESTADO", "N");
                                    objDB.onInsert(db, "GESTIONCLIENTE", temp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // ACTUALIZA LOS DATOS EN TABLAS PEDIDOSENTREGA Y STOCKENTREGA
                                for (int i = 0; i < objDatos.length(); i++) {
                                    try {
                                        String sPed = objDatos.getJSONObject(i)
                                                .getString("PED").replace("'", "''");
                                        String sProId = objDatos
                                                .getJSONObject(i).getString(
                                                        "IDPRO").replace("'", "''");
                                        // Read as an integer, so the value is a plain number when
                                        // it is placed in the SQL text.
                                        String sCanPro = String.valueOf(objDatos
                                                .getJSONObject(i).getInt(
                                                        "PRO_CANTIDAD"));
                                        // ACTUALIZO LA TABLA PEDIDOSENTREGA
                                        objDB.onUpdateData(db, "UPDATE PEDIDOSENTREGA  SET CANPRO="
                                                        + sCanPro
                                                        + " WHERE PED='" + sPed
                                                        + "' AND IDPRO='"
                                                        + sProId + "'");
                                        // ACTUALIZO LA TABLA STOCKENTREGA
                                        objDB.onUpdateData(
                                                db,
                                                "UPDATE STOCKENTREGA SET PRO_CANTIDAD=PRO_CANTIDAD-"
                                                        + sCanPro
                                                        + " WHERE PRO_CODIGO='"
                                                        + sProId + "'");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Re-reads the order after the updates, so the invoicing payload
                                // reflects the new CANPRO and stock values.
                                objDatos = objDB.onSelect(db, "SELECT CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,"
                                        + "CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, "
                    +"PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, "
                                    +"(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO, DFAC_GRABAIVA FROM " +
                                        "PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID "
                                        + "WHERE PED='" + numPedido + "'");
                                // Online, the invoice is generated right away and whatever message
                                // the call reports becomes PED_ESTADO. Offline, the state becomes
                                // "P". Either way the order stops reading as "N", and the
                                // management records are uploaded in both branches.
                                if (Utils.isNetworkAvailable(act)){
                                    WS_facturar fact = new WS_facturar(CODPED, CODLQ, objDatos.toString(), rootView.getContext());
                                    fact.generaFactura();
                                    objDB.onUpdateData(db, "UPDATE PEDIDOSENTREGA SET PED_ESTADO='" + String.valueOf(fact.getMsgError()).replace("'", "''") + "' WHERE CODPED='" + CODPED.replace("'", "''") + "'");
                                    objDB.onUploadDataGes(db);
                                }else{
                                    objDB.onUpdateData(db, "UPDATE PEDIDOSENTREGA SET PED_ESTADO='P' WHERE CODPED='" + CODPED.replace("'", "''") + "'");
                                    objDB.onUploadDataGes(db);
                                }
                                // Re-read once more so that the rows passed to the receipt carry
                                // the PED_ESTADO just written.
                                objDatos = objDB.onSelect(db, "SELECT CODLQ, PED, LQ ,CODPED ,POLITICA ,CANPRO,NOMPRO PRO_NOMBRE,"
                                        + "CASE WHEN CANPRO>IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) THEN IFNULL(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA,0) ELSE CANPRO END PRO_CANTIDAD, "
                    +"PREPRO, TOTPRO, ICEPRO, IRBPPRO, IVAPRO, DSCPRO, SECPRO, CODPRO, IDPRO, NOMCLI, "
                                    +"(PRO_CANTIDAD-PRO_CANTIDAD_ENTREGADA) STOCK, PED_ESTADO, DFAC_GRABAIVA FROM " +
                                        "PEDIDOSENTREGA LEFT JOIN STOCKENTREGA ON CODPRO=PRO_ID "
                                        + "WHERE PED='" + numPedido + "'");
                                // After invoicing, the flow goes straight to the receipt with the
                                // refreshed rows.
                                ImprimirComprobante fragment = new ImprimirComprobante();
                                Bundle args = new Bundle();
                                args.putString("objDatos", objDatos.toString());
                                fragment.setArguments(args);
                                mFragmentTransaction = mFragmentManager
                                        .beginTransaction();
                                mFragmentTransaction.replace(
                                        R.id.frame_container, fragment);
                                mFragmentTransaction.addToBackStack(null);
                                mFragmentTransaction.commit();
                            }
                        });
                alertDialog.setNegativeButton(getResources().getString(
                        R.string.str_cancelar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Declining the invoice also leaves this screen and returns to the
                                // client list.
                                dialog.cancel();
                                ListadoClientes fragment = new ListadoClientes();
                                mFragmentTransaction = mFragmentManager
                                        .beginTransaction();
                                mFragmentTransaction.replace(
                                        R.id.frame_container, fragment);
                                mFragmentTransaction.addToBackStack(null);
                                mFragmentTransaction.commit();
                            }
                        });
                alertDialog.show();

            }
        });

        // Every listener is attached before the view is returned, and each captures numPedido and
        // the shared fields.
        return rootView;
    }
}
