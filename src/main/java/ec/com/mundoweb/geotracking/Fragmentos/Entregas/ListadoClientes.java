/*
 * Lists delivery clients read from the PEDIDOSENTREGA table and opens ListadoPedidos for the
 * tapped one. Each time onCreateView builds the view, it first copies the SQLite file through
 * backupDatabase, then runs one grouped query whose JSONArray result feeds
 * ListViewAdapterClientesEntrega. The row listener navigates only when both location permissions
 * are granted; otherwise it shows a message and asks for them through Utils.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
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
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterClientesEntrega;
import ec.com.mundoweb.geotracking.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;

public class ListadoClientes extends Fragment {


    private  ViewGroup rootView;

    //Objeto que maneja los fragment
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;
    private ListView lstListaClientes;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_listado_clientes, container, false);

        mFragmentManager = getFragmentManager();

        //Redireccionando el code de respaldo de la DB
        backupDatabase();
        //Funcion para list view Clientes Entregas
        lstListaClientes = (ListView) rootView.findViewById(R.id.lstListaClientes);

        //conexion a la DB
        ManejadorDB obDB = new ManejadorDB(rootView.getContext());
        SQLiteDatabase db = obDB.getWritableDatabase();

        //Asinando la consulta a un JSONArray
        JSONArray dataResult=obDB.onSelect(db,"SELECT IDCLI, CODCLI, NOMCLI, DIRCLI, TELCLI, CLI_NOMBRECOM, " +
                "(SELECT COUNT(*) FROM PEDIDOSENTREGA A WHERE A.CODCLI=B.CODCLI AND A.PED_ESTADO='N') ESTADO," +
                " CONCEPTO, CLI_REF_DIRECCION " +
                "FROM PEDIDOSENTREGA B " +
                "WHERE (SELECT COUNT(*) FROM PEDIDOSENTREGA A WHERE A.CODCLI=B.CODCLI AND A.PED_ESTADO<>'N')>0 " +
                "GROUP BY CODCLI, NOMCLI, DIRCLI, TELCLI, CLI_NOMBRECOM, CONCEPTO " +
                "ORDER BY CONCEPTO ASC,(SELECT COUNT(*) FROM PEDIDOSENTREGA A WHERE A.CODCLI=B.CODCLI AND A.PED_ESTADO='N') DESC");
        // Each dataResult row is one client grouped by CODCLI with its name, address, phone, trade
        // name and CONCEPTO. The WHERE subquery keeps only clients with at least one row whose
        // PED_ESTADO is not 'N', and ESTADO counts their rows with PED_ESTADO 'N'. For example, a
        // client with two 'N' rows and one row in another state is listed with ESTADO 2, while a
        // client whose rows are all 'N' is left out. Rows sort by CONCEPTO, then by that count
        // from highest to lowest.
        ListViewAdapterClientesEntrega adapterListViewClientesEntrega = new ListViewAdapterClientesEntrega(rootView.getContext(), dataResult);
        lstListaClientes.setAdapter(adapterListViewClientesEntrega);

        lstListaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Both fine and coarse location must be granted; if either is missing, nothing is
                // opened and the else branch runs.
                if (ContextCompat.checkSelfPermission(
                        rootView.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                )

                        == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(
                        rootView.getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )

                        == PackageManager.PERMISSION_GRANTED){

                    // The client code is taken from the tapped row's txtCodigoCliente text, not
                    // from dataResult by position, and ListadoPedidos matches it against IDCLI.
                    TextView vCodigoCli = (TextView) view.findViewById(R.id.txtCodigoCliente);
                    ListadoPedidos mFragClientes = new ListadoPedidos();
                    Bundle data = new Bundle();//Use bundle to pass data
                    data.putString("CLI_CODIGO", vCodigoCli.getText().toString());
                    mFragClientes.setArguments(data);
                    mFragmentTransaction = mFragmentManager.beginTransaction();

                    mFragmentTransaction.replace(
                            R.id.frame_container, mFragClientes);

                    // Adding to the back stack lets Back return to this list, which rebuilds its
                    // view and so reruns both the backup and the query.
                    mFragmentTransaction.addToBackStack(null);

                    mFragmentTransaction.commit();

                }else { // Se solicita permiso para acceso de ubicación
                    Toast.makeText(

                            rootView.getContext(),

                            R.string.str_errorgps_permiso,

                            Toast.LENGTH_LONG).show();

                    Utils.checkAndRequestPermissions(getActivity());
                }
            }
        });

        return rootView;
    }

    /**
     * Copies the geotracking database file byte for byte to GasguaDB/db/GasguaDB.sqlite under
     * getFilesDir(), overwriting the previous copy each time the list view is built. The source
     * path is built by hand from the package name under /data/data.
     */
    private void backupDatabase() {
        //Open your local db as the input stream
        String inFileName = "/data/data/" + rootView.getContext().getPackageName() + "/databases/geotracking";
        try {
            File dbFile = new File(inFileName);
            // Set the output file stream up, in the app's private folder, which other apps can't read:
            // Open the empty db as the output stream
            String outFileName = rootView.getContext().getFilesDir().toString()+"/GasguaDB/db/";
            File outDirDB = new File(outFileName);
            // mkdirs creates both GasguaDB and db when they are absent; outFileName ends in a
            // slash, so the file name can be appended directly.
            if(!outDirDB.exists())
                outDirDB.mkdirs();
            try (FileInputStream fis = new FileInputStream(dbFile);
                 OutputStream output =new FileOutputStream(outFileName +"GasguaDB"+".sqlite")) {
                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[2048];
                int length;
                // read returns up to 2048 bytes and -1 at end of file, which ends the loop; a
                // 5000-byte file is copied as 2048, 2048 and 904 bytes.
                while ((length = fis.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }

                output.flush();
            }
        } catch (Exception e) {
            // Any failure, such as an absent source file, lands here and is kept only in a local,
            // so the list still loads whether or not the copy finished.
            String errorDB= e.toString();
        }
    }
}
