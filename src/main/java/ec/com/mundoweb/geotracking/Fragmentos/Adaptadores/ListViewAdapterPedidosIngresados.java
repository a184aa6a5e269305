/*
 * Renders already entered orders as rows of the layout the delivery order list also uses, one JSON
 * order object per position. getView puts PED_CODIGO in the order text, the client name in the
 * concept text, the commercial name in the policy text and PED_VALOR in the total.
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

public class ListViewAdapterPedidosIngresados extends BaseAdapter {

    Context context;
    JSONArray usuarios;
    LayoutInflater inflater;

    public ListViewAdapterPedidosIngresados(Context context, JSONArray usuarios) {

        this.context = context;
        this.usuarios = usuarios;

    }

    @Override
    public int getCount() {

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
        // Shares list_row_pedido_entregador, so the views keep their delivery-list ids even though
        // they hold client data here.
        view = inflater.inflate(R.layout.list_row_pedido_entregador, viewGroup, false);

        TextView txtPedido = (TextView) view.findViewById(R.id.txtPedido);
        TextView txtConcepto = (TextView) view.findViewById(R.id.txtConcepto);
        TextView txtPolitica = (TextView) view.findViewById(R.id.txtPolitica);
        TextView txtTotal = (TextView) view.findViewById(R.id.txtTotal);

        try {
            // Every key is read first; a missing one throws and leaves all four texts unset.
            String txtPed = usuarios.getJSONObject(i).getString("PED_CODIGO");
            String txtConc = usuarios.getJSONObject(i).getString("CLI_NOMBRE");
            String txtPoli = usuarios.getJSONObject(i).getString("CLI_NOMBRECOM");
            Double txtTot = usuarios.getJSONObject(i).getDouble("PED_VALOR");


            txtPedido.setText(txtPed);
            txtConcepto.setText(txtConc);
            txtPolitica.setText(txtPoli);
            // Printed with Double.toString, so 8.75 becomes "$ 8.75" and 8.0 becomes "$ 8.0".
            txtTotal.setText("$ " + txtTot.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }
}
