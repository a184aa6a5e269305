/*
 * Builds the rows of a client route list for deliveries from a JSONArray of client objects. For
 * each position getView inflates a row and reads the client's identification, names, address,
 * reference, phone, user field, balance and two status flags, then fills the labels. The two flags
 * decide whether the balance with its icon and the delivery icon are shown. The array passed to
 * the constructor is the only data the rows depend on.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapterRutaClientesEntrega extends BaseAdapter {

    /**
     * Variables globales
     */

    Context context;
    /**
     * Clients of the route, one JSONObject per row; each object needs every key read in getView,
     * with SALDO as a number.
     */
    JSONArray usuarios;
    LayoutInflater inflater;


    public ListViewAdapterRutaClientesEntrega(Context context, JSONArray usuarios){

        this.context = context;
        this.usuarios = usuarios;
    }

    @Override
    public int getCount() {

        int count = usuarios.length();
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        // Opens the writable database and closes it again each time a row is drawn; nothing is
        // read from it here.
        ManejadorDB manejadorDB = new ManejadorDB(context);
        manejadorDB.getWritableDatabase();
        manejadorDB.close();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Pasar las etiquetas xml creadas al view
        View itemView = inflater.inflate(R.layout.list_row_ruta_cliente_entregador, parent, false);

        // Instanciando las variables locales
        // cliente
        TextView identificacion;
        ImageView cartera;
        ImageView entrega;
        TextView valor;
        TextView razon;
        TextView comercial;
        TextView referencia;
        TextView direccion;
        TextView telefono;
        TextView concepto;

        // Cargando las vistas
        identificacion = (TextView) itemView.findViewById(R.id.txtIdentificacion);
        cartera = (ImageView) itemView.findViewById(R.id.imgCartera);
        entrega = (ImageView) itemView.findViewById(R.id.imgEntrega);
        valor = (TextView) itemView.findViewById(R.id.txtValorCartera);
        razon = (TextView) itemView.findViewById(R.id.txtRazonSocial);
        comercial = (TextView) itemView.findViewById(R.id.txtNombreComercial);
        referencia = (TextView) itemView.findViewById(R.id.txtReferencia);
        direccion = (TextView) itemView.findViewById(R.id.txtDireccion);
        telefono = (TextView) itemView.findViewById(R.id.txtTelefono);
        concepto = (TextView) itemView.findViewById(R.id.txtConcepto);



        JSONObject jobject;

        try {
            ///Obtener los valores y pasarlos a las etiquetas lblCliente
            jobject = usuarios.getJSONObject(position);

            // Every value is read before any view is touched, so one missing key raises
            // JSONException and leaves the whole row at its layout defaults.
            String identificacion_str = jobject.getString("CLI_RUC_CEDULA");
            String cartera_str = jobject.getString("COBROS");
            String entrega_str = jobject.getString("PEDIDOS");
            String razon_str = jobject.getString("CLI_NOMBRE");
            String comercial_str = jobject.getString("CLI_NOMBRECOM");
            String referencia_str = jobject.getString("CLI_REF_DIRECCION");
            String direccion_str = jobject.getString("CLI_DIRECCION");
            String telefono_str = jobject.getString("TELCLI");
            // SALDO is read even for clients whose balance stays hidden, so a non-numeric value
            // breaks the row whatever COBROS holds.
            Double saldo_dbl = jobject.getDouble("SALDO");
            String tipocliente_str = jobject.getString("USUARIO");


            identificacion.setText(identificacion_str);
            razon.setText(razon_str);
            comercial.setText(comercial_str);
            referencia.setText(referencia_str);
            direccion.setText(direccion_str);
            telefono.setText(telefono_str);
            // The USUARIO value is what fills the concept label.
            concepto.setText(tipocliente_str);

            // Only an exact "P" in COBROS shows the balance and the wallet icon, and any other
            // value, lowercase "p" included, hides both. The balance goes through Double.toString,
            // so 12.5 shows as "$ 12.5" rather than with two decimals.
            if (cartera_str.equals("P")){
                valor.setText("$ " + saldo_dbl.toString());
                cartera.setVisibility(android.view.View.VISIBLE);
            }else {
                // INVISIBLE keeps the space of the hidden views, so rows keep the same layout
                // whether or not a balance is pending.
                valor.setVisibility(View.INVISIBLE);
                cartera.setVisibility(View.INVISIBLE);
            }

            // PEDIDOS works the same way: an exact "P" shows the delivery icon, and anything else
            // hides it while keeping its place.
            if (entrega_str.equals("P")){
                entrega.setVisibility(android.view.View.VISIBLE);
            }else {
                entrega.setVisibility(View.INVISIBLE);
            }


        } catch (JSONException e) {
            // On failure the row is still returned, so the list always gets a view for each of the
            // getCount positions.
            e.printStackTrace();
        }

        return itemView;
    }

}
