/*
 * Builds the day's route: one list of clients with PEDIDOSENTREGA rows whose PED_ESTADO is 'N',
 * CARTERA rows whose CAR_ESTADO is 'N', or both. The list is read in a single UNION query and
 * shown through ListViewAdapterRutaClientesEntrega. Tapping a row reads its id and two icons:
 * imgEntrega alone leads to ListadoPedidos, imgCartera alone to DetalleCobro, and both to a dialog
 * offering the two. Every navigation replaces the content of frame_container and is added to the
 * back stack.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterRutaClientesEntrega;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

public class RutaDia extends Fragment {


    private  ViewGroup rootView;


    //Objeto que maneja los fragment
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ListView lstListaClientesRuta;
    private TextView txtIdentificacion;
    /**
     * objDB and db are kept as fields. txtIdentificacion is shared: each row tap stores the tapped
     * row's TextView, and the dialog button listeners read it when pressed.
     */
    private ManejadorDB objDB;
    private SQLiteDatabase db;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView =  (ViewGroup) inflater.inflate(
                R.layout.fragment_ruta_dia, container, false);

        mFragmentManager = getFragmentManager();

        //Funcion para list view Ruta Clientes
        lstListaClientesRuta = (ListView) rootView.findViewById(R.id.lstListaClientesRuta);

        //conexion a la DB
        objDB = new ManejadorDB(rootView.getContext());
        // The query unions three sets of client ids that its IN and NOT IN tests keep disjoint.
        // Clients with both a PEDIDOSENTREGA row in PED_ESTADO 'N' and a CARTERA row in CAR_ESTADO
        // 'N' get PEDIDOS 'P' and COBROS 'P'. Those with only such an order get COBROS 'N' and
        // SALDO 0.00. Those with only such a cartera row get PEDIDOS 'N' and COBROS 'P'.
        db = objDB.getWritableDatabase();

        //Asinando la consulta a un JSONArray
        JSONArray dataResult=objDB.onSelect(db,"SELECT IDCLI CLI_RUC_CEDULA, NOMCLI CLI_NOMBRE, 'P' PEDIDOS, 'P' COBROS," +
                " (SELECT SUM(FAC_SALDO) FROM CARTERA WHERE CLI_RUC_CEDULA=IDCLI) SALDO, DIRCLI CLI_DIRECCION, " +
                "CLI_REF_DIRECCION, CLI_NOMBRECOM,TELCLI, USUARIO FROM PEDIDOSENTREGA WHERE PED_ESTADO='N' AND IDCLI IN(SELECT CLI_RUC_CEDULA FROM CARTERA WHERE CAR_ESTADO='N') " +
                "GROUP BY IDCLI, NOMCLI, DIRCLI, CLI_REF_DIRECCION, USUARIO " +
                "UNION " +
                "SELECT IDCLI CLI_RUC_CEDULA, NOMCLI CLI_NOMBRE, 'P' PEDIDOS, 'N' COBROS, 0.00 SALDO, DIRCLI CLI_DIRECCION, CLI_REF_DIRECCION, " +
                "CLI_NOMBRECOM,TELCLI, USUARIO " +
                "FROM PEDIDOSENTREGA " +
                "WHERE PED_ESTADO='N' AND IDCLI NOT IN(SELECT CLI_RUC_CEDULA FROM CARTERA WHERE CAR_ESTADO='N') " +
                "GROUP BY IDCLI, NOMCLI, DIRCLI, CLI_REF_DIRECCION, USUARIO " +
                "UNION " +
                "SELECT CLI_RUC_CEDULA, CLI_NOMBRE, 'N' PEDIDOS, 'P' COBROS, SUM(FAC_SALDO) SALDO, CLI_DIRECCION, " +
                "CLI_REFERENCIA CLI_REF_DIRECCION, CLI_NOMBRECOM,TELCLI, USUARIO " +
                "FROM CARTERA " +
                "WHERE CAR_ESTADO='N' AND CLI_RUC_CEDULA NOT IN(SELECT IDCLI FROM PEDIDOSENTREGA WHERE PED_ESTADO='N') " +
                "GROUP BY CLI_RUC_CEDULA, CLI_NOMBRE, CLI_DIRECCION, CLI_REFERENCIA, USUARIO ORDER BY USUARIO");
        // SALDO comes from FAC_SALDO sums in CARTERA in the first and third branches. UNION takes
        // its column names from the first branch, drops duplicate rows, and ORDER BY USUARIO sorts
        // the combined result.
        ListViewAdapterRutaClientesEntrega adapterListViewClientesEntrega = new ListViewAdapterRutaClientesEntrega(rootView.getContext(), dataResult);
        lstListaClientesRuta.setAdapter(adapterListViewClientesEntrega);

        lstListaClientesRuta.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                txtIdentificacion = (TextView) view.findViewById(R.id.txtIdentificacion);
                ImageView vImgEntregaRuta = (ImageView) view.findViewById(R.id.imgEntrega);
                ImageView vImgCarteraRuta = (ImageView) view.findViewById(R.id.imgCartera);

                // Routing depends on which of the row's two icons are visible: both opens a choice
                // dialog, and one alone goes straight to its screen.
                if(vImgEntregaRuta.getVisibility()==View.VISIBLE && vImgCarteraRuta.getVisibility()==View.VISIBLE){//Mostrar PopUp de Opciones

                    final Dialog dialog = new Dialog(rootView.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_entregacartera);
                    // Not cancelable, so Back or a touch outside does not close it; it goes away
                    // only when one of the two buttons calls dismiss.
                    dialog.setCancelable(false);
                    // A transparent window background leaves only what popup_entregacartera draws
                    // visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                    LinearLayout btnEntrega = (LinearLayout) dialog.findViewById(R.id.btnEntrega);
                    LinearLayout btnCobro = (LinearLayout) dialog.findViewById(R.id.btnCobro);

                    // The id shown in txtIdentificacion is passed as CLI_CODIGO, and
                    // ListadoPedidos looks it up as IDCLI.
                    btnEntrega.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListadoPedidos mFragClientes = new ListadoPedidos();
                            Bundle data = new Bundle();//Use bundle to pass data
                            data.putString("CLI_CODIGO", txtIdentificacion.getText().toString());
                            mFragClientes.setArguments(data);
                            // Each navigation begins a new transaction, since a committed
                            // FragmentTransaction cannot be committed twice; replace plus
                            // addToBackStack lets Back return to the route.
                            mFragmentTransaction = mFragmentManager.beginTransaction();

                            mFragmentTransaction.replace(
                                    R.id.frame_container, mFragClientes);

                            mFragmentTransaction.addToBackStack(null);

                            mFragmentTransaction.commit();
                            dialog.dismiss();
                        }
                    });

                    // Cobro sends the same CLI_CODIGO key to DetalleCobro instead.
                    btnCobro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DetalleCobro mDetalleCobro = new DetalleCobro();
                            Bundle data = new Bundle();//Use bundle to pass data
                            data.putString("CLI_CODIGO", txtIdentificacion.getText().toString());
                            mDetalleCobro.setArguments(data);
                            mFragmentTransaction = mFragmentManager.beginTransaction();

                            mFragmentTransaction.replace(
                                    R.id.frame_container, mDetalleCobro);

                            mFragmentTransaction.addToBackStack(null);

                            mFragmentTransaction.commit();
                            dialog.dismiss();
                        }
                    });
                }else{
                    // These are two separate ifs, but the both-visible case was handled above, so
                    // at most one of them runs here, and a row with neither icon visible does
                    // nothing.
                    if(vImgEntregaRuta.getVisibility()==View.VISIBLE){
                        //Modulo Entregas
                        txtIdentificacion = (TextView) view.findViewById(R.id.txtIdentificacion);
                        ListadoPedidos mFragClientes = new ListadoPedidos();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("CLI_CODIGO", txtIdentificacion.getText().toString());
                        mFragClientes.setArguments(data);
                        mFragmentTransaction = mFragmentManager.beginTransaction();

                        mFragmentTransaction.replace(
                                R.id.frame_container, mFragClientes);

                        mFragmentTransaction.addToBackStack(null);

                        mFragmentTransaction.commit();
                    }
                    // Rows showing only the cartera icon open DetalleCobro directly with the row's
                    // id.
                    if(vImgCarteraRuta.getVisibility()==View.VISIBLE){
                        //Modulo Cartera
                        txtIdentificacion = (TextView) view.findViewById(R.id.txtIdentificacion);
                        DetalleCobro mDetalleCobro = new DetalleCobro();
                        Bundle data = new Bundle();//Use bundle to pass data
                        data.putString("CLI_CODIGO", txtIdentificacion.getText().toString());
                        mDetalleCobro.setArguments(data);
                        mFragmentTransaction = mFragmentManager.beginTransaction();

                        mFragmentTransaction.replace(
                                R.id.frame_container, mDetalleCobro);

                        mFragmentTransaction.addToBackStack(null);

                        mFragmentTransaction.commit();
                    }
                }

            }
        });
        return rootView;
    }
}
