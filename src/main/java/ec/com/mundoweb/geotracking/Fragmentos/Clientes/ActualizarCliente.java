/*
 * Lets the user edit a client's data and send it to a remote service, and allows saving only after
 * the form is valid and a location fix exists. onCreateView reads the client's ID number from the
 * local CLIENTE table, fills the channel spinner from CANCLIENTE and registers this fragment for
 * location updates. onLocationChanged keeps mLat/mLon current until a fix is accurate enough. The
 * save button checks the form, turns the chosen channel name back into its code and calls
 * WS_actualizar_cliente with the coordinates. On success it clears the local update flag and
 * replaces itself with GestionCliente, and onDestroyView unregisters the listener and closes the
 * database helper.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Clientes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_actualizar_cliente;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ActualizarCliente extends Fragment implements LocationListener {

	private ViewGroup rootView;
	private ManejadorDB objDB;
	private SQLiteDatabase db;
	private Button btnGuardar;
	private TextInputEditText txtNumeroCasa, txtApellido, txtNombre, txtCallePrincipal, txtCalleSecundaria,
			txtTelefono, txtCelular, txtCorreo, txtReferencia, txtNombreComercial;
	private Spinner spnTipologia;
	private CheckBox chkTieneNumero;
	private TextInputEditText txtRUC_Cedula;
	/**
	 * Client key read from the fragment arguments, or an empty string when the argument is absent.
	 * It is placed unquoted into the SELECT here and into the UPDATE after a save.
	 */
	private String CLI_CODIGO;
	private Context ctx;
	private boolean GPSOn;
	protected LocationManager locationManager;
	private boolean gps_enabled=false;
	private boolean network_enabled=false;
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Accuracy limit in meters, read from resources. onLocationChanged stops updates once a fix is
	 * more accurate than this.
	 */
	private Integer mDistanciaMinima;
	/**
	 * Last received coordinates. The save handler treats 0,0 as no fix yet, so saving is refused
	 * until onLocationChanged has run at least once.
	 */
	private Double
			mLat = 0.0d,
			mLon = 0.0d;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_actualizar_cliente, container, false);
		objDB = new ManejadorDB(rootView.getContext());
		//Obtenemos acceso a la base de datos especificada por el constructor
		db = objDB.getWritableDatabase();
		mFragmentManager = getFragmentManager();
		chkTieneNumero = (CheckBox)rootView.findViewById(R.id.chkTieneNumero);
		txtNumeroCasa = (TextInputEditText)rootView.findViewById(R.id.txtNumeroCasa);
		btnGuardar = (Button)rootView.findViewById(R.id.btnGuardar);
		spnTipologia = (Spinner)rootView.findViewById(R.id.spnTipologia);
		txtApellido= (TextInputEditText) rootView.findViewById(R.id.txtApellido);
		txtNombre= (TextInputEditText) rootView.findViewById(R.id.txtNombre);
		txtCallePrincipal= (TextInputEditText) rootView.findViewById(R.id.txtCallePrincipal);
		txtCalleSecundaria= (TextInputEditText) rootView.findViewById(R.id.txtCalleSecundaria);
		txtTelefono= (TextInputEditText) rootView.findViewById(R.id.txtTelefono);
		txtCelular= (TextInputEditText) rootView.findViewById(R.id.txtCelular);
		txtCorreo= (TextInputEditText) rootView.findViewById(R.id.txtCorreo);
		txtReferencia= (TextInputEditText) rootView.findViewById(R.id.txtReferencia);
		txtNombreComercial= (TextInputEditText) rootView.findViewById(R.id.txtNombreComercial);
		//Obtenemos el código del cliente recibido como argumento
		CLI_CODIGO = getArguments().getString("CLI_CODIGO", "");
		//Consultamos el cliente en la base local
		JSONArray jsonArrayCliente= objDB.onSelect(db,"SELECT * FROM CLIENTE WHERE CLI_CODIGO="+CLI_CODIGO);
		// Only the first matching row is used. If no client matches, getJSONObject(0) throws and
		// the field keeps its layout text, which the save handler then sends as it is.
		try {
			//Mostramos el RUC o cédula del cliente
			((TextView)rootView.findViewById(R.id.txtRUC_Cedula)).setText(jsonArrayCliente.getJSONObject(0).getString("CLI_RUC_CEDULA"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener fires only when the box changes, so the house-number field starts in
		// whatever enabled state the layout gives it.
		chkTieneNumero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if(isChecked){
					txtNumeroCasa.setEnabled(true);
				}else{
					txtNumeroCasa.setEnabled(false);
				}
			}
		});
		//Obtenemos el contexto
		ctx  = getContext();
		//Verificamos si el GPS está encendido
		GPSOn = Utils.isGPSLocEnabled(ctx);
		if(!GPSOn){
			final AlertDialog.Builder builderLocation = new AlertDialog.Builder(getContext());
			builderLocation.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
			builderLocation.setMessage(getResources().getString(R.string.str_encienga_gps));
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
		mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinimaActualizar);
		locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
		// These flags are read again inside requesUpdatesGPS, and those later values decide which
		// providers get registered.
		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		requesUpdatesGPS();
		// The first SELECT adds a placeholder row with code 0. Its text is not in CANCLIENTE
		// unless a row there has the same name, so choosing it makes the lookup at save fail and
		// leaves CCL_CODIGO at 0, which fails the check.
		JSONArray jsonArrayCCLCliente = objDB.onSelect(db,"SELECT 0 CCL_CODIGO, 'A' CC_CANAL, 'Seleccione una opción' CCL_NOMBRE " +
				"WHERE 1 = 1 " +
				"UNION " +
				"SELECT CCL_CODIGO, CCL_CANAL, CCL_NOMBRE " +
				"FROM CANCLIENTE " +
				"ORDER BY CCL_CANAL, CCL_NOMBRE");
		ArrayList<String> listCCLCliente = new ArrayList<String>();
		try {
			//Recorremos el List y a su vez el JSON
			for(int item=0; item< jsonArrayCCLCliente.length(); item++){
				// Only the CCL_NOMBRE value of each row is kept, so the spinner holds names only
				// and the code is found again by name when saving.
				Iterator<String> it_dates = jsonArrayCCLCliente.getJSONObject(item).keys();
				while (it_dates.hasNext()) {
					String clave = it_dates.next();
					if(clave.equals("CCL_NOMBRE")){
						listCCLCliente.add(jsonArrayCCLCliente.getJSONObject(item).getString(clave));
					}
				}
			}
			//Creamos el ArrayAdapter con el arrayList
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, listCCLCliente);
			//Adicionamos el adaptador al Spinner
			spnTipologia.setAdapter(adapter);
		} catch (JSONException e) {
			//Si falla la lectura, el Spinner queda sin adaptador
		}
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stays 0 when the name lookup below returns no row, and 0 is rejected later.
				Integer CCL_CODIGO = 0;
				//Capturamos los datos
				String CLI_RUC_CEDULA = ((TextView)rootView.findViewById(R.id.txtRUC_Cedula)).getText().toString();
				String CCL_NOMBRE = spnTipologia.getSelectedItem().toString();
				String CLI_NUMERO_CASA = txtNumeroCasa.getText().toString().trim().toUpperCase();
				String CLI_NOMBRE_APELLLIDOS = txtApellido.getText().toString().trim().toUpperCase();
				String CLI_NOMBRE_RAZON_SOCIAL = txtNombre.getText().toString().trim().toUpperCase();
				String CLI_CALLE_PRINCIPAL = txtCallePrincipal.getText().toString().trim().toUpperCase();
				String CLI_CALLE_SECUNDARIA = txtCalleSecundaria.getText().toString().trim().toUpperCase();
				String CLI_TELEFONO = txtTelefono.getText().toString().trim();
				String CLI_CELULAR = txtCelular.getText().toString().trim();
				// The email is lowercased while names, streets and the reference are uppercased,
				// and the phone numbers are only trimmed.
				String CLI_EMAIL = txtCorreo.getText().toString().trim().toLowerCase();
				String CLI_REFERENCIA = txtReferencia.getText().toString().trim().toUpperCase();
				String CLI_NOMBRE_COMERCIAL = txtNombreComercial.getText().toString().trim().toUpperCase();
				// The address is built below from the streets. With the box checked, "CALLE A",
				// "12" and "CALLE B" give "CALLE A 12 Y CALLE B", and the house number becomes
				// required. With the box unchecked, the number is left out even if one was typed.
				String CLI_DIRECCION = "";
				//Obtenemos el nombre del cliente concatenado
				String CLI_NOMBRE = CLI_NOMBRE_APELLLIDOS+" "+CLI_NOMBRE_RAZON_SOCIAL;
				//Creamos la variable evaluador, con la cual podemos validar los datos ingresados
				boolean evaluador = !(
						CLI_NOMBRE_APELLLIDOS.equals("") ||
						CLI_NOMBRE_RAZON_SOCIAL.equals("") ||
						CLI_CALLE_PRINCIPAL.equals("") ||
						CLI_CALLE_SECUNDARIA.equals("") ||
						CLI_EMAIL.equals("") ||
						CLI_REFERENCIA.equals("") ||
						CLI_NOMBRE_COMERCIAL.equals(""));
				//Realizamos la validación del telefono y celular
				evaluador = !(CLI_TELEFONO.equals("") && CLI_CELULAR.equals("")) ? evaluador : false;
				//Obtenemos el canal al cual pertenece el Cliente
				JSONArray jsonArrayCCLCliente = objDB.onSelect(db,"SELECT CCL_CODIGO FROM CANCLIENTE WHERE UPPER(CCL_NOMBRE) =UPPER('"+CCL_NOMBRE.replace("'", "''")+"')");
				// By now evaluador requires every text field except phone, mobile and house number
				// to be non-empty after trimming, so spaces alone count as empty, and at least one
				// of phone or mobile. The lookup above matches the spinner name without regard to
				// case and doubles any single quote so it stays inside the SQL literal.
				try {
					//Tomamos el valor que está en el json
					CCL_CODIGO =jsonArrayCCLCliente.getJSONObject(0).getInt("CCL_CODIGO");
				} catch (JSONException e) {
					// With no matching row, CCL_CODIGO keeps its 0, and the next check turns that
					// into a failed check.
					e.printStackTrace();
				}
				//Verificamos que tenga una categoría
				evaluador = CCL_CODIGO == 0 ? false : evaluador;
				//CLI_DIRECCION
				if(chkTieneNumero.isChecked()){
					// verificar CLI_N_CASA
					evaluador = !CLI_NUMERO_CASA.equals("") ? evaluador : false;
					//Concatenamos la direccion incluyendo número de casa
					CLI_DIRECCION = CLI_CALLE_PRINCIPAL+" "+CLI_NUMERO_CASA+" Y "+CLI_CALLE_SECUNDARIA;
				}else{
					//Concatenamos la direccion no incluyendo número de casa
					CLI_DIRECCION = CLI_CALLE_PRINCIPAL+" Y "+CLI_CALLE_SECUNDARIA;
				}
				// Checks run in this order: the form, then the location fix, then the network,
				// each with its own message.
				if(evaluador){
					// Exactly 0,0 means no fix has arrived yet. The user has to tap again once one
					// does, because nothing retries on its own.
					if (mLon == 0 && mLat == 0){
						Toast.makeText(
								rootView.getContext(), getResources().getString(R.string.msg_localizando), Toast.LENGTH_LONG).show();
					}else{
						//Verificamos la existencia de Conexión CONNECTED
						if (Utils.isNetworkAvailable(getActivity())) {
							//Obtenemos el ambinete en el cual se encuentra ejecutando
							String PB_AMBIENTE = rootView.getContext().getResources().getString(R.string.str_ambiente);
							//Proporcionamos acceso al objeto WS_actualizar_cliente
							WS_actualizar_cliente objCliente =
									new WS_actualizar_cliente(CLI_CODIGO,
											CLI_NOMBRE, CLI_DIRECCION, CLI_TELEFONO, CLI_CELULAR,
											CLI_EMAIL,CLI_NOMBRE_COMERCIAL, CLI_REFERENCIA,
											CCL_CODIGO, mLat.toString(), mLon.toString(), CCL_NOMBRE,
											CLI_RUC_CEDULA, PB_AMBIENTE);
							//Ejecutamos el WS
							if(objCliente.actualizarCliente()){
								//Mostramos el mensaje de Confirmación
								Toast.makeText(rootView.getContext(),getResources().getString(R.string.msg_cliente_actualizado), Toast.LENGTH_LONG).show();
								//Ejecutamos el Update del ClienteActualización Local
								objDB.onUpdateData(db, "UPDATE CLIENTE SET CLI_ACTUALIZAR=0 WHERE CLI_CODIGO="+CLI_CODIGO);
								// The local CLI_ACTUALIZAR flag is set to 0 only after the remote
								// update returns true, so a failed call leaves the local row
								// unchanged.
								GestionCliente mFragment2= new GestionCliente();
								Bundle mBundle = new Bundle();
								mBundle.putString("CLI_CODIGO", CLI_CODIGO);
								// GestionCliente gets the client code under the same CLI_CODIGO
								// key that this fragment read.
								mFragment2.setArguments(mBundle);
								mFragmentTransaction = mFragmentManager.beginTransaction();
								mFragmentTransaction.replace(R.id.frame_container, mFragment2);
								// Because of the back stack entry, pressing back returns to this
								// form.
								mFragmentTransaction.addToBackStack(null);
								mFragmentTransaction.commit();
							}else{
								//Mostramos el mensaje de Error
								Toast.makeText(rootView.getContext(),
									objCliente.getMsgError(), Toast.LENGTH_LONG).show();
							}
						}else{
							// A message is shown for no network and nothing is sent or changed.
							Toast.makeText(rootView.getContext(),
									getResources().getString(R.string.str_error_conexion_internet), Toast.LENGTH_SHORT).show();
						}
					}
				}else{
					Toast.makeText(rootView.getContext(),
							getResources().getString(R.string.msg_dato_incorrecta), Toast.LENGTH_SHORT).show();
				}
			}
		});
		return rootView;
	}
	/**
	 * Registers this fragment with each enabled provider, asking for every fix because the minimum
	 * time and distance are both zero. It returns without doing anything when neither fine nor
	 * coarse location permission is granted, and then mLat/mLon stay 0,0 and every save gets the
	 * locating message. With both providers on, fixes from each reach onLocationChanged, and one
	 * removeUpdates(this) stops both.
	 */
	public void requesUpdatesGPS(){
		//Latitud y Longitud GPS
		//Comprobamos el parametro gps/networ
		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (ActivityCompat.checkSelfPermission(rootView.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(rootView.getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
			return;
		}
		if(gps_enabled || network_enabled){
			//Request location updates:
			if (gps_enabled){
				//GPS
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
			}
			if (network_enabled){
				//Red
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
			}
		}
	}
	/**
	 * Coordinates are stored from every fix, accurate or not, so a save can use a rough fix taken
	 * before the limit is reached. For example, with a limit of 20, an accuracy of 35 m keeps
	 * listening, while 12 m stops updates and keeps those coordinates.
	 */
	@Override
	public void onLocationChanged(@NonNull Location location) {
		//Obtenemos los valores de la posición
		mLat = location.getLatitude();
		mLon = location.getLongitude();
		//Si la precisión es suficiente
		if (location.getAccuracy() <mDistanciaMinima){
			//Detenemos las actualizaciones de ubicación
			locationManager.removeUpdates(this);
		}
	}
	/**
	 * Removes updates again in case no fix ever got under the limit, then closes the helper opened
	 * in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		locationManager.removeUpdates(this);
		objDB.close();
	}
	/**
	 * The provider callbacks do nothing, so turning GPS on after the view is built does not
	 * register it. Only requesUpdatesGPS does that.
	 */
	@Override
	public void onStatusChanged(String provider, int i, Bundle bundle) {
	}
	@Override
	public void onProviderEnabled(@NonNull String provider) {
	}
	@Override
	public void onProviderDisabled(@NonNull String provider) {
	}
}
