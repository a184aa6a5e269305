/*
 * Runs a screen where a user builds an order for one client, whose code arrives as the CLI_CODIGO
 * argument, and then saves it. The product picker offers only the products on that client's price
 * list. Each chosen product becomes a table row and a JSON entry in items, and TotalPedido holds
 * the running total. Deleting a row removes the matching entries and rebuilds the total from the
 * ones left. Saving needs the total to reach the minimum; GuardarDatos then stores the order, a
 * signature image and a client-visit record, and uploads them when a network is available. The
 * location callbacks keep mLat/mLon current so the saved records carry the latest fix.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Pedidos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import ec.com.mundoweb.geotracking.Clases.CaptureBitmapView;
import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngresarPedido extends Fragment implements LocationListener {

    /**
     * Gets its DETALLEPEDIDO key, the items array, only when GuardarDatos runs, and is then passed
     * whole to onInsertPedido.
     */
    JSONObject PEDIDO = new JSONObject();
    /**
     * One entry per product row in tlPedido, keyed by PRO_CODIGO, which holds the PRO_ID text from
     * the picker label. Duplicates are blocked on add, and all matching entries are dropped on
     * delete.
     */
    JSONArray items = new JSONArray();
    /**
     * TotalPedido is increased on each add and rebuilt from scratch on each delete; MinimoPedido
     * is the threshold the save button checks against.
     */
    private Double TotalPedido = 0.0,MinimoPedido;
    private JSONArray objDatosCliente;
    private Context ctx;
    private ViewGroup rootView;
    private AutoCompleteTextView actv;
    private Button btnGuardar;
    /**
     * A random UUID name, fixed once per view creation, used both as the file name of the saved
     * signature and as the reference passed to onInsertPedido, so the two match.
     */
    private String nombreArchivo;
    private TableLayout tlPedido;
    private Activity act;
    private TextView txtTotalPedido;
    /**
     * Formats to exactly two decimals, e.g. 3.756 becomes "3.76" and 5 becomes "5.00".
     */
    private DecimalFormat df = new DecimalFormat ( "####0.00" );
    private SQLiteDatabase db;
    private String CLI_CODIGO ;
    private ManejadorDB objDB;
    private boolean GPSOn, gps_enabled = false,network_enabled = false;
    private Integer mDistanciaMinima;
    private CaptureBitmapView mSig;
    private byte[] byteArray;
    /**
     * Stay 0.0 until the first location fix arrives, so an order saved before any fix is stored
     * with those coordinates.
     */
    private Double mLat=0.0,mLon=0.0;
    protected LocationManager locationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ingresar_pedido, container, false);
        // definimos donde se cargan los datos del formulario
        act = getActivity();
        // Generated here, so a new view after returning to this screen gets a new signature file
        // name.
        this.nombreArchivo = UUID.randomUUID().toString() + ".jpg";
        ctx = this.getContext();
        GPSOn = Utils.isGPSLocEnabled(ctx);
        // The dialog can't be dismissed without pressing accept, which closes the whole activity;
        // setup below still runs while the dialog is shown.
        if(!GPSOn){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
            builder.setMessage(getResources().getString(R.string.str_encienga_gps));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().finish();
                }
            });
            builder.show();
        }
        // definimos contexto de la base de datos
        objDB = new ManejadorDB(rootView.getContext());
        db = objDB.getWritableDatabase();
        JSONArray objDatosDetalle=objDB.onSelect( db,"SELECT * FROM USUARIO" );
        try {
            // Reads the minimum from the first USUARIO row; if there is no row or no USR_MINIMO
            // field, the JSONException falls back to 7.0.
            MinimoPedido = objDatosDetalle.getJSONObject(0).getDouble("USR_MINIMO");

        } catch (JSONException e) {
            MinimoPedido = 7.0;
         }
        // A stored minimum of zero is treated like a missing one, so the threshold is 7.0 in both
        // cases.
        if (MinimoPedido == 0) MinimoPedido = 7.0 ;

        // Accuracy threshold, in the same meters as Location.getAccuracy, at which
        // onLocationChanged stops listening.
        mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);

        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Must run after rootView is inflated, because the permission check inside uses rootView's
        // context.
        requesUpdatesGPS();
        // Recibimos los parametros
        CLI_CODIGO =  getArguments().getString("CLI_CODIGO","");
        // Obtenemos los datos del cliente
        objDatosCliente=objDB.onSelect( db,"SELECT * FROM CLIENTE WHERE CLI_CODIGO="+CLI_CODIGO );

        // Indicamos los objetos a cargar
        actv = (AutoCompleteTextView) rootView.findViewById(R.id.myautocomplete);
        tlPedido = (TableLayout)rootView.findViewById(R.id.tlPedido);
        btnGuardar = (Button)rootView.findViewById(R.id.btnGuardar);
        txtTotalPedido = (TextView)rootView.findViewById(R.id.txtTotalPedido) ;
        // The signature view is added into this layout; its bitmap is what GuardarDatos writes to
        // storage.
        LinearLayout mContent = (LinearLayout) rootView.findViewById(R.id.signLayout);
        mSig = new CaptureBitmapView(ctx,null);
        mSig.setBackgroundColor(getResources().getColor(R.color.common_google_signin_btn_text_light_disabled));
        mContent.addView(mSig, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Obtenemos la lista de productos
        // empty, not null, when the client has no price list: the screen then offers no products
        JSONArray objDatos=new JSONArray();
        try {
            // Uses CLI_LISTAPRE from the first client row; if the client lookup has no row, the
            // exception leaves objDatos empty and the picker stays empty.
            objDatos=objDB.onSelect( db,"SELECT * FROM PRODUCTO INNER JOIN LISTAPRECIO ON PRO_CODIGO=DLP_PRODUCTO WHERE DLP_LISTAPRE="+objDatosCliente.getJSONObject(0).getString("CLI_LISTAPRE") );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Cargamos la lista de productos
        ArrayList<String> lst = new ArrayList<String> ();
        try {
            // Builds one "PRO_ID - PRO_NOMBRE" label per product row that has a PRO_NOMBRE key;
            // the item click later splits on " - " to get the PRO_ID back.
            for (int i=0;i< objDatos.length();i++) {
                Iterator<String> temp = objDatos.getJSONObject(i).keys();
                while (temp.hasNext()) {
                    String key = temp.next();
                    if (key.equals("PRO_NOMBRE")) {
                        lst.add(objDatos.getJSONObject(i).getString("PRO_ID") + " - " + objDatos.getJSONObject(i).getString(key));
                    }
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,lst );
            actv.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a selection the text box holds the chosen label, so the product code is
                // read back from it rather than from the adapter position.
                final String prod = actv.getText().toString();
                final String[] partes = prod.split(" - ");
                String cod = partes[0];
                boolean flag = false;
                try {
                    // Any product code already in items sets flag, so the same product can't
                    // appear in two rows; errors during the scan are ignored and treated as not
                    // found.
                    for (int i=0;i< IngresarPedido.this.items.length();i++) {
                        if (cod.equals(IngresarPedido.this.items.getJSONObject(i).getString("PRO_CODIGO"))) {
                            flag=true;
                        }
                    }
                } catch (Exception e) {
                 }
                if(flag==false) {
                    Toast.makeText(rootView.getContext(), prod, Toast.LENGTH_LONG).show();
                    AlertDialog.Builder alert = new AlertDialog.Builder(rootView.getContext());
                    alert.setTitle(prod);
                    alert.setMessage("Ingrese la cantidad en unidades:");
                    // Set an EditText view to get user input
                    final EditText input = new EditText(rootView.getContext());
                    input.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    // Only digits can be typed, so the quantity can't be negative or fractional,
                    // but it can still be empty.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alert.setView(input);
                    alert.setIcon(R.drawable.ic_menu_sale);
                    alert.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // An empty quantity makes Integer.valueOf throw, which is caught
                                // by the outer handler below, which shows the "enter quantity"
                                // toast and adds no row.
                                Integer cant = Integer.valueOf(input.getText().toString());
                                Toast.makeText(rootView.getContext(), cant.toString(), Toast.LENGTH_SHORT).show();
                                actv.setText("");
                                TableRow row = new TableRow(rootView.getContext());
                                row.setLayoutParams(new TableRow.LayoutParams(10, TableLayout.LayoutParams.MATCH_PARENT, -2));
                                ImageView btnBorrar = new ImageView(rootView.getContext());
                                btnBorrar.setImageResource(R.drawable.negative);
                                // Children are added in a fixed order: delete icon, name,
                                // quantity, unit price, subtotal. The delete handler relies on
                                // index 1 being the name.
                                row.addView(btnBorrar);
                                btnBorrar.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(final View view) {
                                        // The clicked icon's parent is its row, and the row's
                                        // second child holds the "PRO_ID - name" label used to
                                        // find the items to remove.
                                        TableRow row = (TableRow) view.getParent();
                                        TextView mTxt = (TextView) row.getChildAt(1);
                                        final String datos = mTxt.getText().toString();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
                                        builder.setMessage("¿Desea borrar el item: " + datos + "?")
                                                .setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        View mView = (View) view.getParent();
                                                        ViewGroup vg = (ViewGroup) (mView.getParent());
                                                        // Removes the row from the table first; the total is
                                                        // then rebuilt from items rather than by
                                                        // subtracting, so it stays consistent with what
                                                        // remains.
                                                        vg.removeView(mView);
                                                        vg.invalidate();
                                                        String[] cod = datos.split(" - ");
                                                        String cod2 = cod[0];
                                                        // Reset so the loop below can sum only the items
                                                        // that don't match the deleted code.
                                                        TotalPedido = 0.0;
                                                        for (int i = 0; i < items.length(); i++) {
                                                            try {
                                                                if (cod2.equals(items.getJSONObject(i).getString("PRO_CODIGO"))) {
                                                                    // RemoveJSONArray returns a new array without index
                                                                    // i, so items is replaced, and stepping i back keeps
                                                                    // the shifted next entry from being skipped.
                                                                    items = IngresarPedido.RemoveJSONArray(items, i);
                                                                    // el siguiente item ocupa ahora esta posicion
                                                                    i--;
                                                                }
                                                                else {
                                                                    Double mCosto = items.getJSONObject(i).getDouble("PRO_PRECIO");
                                                                    Double mICE = items.getJSONObject(i).getDouble("PRO_ICE");
                                                                    Double mIRBP = items.getJSONObject(i).getDouble("PRO_IRBP");
                                                                    Integer mCant = items.getJSONObject(i).getInt("PRO_CANTIDAD");
                                                                    Integer mIVA  = items.getJSONObject(i).getInt("PRO_IMPUESTO");
                                                                    // Same price formula as on add, but from the stored
                                                                    // 4-decimal price: with price 1.00, ICE 0.10 and
                                                                    // IRBP 0.02, (1.10 × 1.12) + 0.02 gives 1.252 per
                                                                    // unit, and with PRO_IMPUESTO 0 it gives 1.12.
                                                                    Double mPrecio = (mCosto + mICE) * 1.12 + mIRBP;
                                                                    if (mIVA==0) mPrecio = (mCosto + mICE) * 1 + mIRBP;
                                                                    TotalPedido = TotalPedido + (mPrecio * mCant);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // Shows the rebuilt total; deleting the only row
                                                        // shows "0.00".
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
                                TextView mTxtNombre = new TextView(rootView.getContext());
                                mTxtNombre.setText(prod);
                                mTxtNombre.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                                row.addView(mTxtNombre);
                                TextView mTxtCant = new TextView(rootView.getContext());
                                mTxtCant.setText(cant.toString());
                                // The numeric columns are right-aligned.
                                mTxtCant.setGravity(Gravity.RIGHT);
                                mTxtCant.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                                row.addView(mTxtCant);
                                try {
                                    // Looks up the chosen product again on the client's price list
                                    // by PRO_ID to get its price, ICE, IRBP and tax flag.
                                    JSONArray objDatos=objDB.onSelect( db,"SELECT * FROM PRODUCTO INNER JOIN LISTAPRECIO ON PRO_CODIGO=DLP_PRODUCTO WHERE DLP_LISTAPRE="+objDatosCliente.getJSONObject(0).getString("CLI_LISTAPRE")+" AND PRO_ID="+cod );
                                    TextView mTxtPrecio = new TextView(rootView.getContext());
                                    // Rounds the list price to 4 decimals half-up before any use,
                                    // e.g. 1.23456 becomes 1.2346; the rounded value is also what
                                    // items stores, so the rebuild on delete uses the same number.
                                    Double mPrecio = new BigDecimal(objDatos.getJSONObject(0).getDouble("DLP_PRECIO")).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    Double mICE = objDatos.getJSONObject(0).getDouble("DLP_ICE");
                                    Double mIRBP = objDatos.getJSONObject(0).getDouble("DLP_IRBP");
                                    Integer mIVA   = objDatos.getJSONObject(0).getInt("PRO_IMPUESTO");
                                    // Unit cost is (price + ICE) × 1.12 + IRBP, or (price + ICE) +
                                    // IRBP when PRO_IMPUESTO is 0. Example: price 1.00, ICE 0.10,
                                    // IRBP 0.02 and quantity 3 give 1.252 per unit, and the total
                                    // grows by 3.756.
                                    Double mCosto = (mPrecio + mICE) * 1.12 + mIRBP ;
                                    if (mIVA==0) mCosto = (mPrecio + mICE) * 1 + mIRBP ;
                                    TotalPedido = TotalPedido + (mCosto * cant);
                                    // Stores the parts rather than the computed cost, so the
                                    // delete path can recompute each line; PED_CODIGO is set to 0
                                    // here.
                                    items.put(new JSONObject().put("PRO_CODIGO", cod).put("PED_CODIGO", 0).put("PRO_PRECIO", mPrecio).put("PRO_ICE", mICE).put("PRO_IRBP", mIRBP).put("PRO_CANTIDAD", cant).put("PRO_IMPUESTO", mIVA));
                                    mTxtPrecio.setText(df.format(mCosto));
                                    mTxtPrecio.setGravity(Gravity.RIGHT);
                                    mTxtPrecio.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                                    row.addView(mTxtPrecio);
                                    TextView mTxtSubTTL = new TextView(rootView.getContext());
                                    // The line subtotal is the quantity times the unit cost
                                    // including tax, e.g. 3 × 1.252 = 3.756, shown as "3.76".
                                    Double mSUBTOTAL = cant * mCosto;
                                    mTxtSubTTL.setText(df.format(mSUBTOTAL));
                                    mTxtSubTTL.setGravity(Gravity.RIGHT);
                                    mTxtSubTTL.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                                    row.addView(mTxtSubTTL);
                                    txtTotalPedido.setText(df.format(TotalPedido));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    tlPedido.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT));
                                } catch (Exception e){
                                    Toast.makeText(rootView.getContext(), "Ingrese la cantidad de unidades", Toast.LENGTH_LONG).show();
                                    actv.setText("");
                                }
                            } catch (Exception e){
                                Toast.makeText(rootView.getContext(), "Ingrese la cantidad de unidades", Toast.LENGTH_LONG).show();
                                actv.setText("");
                            }

                        }
                    });

                    alert.setNegativeButton(getResources().getString(R.string.str_cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            actv.setText("");
                        }
                    });

                    alert.show();
                }
                else {
                    Toast.makeText(rootView.getContext(), "Este articulo ya está ingresado", Toast.LENGTH_LONG).show();
                    actv.setText("");
                }
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison includes equality, so with a minimum of 7.0 a total of exactly
                // 7.00 can be saved and 6.99 can't.
                if (TotalPedido >= MinimoPedido) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Confirms first because the saved order can't be edited from this screen
                    // afterwards.
                    builder.setMessage("Una vez grabado el pedido no podrá ser modificado")
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saving only starts from the confirmation's accept button.
                                    new GuardarDatos( rootView.getContext()).execute();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    builder.show();


                } else {
                    Toast.makeText(rootView.getContext(), "El pedido debe ser mayor a $ "+String.valueOf(MinimoPedido), Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }
    /**
     * Copies every element except index pos into a new array; the input array is left as it is. A
     * pos outside 0..length-1 yields a full copy, and an error mid-copy returns the elements
     * copied so far.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray,int pos) {
        JSONArray tempArray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if(i!=pos) {
                    tempArray.put(jarray.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempArray;
    }

    /**
     * Saves the order off the UI thread behind a non-cancelable progress dialog. It returns true
     * only when the network check passed and the upload calls were reached. Otherwise the data
     * remains only in the local database.
     */
    private class GuardarDatos extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pd;
        private Context context = null;

        GuardarDatos(Context cxt) {
            context = cxt;
            // The constructor casts the context to Activity for the ProgressDialog, so the caller
            // must pass a context that is an Activity.
            pd = new ProgressDialog((Activity) context);
        }

        @Override
        protected void onPreExecute() {

            pd.setTitle("Subiendo pedidos");
            pd.setMessage("Por favor espere ...");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected void onPostExecute(Boolean registrado) {

            if (pd.isShowing()) {
                pd.dismiss();
            }

            if (registrado) {
                Toast.makeText(context, "Pedido subido exitosamente", Toast.LENGTH_LONG).show();
            }
            else {
                // A false result still means the order was written locally, so the message reports
                // a local save rather than a failure.
                Toast.makeText(context,"Pedido guardado en el dispositivo",Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected Boolean doInBackground(Void... args) {
            Boolean registrado = false;
            try {
                // Attaches the current items as the order detail just before insertion; rows
                // deleted earlier are already gone from items.
                PEDIDO.put("DETALLEPEDIDO", items);
                // Inserts the order with the latest coordinates and the signature file name before
                // the image is written, so a failure while writing the file doesn't undo the
                // order.
                objDB.onInsertPedido(db,CLI_CODIGO,PEDIDO,mLat,mLon,nombreArchivo);
                try {
                    // Signatures go into a firmas directory on external storage, created on first
                    // use.
                    String nomDir = Environment.getExternalStorageDirectory().toString() + "/firmas/";
                    File g = new File(nomDir);
                    if (!g.exists()) {
                        g.mkdir();
                    }
                    Bitmap bm = mSig.getBitmap();
                    File file = new File(nomDir + "/" + nombreArchivo);
                    file.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 0 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte[] bitmapdata = bos.toByteArray();

                    //write the bytes in file
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                    byteArray = bitmapdata;



                    Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                } catch (Exception e) {
                    // Any failure while writing the file is only printed; the order is already
                    // stored and the visit record below is still written.
                    System.out.print(e.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String mEstado = "NO";
            // A client-visit record of type PEDIDO, copied from the first client row and stamped
            // with the current date, time and coordinates.
            JSONObject nuevoRegistro = new JSONObject();
            try {
                nuevoRegistro.put("GES_NOMBRE", "PEDIDO");
                nuevoRegistro.put("GES_CLICODIGO",objDatosCliente.getJSONObject(0).getString("CLI_CODIGO"));
                nuevoRegistro.put("GES_CLIID",objDatosCliente.getJSONObject(0).getString("CLI_ID"));
                nuevoRegistro.put("GES_CLINOMBRE",objDatosCliente.getJSONObject(0).getString("CLI_NOMBRE"));
                nuevoRegistro.put("GES_CLIRUC_CEDULA",objDatosCliente.getJSONObject(0).getString("CLI_RUC_CEDULA"));
                nuevoRegistro.put("GES_CLIDIRECCION",objDatosCliente.getJSONObject(0).getString("CLI_DIRECCION"));
                nuevoRegistro.put("GES_CLITELEFONO1",objDatosCliente.getJSONObject(0).getString("CLI_TELEFONO1"));
                nuevoRegistro.put("GES_CLIMAIL",objDatosCliente.getJSONObject(0).getString("CLI_MAIL"));
                nuevoRegistro.put("GES_CLINOMBRECOM",objDatosCliente.getJSONObject(0).getString("CLI_NOMBRECOM"));
                Date fechaActual_ = new Date();
                SimpleDateFormat simpleDateformatFecha = new SimpleDateFormat("yyyy-MM-dd");
                String FECHA = simpleDateformatFecha.format(fechaActual_);
                SimpleDateFormat simpleDateformatHora = new SimpleDateFormat("HH:mm:ss");
                String HORA = simpleDateformatHora.format(fechaActual_);
                nuevoRegistro.put("GES_FECHA", FECHA);
                nuevoRegistro.put("GES_HORA", HORA);
                nuevoRegistro.put("GES_LATITUD", mLat);
                nuevoRegistro.put("GES_LONGITUD",mLon);
                // "N" is the initial state of the visit record, set on every insert from this
                // screen.
                nuevoRegistro.put("GES_ESTADO", "N");
                objDB.onInsert(db, "GESTIONCLIENTE", nuevoRegistro);
                // Uploads only when a network is available; mEstado stays "NO" otherwise, which
                // makes the task return false.
                if (Utils.isNetworkAvailable(act)) {
                    mEstado = "OK";
                    objDB.onUploadData(db);
                    objDB.onUploadDataMovGes(db);
                    mEstado = "OK";
                }
                // Leaves the order screen by popping the back stack, but only when there is an
                // entry to pop.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mEstado.equals("OK")) {

                registrado = true;

            } else {
                registrado = false;
            }

            return registrado;

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        // Keeps updating the coordinates until a fix is more accurate than mDistanciaMinima. For
        // example, with a threshold of 20, a 35 m fix keeps listening and a 15 m fix stops; the
        // last fix stays in mLat/mLon.
        if (location.getAccuracy() < mDistanciaMinima) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters when the view is destroyed, so the listener does not keep receiving fixes
        // after the screen is gone.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Re-reads which providers are enabled, then returns without registering when neither the fine
     * nor the coarse location permission is granted.
     */
    public void requesUpdatesGPS(){
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (gps_enabled || network_enabled) {
            if (gps_enabled) {
                // A minimum time and distance of 0 asks for every update; GPS and network both
                // feed onLocationChanged, so the latest fix from either provider overwrites
                // mLat/mLon.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
    }
}
