/*
 * Builds a sales invoice for one client from local SQLite data and saves it as an order.
 * onCreateView loads the client row and the priced, in-stock products. It fills an autocomplete
 * with them and wires the add, remove and save handlers. The add handler asks for a quantity,
 * appends a table row and an item object to items, and raises TotalPedido. The remove handler
 * deletes the row and item and recomputes the total. Location updates keep mLat and mLon current,
 * and GuardarDatos reads them when it stores the order and a GESTIONCLIENTE record, uploads if the
 * network is up, and pops the back stack.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Autoventa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngresarFacturaAutoventa extends Fragment  implements LocationListener{

    /**
     * Inflated layout; every dynamic view and dialog below takes its context from it.
     */
    private ViewGroup rootView;
    private Activity act;
    private AutoCompleteTextView actv;
    private Context ctx;
    private TableLayout tlPedido;
    private ManejadorDB objDB;
    private SQLiteDatabase db;
    private Button btnGuardar;
    private TextView txtTotalPedido;
    /**
     * Running invoice total: the sum of unit price times quantity over every entry in items.
     * Additions raise it, and a removal recomputes it from scratch.
     */
    private Double TotalPedido = 0.00;
    /**
     * Lowest total the save button accepts, read from an integer resource in onCreateView.
     */
    private Double MinimoPedido;
    /**
     * Accuracy threshold compared with Location.getAccuracy() in onLocationChanged; once a fix is
     * more precise than this, updates stop.
     */
    private Integer mDistanciaMinima;
    /**
     * Formats amounts with exactly two decimals and at least one integer digit, so 5.1 becomes
     * "5.10" and 0.5 becomes "0.50".
     */
    private DecimalFormat df = new DecimalFormat("####0.00");

    /**
     * Result of the client query; only index 0 is ever read, so exactly one matching client row is
     * expected.
     */
    private JSONArray objDatosCliente;
    private String CLI_CODIGO;
    private boolean GPSOn;
    protected LocationManager locationManager;
    private boolean gps_enabled=false;
    private boolean network_enabled=false;
    /**
     * Last received coordinates; they stay 0.0 until the first fix and are saved as they are when
     * no fix has arrived.
     */
    private Double mLat=0.0,mLon=0.0;

    /**
     * Order envelope; GuardarDatos attaches items under DETALLEPEDIDO just before inserting it.
     */
    JSONObject PEDIDO=new JSONObject();
    /**
     * One object per product on the invoice, keyed by PRO_CODIGO, which actually holds the PRO_ID
     * prefix of the autocomplete text. The add and remove handlers and the save task all share it.
     */
    JSONArray items = new JSONArray();

        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = (ViewGroup)inflater.inflate(R.layout.fragment_ingresar_factura_autoventa,container,false);

            act = getActivity();
            ctx = getContext();
            GPSOn = Utils.isGPSLocEnabled(ctx);
            // With location off, a non-cancelable dialog is shown whose only button finishes the
            // host activity; the rest of this method still runs while it is open.
            if (!GPSOn) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
                dialog.setMessage(getResources().getString(R.string.str_encienga_gps));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface _dialog, int id) {
                        getActivity().finish();
                    }
                });
                dialog.show();
            }
            // getInteger yields an int, which is widened to Double so it compares directly with
            // TotalPedido.
            MinimoPedido = Double.valueOf(getResources().getInteger(R.integer.mMinimoFactura));
            mDistanciaMinima = Integer.valueOf(getResources().getInteger(R.integer.mDistanciaMinima));
            locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Needs locationManager and rootView set above, since requesUpdatesGPS uses both.
            requesUpdatesGPS();

            objDB = new ManejadorDB(rootView.getContext());
            db = objDB.getWritableDatabase();

            Bundle bundle = this.getArguments();
            // Requires fragment arguments, because bundle is dereferenced without a null check.
            // The code is spliced into the SQL below as is.
            CLI_CODIGO = bundle.getString("CLI_CODIGO","");

            // The client's CLI_LISTAPRE picks the price list for both the product list and each
            // item's price lookup. Its other fields are copied into the GESTIONCLIENTE record on
            // save.
            objDatosCliente = objDB.onSelect(db, "SELECT * FROM CLIENTE WHERE CLI_CODIGO="+CLI_CODIGO);
            actv =rootView.findViewById(R.id.myautocomplete);
            tlPedido = rootView.findViewById(R.id.tlPedido);
            btnGuardar = rootView.findViewById(R.id.btnGuardar);
            txtTotalPedido = rootView.findViewById(R.id.txtTotalPedido);

            JSONArray data=null;
            try {
                // Joins each product to its price on the client's list and keeps only products
                // whose code appears in STOCKENTREGA.
                data = objDB.onSelect(db, "SELECT * FROM PRODUCTO INNER JOIN LISTAPRECIO ON PRO_CODIGO=DLP_PRODUCTO WHERE PRO_CODIGO IN(SELECT PRO_CODIGO FROM STOCKENTREGA) AND DLP_LISTAPRE="+ objDatosCliente.getJSONObject(0).getString("CLI_LISTAPRE"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<String> response=new ArrayList<>();

            try {
                // Scans each row's keys and adds one "PRO_ID - PRO_NOMBRE" entry for each row
                // holding PRO_NOMBRE. The " - " separator is what the click and delete handlers
                // later split on.
                for (int ix=0;ix<data.length();ix++){
                    String key = "";
                    Iterator<String> keys = data.getJSONObject(ix).keys();
                    while(keys.hasNext()) {
                        key = keys.next();
                        if (key.equals("PRO_NOMBRE")){
                            response.add(data.getJSONObject(ix).getString("PRO_ID")+" - "+data.getJSONObject(ix).getString(key));
                        }
                    }

                }
                ArrayAdapter adapter = new ArrayAdapter(getContext(),android.R.layout.simple_list_item_1,response);
                actv.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // After a pick the field holds the chosen entry, for example "15 - Soap", so
                    // splitting on " - " gives "15" as the id to match against items.
                    String selected=actv.getText().toString();
                    String[]selectedCod=selected.split(" - ");
                    String PRO_CODIGO=selectedCod[0];
                    boolean bFlag=false;
                    try {
                        // Any exception in this scan is swallowed and leaves bFlag false, so the
                        // product is treated as not yet on the invoice.
                        for (int ix = 0; ix < items.length(); ix++) {
                            if (PRO_CODIGO.equals(items.getJSONObject(ix).getString("PRO_CODIGO")))
                                bFlag=true;
                        }
                    }catch (Exception e){

                    }

                    // Each product may appear once; a repeat pick only shows a toast and clears
                    // the field.
                    if (!bFlag){
                        Toast.makeText(rootView.getContext(),selected,Toast.LENGTH_LONG).show();
                        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                        builder.setTitle(selected);
                        builder.setMessage("Ingrese la cantidad en unidades:");
                        final EditText input = new EditText(rootView.getContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        // Number input for the quantity. An empty or non-numeric entry makes
                        // Integer.valueOf throw, and the outer catch then shows a toast instead of
                        // adding a row.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(input);
                        builder.setIcon(R.drawable.ic_menu_sale);
                        builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    Integer txt = Integer.valueOf(input.getText().toString());
                                    String text = txt.toString();
                                    Toast.makeText(rootView.getContext(), text, Toast.LENGTH_SHORT).show();
                                    // Clears the search text so the next product can be typed
                                    // straight away.
                                    actv.setText("");
                                    TableRow row = new TableRow(rootView.getContext());
                                    TableRow.LayoutParams lp = new TableRow.LayoutParams(
                                            10, ViewGroup.LayoutParams.MATCH_PARENT, -2f);
                                    row.setLayoutParams(lp);
                                    ImageView negative = new ImageView(rootView.getContext());
                                    negative.setImageResource(R.drawable.negative);
                                    // Child 0 of every row is this delete icon. The delete handler
                                    // reads child 1 for the product text, so the child order must
                                    // stay icon, name, quantity, unit price, subtotal.
                                    row.addView(negative);
                                    negative.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            // v is the icon, so its parent is the row and child 1
                                            // is the "PRO_ID - PRO_NOMBRE" text.
                                            TableRow tbrow = (TableRow) v.getParent();
                                            TextView child = (TextView) tbrow.getChildAt(1);
                                            final String datos = child.getText().toString();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

                                            builder.setMessage("¿Desea borrar el item: " + datos + "?")
                                                .setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            View parent = (View) v.getParent();
                                                            ViewGroup viewgroup = (ViewGroup) (parent.getParent());
                                                            // Removes the row from the table, which is the
                                                            // parent of the row.
                                                            viewgroup.removeView(parent);
                                                            viewgroup.invalidate();

                                                            String[]temp=datos.split(" - ");
                                                            String sID=temp[0];
                                                            // The total is rebuilt from the remaining items, not
                                                            // reduced by the removed one, so it always matches
                                                            // items after a deletion.
                                                            TotalPedido = 0.00;
                                                            for (int ix = 0; ix < items.length(); ix++) {
                                                                try {
                                                                    if (sID.equals(items.getJSONObject(ix).getString("PRO_CODIGO"))){
                                                                        // RemoveJSONArray returns a new shorter array, so
                                                                        // the loop continues over the replacement. With
                                                                        // [A,B,C] and B at index 1, items becomes [A,C] and
                                                                        // ix returns to 1 to reach C.
                                                                        items = RemoveJSONArray(items, ix);
                                                                        // the next item has moved into this index
                                                                        ix--;
                                                                    }else {
                                                                        Double PRO_PRECIO = items.getJSONObject(ix).getDouble("PRO_PRECIO");
                                                                        Double PRO_ICE = items.getJSONObject(ix).getDouble("PRO_ICE");
                                                                        Double PRO_IRBP = items.getJSONObject(ix).getDouble("PRO_IRBP");
                                                                        Integer PRO_CANTIDAD = items.getJSONObject(ix).getInt("PRO_CANTIDAD");
                                                                        Integer iIVA = items.getJSONObject(ix).getInt("PRO_IMPUESTO");
                                                                        // Same price rule as the add path: with PRO_PRECIO
                                                                        // 1.00, PRO_ICE 0.50 and PRO_IRBP 0.02, a taxed item
                                                                        // gives 1.50*1.12+0.02 = 1.70 and an untaxed one
                                                                        // gives 1.52.
                                                                        Double precio = (PRO_PRECIO + PRO_ICE) * 1.12 + PRO_IRBP;
                                                                        if (iIVA == 0) {
                                                                            precio = (PRO_PRECIO + PRO_ICE) * 1.00 + PRO_IRBP;
                                                                        }
                                                                        TotalPedido = TotalPedido + (precio * PRO_CANTIDAD);
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            // Only the total label changes; the remaining rows
                                                            // keep their own unit price and subtotal texts.
                                                            txtTotalPedido.setText(df.format(TotalPedido));
                                                        }
                                                    })
                                                    .setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                        }
                                                    });
                                            builder.show();
                                        }
                                    });
                                    TextView tvNombre = new TextView(rootView.getContext());
                                    tvNombre.setText(selected);
                                    tvNombre.setLayoutParams(new TableRow.LayoutParams(
                                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                    row.addView(tvNombre);
                                    TextView tvCantidad = new TextView(rootView.getContext());
                                    tvCantidad.setText(txt.toString());
                                    tvCantidad.setGravity(Gravity.RIGHT);
                                    tvCantidad.setLayoutParams(new TableRow.LayoutParams(
                                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                    row.addView(tvCantidad);
                                    try {
                                        // Re-reads the selected product's price row using the same
                                        // price list and stock filter, narrowed by PRO_ID to the
                                        // id from the autocomplete text; only the first row is
                                        // used.
                                        JSONArray data = objDB.onSelect(db, "SELECT * FROM PRODUCTO INNER JOIN LISTAPRECIO ON PRO_CODIGO=DLP_PRODUCTO WHERE PRO_CODIGO IN(SELECT PRO_CODIGO FROM STOCKENTREGA) AND DLP_LISTAPRE=" + objDatosCliente.getJSONObject(0).getString("CLI_LISTAPRE") +" AND PRO_ID="+PRO_CODIGO);

                                        TextView tvTotal = new TextView(rootView.getContext());
                                        // new BigDecimal(double) keeps the double's exact binary
                                        // value, and setScale rounds it half up to four decimals,
                                        // so 1.234567 becomes 1.2346. The rounded value is stored
                                        // in the item, so a later removal recomputes the total
                                        // from the same figure.
                                        BigDecimal bdPrecio=new BigDecimal(data.getJSONObject(0).getDouble("DLP_PRECIO"));
                                        bdPrecio = bdPrecio.setScale(4, BigDecimal.ROUND_HALF_UP);
                                        Double PRO_PRECIO = bdPrecio.doubleValue();
                                        Double PRO_ICE = data.getJSONObject(0).getDouble("DLP_ICE");
                                        Double PRO_IRBP = data.getJSONObject(0).getDouble("DLP_IRBP");
                                        Integer iIVA = data.getJSONObject(0).getInt("PRO_IMPUESTO");

                                        // A nonzero PRO_IMPUESTO applies the 1.12 factor to price
                                        // plus ICE; zero leaves it at 1.00. IRBP is added after
                                        // either factor.
                                        Double precio = (PRO_PRECIO + PRO_ICE) * 1.12 + PRO_IRBP;
                                        if (iIVA == 0) {
                                            precio = (PRO_PRECIO + PRO_ICE) * 1.00 + PRO_IRBP;
                                        }
                                        // The total is raised before the item is stored. If
                                        // anything below throws, the catch leaves the total raised
                                        // without a matching entry in items.
                                        TotalPedido = TotalPedido + (precio * txt.intValue());
                                        JSONObject objItem=new JSONObject();
                                        // PRO_CODIGO here is the PRO_ID text from the selection.
                                        // The duplicate check and the delete handler both compare
                                        // against this value.
                                        objItem.put("PRO_CODIGO", PRO_CODIGO);
                                        objItem.put("PED_CODIGO", 0);
                                        objItem.put("PRO_PRECIO", PRO_PRECIO);
                                        objItem.put("PRO_ICE", PRO_ICE);
                                        objItem.put("PRO_IRBP", PRO_IRBP);
                                        objItem.put("PRO_CANTIDAD", txt);
                                        objItem.put("PRO_IMPUESTO", iIVA);
                                        items.put(objItem);

                                        // Column 3 shows the unit price with charges applied, and
                                        // column 4 shows that price times the quantity: 1.70 for 3
                                        // units displays "1.70" and "5.10".
                                        tvTotal.setText(df.format(precio));
                                        tvTotal.setGravity(Gravity.RIGHT);
                                        tvTotal.setLayoutParams(new TableRow.LayoutParams(
                                                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        row.addView(tvTotal);

                                        TextView tvSubTotal = new TextView(rootView.getContext());
                                        Double DSubTotal=precio*txt.intValue();
                                        tvSubTotal.setText(df.format(DSubTotal));
                                        tvSubTotal.setGravity(Gravity.RIGHT);
                                        tvSubTotal.setLayoutParams(new TableRow.LayoutParams(
                                                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                        row.addView(tvSubTotal);

                                        txtTotalPedido.setText(df.format(TotalPedido));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The row goes into the table after the price block, whether
                                    // or not that block finished.
                                    tlPedido.addView(row, new TableLayout.LayoutParams(
                                            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                                }catch (Exception e){
                                    Toast.makeText(rootView.getContext(),"Ingrese la cantidad de unidades",Toast.LENGTH_LONG).show();
                                    actv.setText("");
                                }
                            }});
                        builder.setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling discards the quantity and clears the search text, so
                                // nothing is added.
                                dialog.cancel();
                                actv.setText("");
                            }
                        });
                        builder.show();
                    }else{
                        Toast.makeText(rootView.getContext(),"Este articulo ya está ingresado",Toast.LENGTH_LONG).show();
                        actv.setText("");
                    }
                }
            });
            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving is offered only when the total reaches MinimoPedido; an empty invoice
                    // has a total of 0.00.
                    if (TotalPedido>=MinimoPedido) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Una vez grabada la factura no podrá ser modificada")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The task runs only after the confirmation, and it takes
                                        // the current items, TotalPedido-backed rows and last
                                        // coordinates as they stand at that moment.
                                        new GuardarDatos(rootView.getContext()).execute();
                                    }
                                })
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.show();
                    }else{
                        Toast.makeText(rootView.getContext(),"El pedido debe ser mayor a $ 7.00",Toast.LENGTH_LONG).show();
                    }

                }
            });

            return rootView;
    }
    /**
     * Builds a new array holding every element except the one at index, leaving the input
     * untouched. An index outside 0..length-1 yields a full copy. If get throws midway, the
     * partial copy built so far is returned.
     */
    public static JSONArray RemoveJSONArray(final JSONArray array, final int index){
        // returns a copy of the array without the element at index
        final JSONArray res = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                if (i != index) {
                    res.put(array.get(i));
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the stored coordinates, so the order carries the most recent one.
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        // getAccuracy is a radius in meters. With mDistanciaMinima 50, a fix of accuracy 30 stops
        // all updates for this listener, while one of 80 keeps them coming.
        if(location.getAccuracy() < mDistanciaMinima){
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Re-reads the provider flags and registers this fragment with each enabled provider, asking
     * for updates with no minimum time or distance.
     */
    public void requesUpdatesGPS() {
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Updates are skipped only when both fine and coarse permissions are missing; either one
        // is enough to continue.
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // without location permission no updates are requested
            return;
        }
        if (gps_enabled && network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } else if (gps_enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } else if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops location delivery to this fragment once its view is torn down, since
        // onLocationChanged only writes fields and has no view to update.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Background save that writes the order and the client-visit record locally, then tries an
     * upload. It returns true only when the network was available, and onPostExecute picks its
     * message from that.
     */
    private class GuardarDatos extends AsyncTask<Void,Void,Boolean> {
        private Context context;
        private ProgressDialog pd;
        GuardarDatos(Context context){

            this.context=context;
            // The given context must be an Activity, because the ProgressDialog is built from it
            // by cast; rootView.getContext() is what the save button passes.
            pd = new ProgressDialog((Activity) context);
        }
        @Override
        protected void onPreExecute() {

            pd.setTitle("Subiendo pedidos");
            pd.setMessage("Por favor espere ...");
            // The progress dialog cannot be dismissed by the user, which keeps the screen blocked
            // until onPostExecute closes it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (aBoolean) {
                Toast.makeText(context,"Pedido subido exitosamente",Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context,"Pedido guardado en el dispositivo",Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // put replaces any earlier DETALLEPEDIDO, so the order always carries items as
                // they are at save time.
                PEDIDO.put("DETALLEPEDIDO",items);
                // Stores the order with the client code and the current coordinates, which may
                // still be 0.0 if no fix arrived.
                objDB.onInsertPedido(db, CLI_CODIGO, PEDIDO,mLat,mLon,"");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stays "NO" unless the network check below passes, so an offline save reports the
            // order as stored on the device.
            String sResponse="NO";
                // Visit record of type PEDIDO that copies the client's identity and contact fields
                // from the row loaded in onCreateView.
                JSONObject objFields = new JSONObject();
                try {
                    objFields.put("GES_NOMBRE", "PEDIDO");
                    objFields.put("GES_CLICODIGO", objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                    objFields.put("GES_CLIID", objDatosCliente.getJSONObject(0).getString("CLI_ID"));
                    objFields.put("GES_CLINOMBRE", objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));
                    objFields.put("GES_CLIRUC_CEDULA", objDatosCliente.getJSONObject(0).getString("CLI_RUC_CEDULA"));
                    objFields.put("GES_CLIDIRECCION", objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));
                    objFields.put("GES_CLITELEFONO1", objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1"));
                    objFields.put("GES_CLIMAIL", objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));
                    objFields.put("GES_CLINOMBRECOM", objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));
                    Date date = new Date();
                    // Date and time come from one Date instance, formatted separately as
                    // yyyy-MM-dd and HH:mm:ss in the device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDate = sdf.format(date);
                    SimpleDateFormat sdff = new SimpleDateFormat("HH:mm:ss");
                    String currentTime = sdff.format(date);
                    objFields.put("GES_FECHA", currentDate);
                    objFields.put("GES_HORA", currentTime);
                    objFields.put("GES_LATITUD", mLat);
                    objFields.put("GES_LONGITUD", mLon);
                    // Each record is inserted with state "N".
                    objFields.put("GES_ESTADO", "N");
                    objDB.onInsert(db, "GESTIONCLIENTE", objFields);
                      // The upload runs only when the network check passes; otherwise both records
                      // stay in the local tables.
                      if (Utils.isNetworkAvailable(act)) {
                          sResponse="OK";
                        objDB.onUploadData(db);
                        objDB.onUploadDataMovGes(db);
                        sResponse="OK";
                      }
                      // Returns to the previous screen only when there is a back stack entry to
                      // pop.
                      int intCount=getFragmentManager().getBackStackEntryCount();
                      if (intCount>0)
                          getFragmentManager().popBackStack();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Maps the response text to the Boolean that onPostExecute receives.
                if (sResponse.equals("OK")){
                    return true;
                }else{
                    return false;
                }
        }

    }


}
