/*
 * Renders one list row per client object in a JSONArray, filling the row's texts from fixed JSON
 * keys and colouring it by whether the local database already holds an order or a visit for that
 * client's code. getCount follows the array's length, and getView reads the object at position i
 * on each call. For each row it opens a database helper to run two count queries, then closes it.
 * Rows are inflated anew on every call, so rows share nothing beyond the stored context and array.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Adaptadores;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapterClientes extends BaseAdapter {

    Context context;
    /**
     * Source of all rows; each element must be a JSONObject holding the CLI_* keys, POL_NOMBRE and
     * CLI_SALDO that getView reads.
     */
    JSONArray usuarios;
    LayoutInflater inflater;

    public ListViewAdapterClientes(Context context, JSONArray usuarios) {

        this.context = context;
        this.usuarios = usuarios;

    }

    @Override
    public int getCount() {

        // The row count equals the array length, so every position the list asks for is a valid
        // index into usuarios while the array is unchanged; an empty array gives an empty list.
        return usuarios.length();

    }

    @Override
    public Object getItem(int position) {
        // Always null; getView reads row data straight from usuarios by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a fresh row for position i, replacing the view passed in with a new inflation. Fields
     * are filled in one try block and the status badge in a second, so a JSON failure in the first
     * still lets the status be computed.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ManejadorDB ObjDB = new ManejadorDB(context);
        SQLiteDatabase db = ObjDB.getWritableDatabase();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with viewGroup as parent but not attached (false), so the list adds the row
        // itself and the row XML's layout params apply.
        view = inflater.inflate(R.layout.list_row_cliente, viewGroup, false);


        TextView txtSaldo = (TextView) view.findViewById(R.id.txtSaldo);

        TextView txtCodigoCliente = (TextView) view.findViewById(R.id.txtCodigoCliente);
        TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
        TextView txtRazonSocial = (TextView) view.findViewById(R.id.txtRazonSocial);
        TextView txtDireccion = (TextView) view.findViewById(R.id.txtDireccion);
        TextView txtTelefono = (TextView) view.findViewById(R.id.txtTelefono);
        TextView txtDistancia = (TextView) view.findViewById(R.id.txtDistancia);
        TextView txtPolitica = (TextView) view.findViewById(R.id.txtPolitica);
        TextView txtCanal = (TextView) view.findViewById(R.id.txtCanal);
        TextView txtEstado = (TextView) view.findViewById(R.id.txtEstado);

        LinearLayout boxContainer = (LinearLayout) view.findViewById(R.id.box_container);


        LinearLayout llySaldo = (LinearLayout) view.findViewById(R.id.llySaldo);


        try {

            // Every key is read before any text is set, so one missing key (getString throws
            // JSONException) leaves all texts of the row at their layout defaults and the balance
            // box untouched.
            String IDCLI = usuarios.getJSONObject(i).getString("CLI_CODIGO");
            JSONObject cliente = usuarios.getJSONObject(i);
            String NOMCOMCLI = cliente.getString("CLI_NOMBRECOM");
            String DIRCLI = usuarios.getJSONObject(i).getString("CLI_DIRECCION");
            String NOMCLI = usuarios.getJSONObject(i).getString("CLI_NOMBRE");
            String TELCLI = usuarios.getJSONObject(i).getString("CLI_TELEFONO1");
            String MAILCLI = usuarios.getJSONObject(i).getString("CLI_MAIL");
            String POLITICA = usuarios.getJSONObject(i).getString("POL_NOMBRE");
            String CANALCLI = usuarios.getJSONObject(i).getString("CLI_CANAL");

            Double SALDO = usuarios.getJSONObject(i).getDouble("CLI_SALDO");

            // Only a positive balance is shown; zero or a negative value hides the whole balance
            // box with GONE, so it takes no space in the row.
            if (SALDO > 0) {
                llySaldo.setVisibility(View.VISIBLE);

                // The pattern gives at least one integer digit, no grouping and two decimals:
                // 1234.5 prints as "$ 1234.50" and 0.5 as "$ 0.50".
                DecimalFormat formateador = new DecimalFormat("$ ####0.00");
                
                txtSaldo.setText(formateador.format(SALDO));
            } else {
                llySaldo.setVisibility(View.GONE);

            }

            txtCodigoCliente.setText(IDCLI);
            txtNombre.setText("Nom. Comercial: " + NOMCOMCLI);
            txtDireccion.setText(DIRCLI);
            txtRazonSocial.setText(NOMCLI);
            txtTelefono.setText("Telf: " + TELCLI + " - Mail:" + MAILCLI);
            txtPolitica.setText(POLITICA);
            txtCanal.setText(CANALCLI);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            //Consultar si es que el cliente ya esta con un pedido guardado
            //1 o mas si ya hay un pedido
            String codigoCliente = usuarios.getJSONObject(i).getString("CLI_CODIGO");
            // queryNumEntries counts the CABECERAPEDIDO rows whose CLI_CODIGO matches, with the
            // code bound as a parameter rather than pasted into the SQL; 0 means no saved order.
            Integer pedidoCliente = (int) DatabaseUtils.queryNumEntries(db, "CABECERAPEDIDO", "CLI_CODIGO=?", new String[]{codigoCliente});
            //1 o mas si ya fue visitado
            Integer visitaCliente = (int) DatabaseUtils.queryNumEntries(db, "GESTIONCLIENTE", "GES_CLICODIGO=?", new String[]{codigoCliente});
            // Closed once both counts are done; from here on the row uses only the two integers.
            ObjDB.close();

            // An order outranks a visit: a client with both shows PEDIDO on the dark grey box, and
            // only a client with neither stays PENDIENTE on white.
            if (pedidoCliente >= 1) {
                txtEstado.setText("PEDIDO");
                txtEstado.setTextColor(Color.rgb(0, 112, 240));

                boxContainer.setBackgroundColor(Color.rgb(88, 88, 88));
            } else if (visitaCliente >= 1) {
                boxContainer.setBackgroundColor(Color.rgb(164, 164, 164));
                txtEstado.setText("VISITADO");
                txtEstado.setTextColor(Color.rgb(146, 219, 90));
            } else {
                boxContainer.setBackgroundColor(Color.rgb(255, 255, 255));
                txtEstado.setTextColor(Color.rgb(214, 0, 36));
                txtEstado.setText("PENDIENTE");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }
}
