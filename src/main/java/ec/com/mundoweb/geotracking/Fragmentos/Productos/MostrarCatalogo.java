/*
 * Reads every product that has a price-list row from the local database and hands the rows to a
 * list adapter. The database is opened, queried once and closed before the list is built, so the
 * screen shows the data as it was when the view was created.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Productos;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.Fragmentos.Adaptadores.ListViewAdapterProductos;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;

/**
 * Product catalogue: each product with its brand and its price-list price, ICE and IRBP.
 */
public class MostrarCatalogo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mostrar_catalogo, container, false);
        ManejadorDB objDB = new ManejadorDB(rootView.getContext());
        SQLiteDatabase db = objDB.getWritableDatabase();
        // The inner join leaves out products with no LISTAPRECIO row. A product with several price
        // rows appears once per row. Rows are ordered by product name, not by id.
        JSONArray objDatos = objDB.onSelect(db, "SELECT PRO_ID, PRO_NOMBRE, MAR_NOMBRE, DLP_PRECIO, DLP_ICE, DLP_IRBP " +
                "FROM PRODUCTO INNER JOIN LISTAPRECIO ON PRO_CODIGO=DLP_PRODUCTO ORDER BY PRO_NOMBRE");
        // The rows already sit in the JSONArray, so closing the helper here does not empty the
        // list given to the adapter.
        objDB.close();
        ListView lstProductos = (ListView) rootView.findViewById(R.id.lstProductos);
        lstProductos.setAdapter(new ListViewAdapterProductos(rootView.getContext(), objDatos));
        return rootView;
    }
}
