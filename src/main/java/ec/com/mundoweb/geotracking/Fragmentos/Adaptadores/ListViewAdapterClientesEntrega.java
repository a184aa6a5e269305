/*
 * Renders delivery rows from a JSONArray of client objects, showing code, names, address,
 * reference, concept and a delivery status taken from the ESTADO number. getView reads the object
 * at position i and inflates a new row on each call; no data is shared between rows.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ListViewAdapterClientesEntrega extends BaseAdapter {

    Context context;
    JSONArray usuarios;
    LayoutInflater inflater;

    public ListViewAdapterClientesEntrega(Context context, JSONArray usuarios) {

        this.context = context;
        this.usuarios = usuarios;

    }

    @Override
    public int getCount() {

        // One row per array element; an empty array gives an empty list.
        return usuarios.length();

    }

    @Override
    public Object getItem(int position) {
        // Always null; getView reads usuarios directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        new ManejadorDB(context).getWritableDatabase().close();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with viewGroup as parent but not attached (false), so the list adds the row
        // itself and the row XML's layout params apply.
        view = inflater.inflate(R.layout.list_row_cliente_entregador, viewGroup, false);


        TextView txtCodigoCliente = (TextView) view.findViewById(R.id.txtCodigoCliente);
        TextView txtNombre = (TextView) view.findViewById(R.id.txtNombre);
        TextView txtRazonSocial = (TextView) view.findViewById(R.id.txtRazonSocial);
        TextView txtDireccion = (TextView) view.findViewById(R.id.txtDireccion);
        TextView txtReferencia = (TextView) view.findViewById(R.id.txtReferencia);
        TextView txtDistancia = (TextView) view.findViewById(R.id.txtDistancia);
        TextView txtPolitica = (TextView) view.findViewById(R.id.txtPolitica);
        TextView txtConcepto = (TextView) view.findViewById(R.id.txtConcepto);
        TextView txtEstado = (TextView) view.findViewById(R.id.txtEstado);

        LinearLayout boxContainer = (LinearLayout) view.findViewById(R.id.box_container);

        try {
            // All keys, including TELCLI whose value is not kept, are read before any text or
            // status is set, so any missing key throws JSONException and the row keeps its layout
            // defaults.
            String IDCLI = usuarios.getJSONObject(i).getString("IDCLI");
            String NOMCOMCLI = usuarios.getJSONObject(i).getString("CLI_NOMBRECOM");
            String DIRCLI = usuarios.getJSONObject(i).getString("DIRCLI");
            String NOMCLI = usuarios.getJSONObject(i).getString("NOMCLI");
            usuarios.getJSONObject(i).getString("TELCLI");
            // getInt also accepts a numeric string such as "0", which it coerces to the int.
            Integer ESTADO = usuarios.getJSONObject(i).getInt("ESTADO");
            String CONCEPTO = usuarios.getJSONObject(i).getString("CONCEPTO");
            String REFCLI = usuarios.getJSONObject(i).getString("CLI_REF_DIRECCION");

            // Only 0 counts as delivered: ESTADO 0 shows ENTREGADO in green, while 1, 2 or any
            // other value shows PENDIENTE DE ENTREGA in orange.
            if (ESTADO == 0) {
                txtEstado.setText("ENTREGADO");
                txtEstado.setTextColor(context.getResources().getColor(R.color.colorVerde));
            } else {
                txtEstado.setText("PENDIENTE DE ENTREGA");
                txtEstado.setTextColor(context.getResources().getColor(R.color.colorNaranja));
            }

            txtCodigoCliente.setText(IDCLI);
            txtNombre.setText(NOMCOMCLI);
            txtDireccion.setText(DIRCLI);
            txtRazonSocial.setText(NOMCLI);
            txtConcepto.setText(CONCEPTO);
            txtReferencia.setText(REFCLI);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }
}
