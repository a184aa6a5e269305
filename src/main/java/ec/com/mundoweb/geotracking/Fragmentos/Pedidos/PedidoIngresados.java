package ec.com.mundoweb.geotracking.Fragmentos.Pedidos;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterPedidosIngresados;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

/**
 * Lists the orders stored on the device with their client and value. The value of each order is
 * summed from its detail lines as the order screen prices them: 12% IVA on price plus ICE unless
 * PRO_IMPUESTO is 0, then IRBP.
 */
public class PedidoIngresados extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_listado_pedidos, container, false);
        ManejadorDB objDB = new ManejadorDB(rootView.getContext());
        SQLiteDatabase db = objDB.getWritableDatabase();
        JSONArray objDatos = objDB.onSelect(db, "SELECT A.PED_CODIGO, CLI_NOMBRE, CLI_NOMBRECOM, " +
                "SUM(ROUND((PRO_PRECIO+PRO_ICE)*PRO_CANTIDAD*(CASE WHEN PRO_IMPUESTO=0 THEN 1 ELSE 1.12 END)+PRO_IRBP*PRO_CANTIDAD,2)) PED_VALOR " +
                "FROM CABECERAPEDIDO A INNER JOIN CLIENTE C ON A.CLI_CODIGO=C.CLI_CODIGO " +
                "INNER JOIN DETALLEPEDIDO B ON A.PED_CODIGO=B.PED_CODIGO " +
                "GROUP BY A.PED_CODIGO, CLI_NOMBRE, CLI_NOMBRECOM ORDER BY A.PED_CODIGO");
        objDB.close();
        ListView lstListaPedidos = (ListView) rootView.findViewById(R.id.lstListaPedidos);
        lstListaPedidos.setAdapter(new ListViewAdapterPedidosIngresados(rootView.getContext(), objDatos));
        return rootView;
    }
}
