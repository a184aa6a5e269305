/*
 * Shows the orders of one client and opens DetallePedido for the tapped order. The client code
 * arrives in the CLI_CODIGO argument from ListadoClientes or RutaDia. onCreateView queries
 * PEDIDOSENTREGA for that client and hands the JSONArray to ListViewAdapterPedidosEntrega. It then
 * installs a row listener that, like the client list, requires both location permissions before
 * navigating.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterPedidosEntrega;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

public class ListadoPedidos extends Fragment {


    private  ViewGroup rootView;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ListView lstListaPedidos;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_listado_pedidos, container, false);

        mFragmentManager = getFragmentManager();

        //Obteniendo datos para cargar cliente
        String vCodigoCli = getArguments().getString("CLI_CODIGO", "");

        //Funcion para list view Pedidos
        lstListaPedidos = (ListView) rootView.findViewById(R.id.lstListaPedidos);

        //conexion a la DB
        ManejadorDB obDB = new ManejadorDB(rootView.getContext());
        SQLiteDatabase db = obDB.getWritableDatabase();

        //Asinando la consulta a un JSONArray (comillas escapadas en el codigo de cliente)
        JSONArray dataResult=obDB.onSelect(db,"SELECT PED,CODPED,LQ, CONCEPTO, POLITICA,TOTAL_PED FROM PEDIDOSENTREGA WHERE IDCLI='"+vCodigoCli.replace("'", "''")+"' GROUP BY PED,CODPED,LQ, CONCEPTO, POLITICA,TOTAL_PED");
        // The code is matched against IDCLI and put into the SQL text with each single quote
        // doubled, the SQL literal escape, so O'Neil becomes 'O''Neil'. Grouping by all six
        // selected columns collapses rows with identical values into one list entry.
        ListViewAdapterPedidosEntrega adapterListViewPedidosEntrega = new ListViewAdapterPedidosEntrega(rootView.getContext(), dataResult);
        lstListaPedidos.setAdapter(adapterListViewPedidosEntrega);

        lstListaPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // If either location permission is missing, navigation is skipped and the else
                // branch shows the message instead.
                if (ContextCompat.checkSelfPermission(
                        rootView.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                )

                        == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(
                        rootView.getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )

                        == PackageManager.PERMISSION_GRANTED) {

                    // The order key passed on as PED is the text of the tapped row's txtPedido
                    // view.
                    TextView vPedido = (TextView) view.findViewById(R.id.txtPedido);
                    DetallePedido mDetallePedido = new DetallePedido();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("PED", vPedido.getText().toString());
                    mDetallePedido.setArguments(data);
                    mFragmentTransaction = mFragmentManager.beginTransaction();

                    mFragmentTransaction.replace(
                            R.id.frame_container, mDetallePedido);

                    // Back from DetallePedido returns here and rebuilds this list from the same
                    // argument Bundle.
                    mFragmentTransaction.addToBackStack(null);

                    mFragmentTransaction.commit();

                }else { // Se solicita permiso para acceso de ubicación
                    Toast.makeText(

                            rootView.getContext(),

                            R.string.str_errorgps_permiso,

                            Toast.LENGTH_LONG).show();

                    // The tap is not repeated after the request, so the user has to tap the order
                    // again once permission is granted.
                    Utils.checkAndRequestPermissions(getActivity());
                }
            }
        });
        return rootView;
    }
}
