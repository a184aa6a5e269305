/*
 * Renders order rows for delivery from a JSONArray, one order object per position, showing the
 * order code, concept, policy and total read from the PED, CONCEPTO, POLITICA and TOTAL_PED keys.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ListViewAdapterPedidosEntrega extends BaseAdapter {

    Context context;
    JSONArray usuarios;
    LayoutInflater inflater;

    public ListViewAdapterPedidosEntrega(Context context, JSONArray usuarios) {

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
        view = inflater.inflate(R.layout.list_row_pedido_entregador, viewGroup, false);

        TextView txtPedido = (TextView) view.findViewById(R.id.txtPedido);
        TextView txtConcepto = (TextView) view.findViewById(R.id.txtConcepto);
        TextView txtPolitica = (TextView) view.findViewById(R.id.txtPolitica);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        try {
            // All four keys are read before any text is set, so a missing one leaves the whole row
            // at its layout defaults.
            String txtPed = usuarios.getJSONObject(i).getString("PED");
            String txtConc = usuarios.getJSONObject(i).getString("CONCEPTO");
            String txtPoli = usuarios.getJSONObject(i).getString("POLITICA");
            Double txtTot = usuarios.getJSONObject(i).getDouble("TOTAL_PED");

            txtPedido.setText(txtPed);
            txtConcepto.setText(txtConc);
            txtPolitica.setText(txtPoli);
            // Double.toString gives no fixed decimals: 12.5 shows as "$ 12.5", 12.0 as "$ 12.0",
            // and values of 10,000,000 or more switch to exponent form, such as "$ 1.0E7".
            txtTotal.setText("$ " + txtTot.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }
}
