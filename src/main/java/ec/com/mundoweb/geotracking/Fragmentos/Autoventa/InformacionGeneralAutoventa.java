/*
 * Shows a summary of locally stored sales data. onCreateView checks that location is on, sets the
 * title, runs queries on the local SQLite database and fills in the count of clients with orders,
 * the active LQ value and the order total. The database helper it opens stays open while the view
 * exists, and onDestroyView closes it. When location is off, a dialog whose only button finishes
 * the activity is shown over the view, which is still built underneath.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Autoventa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import org.json.JSONArray;
import org.json.JSONException;

public class InformacionGeneralAutoventa extends Fragment {

	private ViewGroup rootView;
	private Context ctx;
	private SQLiteDatabase db;
	private ManejadorDB ObjDB;
	private boolean GPSOn;
	private TextView txtClientesPedido, txtLQ, txtUSD, txtTituloAPP;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_informacion_general_autoventa, container, false);
		//Obtenemos el contexto
		ctx  = getContext();
		//Verificamos si el GPS está encendido
		GPSOn = Utils.isGPSLocEnabled(ctx);
		if(!GPSOn){
			final AlertDialog.Builder builderLocation = new AlertDialog.Builder(getContext());
			builderLocation.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
			builderLocation.setMessage(getResources().getString(R.string.str_encienga_gps));
			// The dialog is not cancelable, so back or a tap outside can't dismiss it, and the
			// button is the only way out.
			builderLocation.setCancelable(false);
			builderLocation.setPositiveButton(getResources().getString(R.string.str_aceptar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
			builderLocation.show();
		}

		txtTituloAPP =(TextView)rootView.findViewById(R.id.txtTituloAPP);
		txtTituloAPP.setText(getResources().getString(R.string.str_tit_nombre_sistema)
				+" "+getResources().getString(R.string.app_name)+" "+
				getResources().getString(R.string.str_ambiente));
		txtClientesPedido = (TextView)rootView.findViewById(R.id.txtClientesPedido);
		txtLQ = (TextView)rootView.findViewById(R.id.txtLQ);
		txtUSD = (TextView)rootView.findViewById(R.id.txtUSD);
		Integer CT = 0;
		Integer LQ = 0;
		Double VPES = 0.0d;
		Integer CP = 0;
		ObjDB = new ManejadorDB(rootView.getContext());
		db = ObjDB.getWritableDatabase();
		CT = ObjDB.onSelectCount(db,"SELECT * FROM CLIENTE");
		ObjDB.onSelectCount(db,"SELECT DISTINCT GES_CLIID FROM GESTIONCLIENTE");
		// DISTINCT returns one row per client code, so a client with several order headers appears
		// only once.
		CP = ObjDB.onSelectCount(db,"SELECT DISTINCT CLI_CODIGO FROM CABECERAPEDIDO");
		JSONArray jsonArrayLQ = ObjDB.onSelect(db,"SELECT * FROM LQ WHERE LQ_ESTADO='A'");
		// Each detail line is rounded to 2 decimals before the sum. For example, price 2, quantity
		// 3, ICE 0.5 and IRBP 0.02 give (6 + 1.5) * 1.12 + 0.06 = 8.46.
		JSONArray jsonArrayVolumenPedido = ObjDB.onSelect(db,"SELECT SUM(ROUND((PRO_PRECIO*PRO_CANTIDAD+" +
				"PRO_ICE*PRO_CANTIDAD)*1.12+PRO_IRBP*PRO_CANTIDAD,2)) USD FROM DETALLEPEDIDO");
		JSONArray jsonArrayPresupuesto = ObjDB.onSelect(db,"SELECT * FROM PRESUPUESTO");
		Double PE = 0.0d;
		Double MP = 0.0d;
		Double VPE = 0.0d;
		txtClientesPedido.setText(CP+" "+getResources().getString(R.string.str_clientes_con_factura));
		// LQ and USD are read in separate tries, so the LQ shows before the first invoice and an
		// empty LQ result still shows the amount. With no orders the SUM is null and only txtUSD
		// keeps its layout text.
		try {
			// Only the first active row is read. With no active row, getJSONObject(0) throws and
			// txtLQ keeps its layout text.
			String strLQ = jsonArrayLQ.getJSONObject(0).getString("LQ");
			txtLQ.setText(strLQ);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			VPES = Double.valueOf(jsonArrayVolumenPedido.getJSONObject(0).getDouble("USD"));
			// The total is shown through Double.toString with no currency formatting, so 8.46
			// reads "$8.46" but 8.5 reads "$8.5".
			txtUSD.setText("$"+VPES.toString());
		} catch (JSONException e) {
			VPES = 0.0d;
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the helper created in onCreateView, which db was opened from.
		ObjDB.close();
	}
}
