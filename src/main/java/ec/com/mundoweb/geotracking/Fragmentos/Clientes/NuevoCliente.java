/*
 * Registers a new client: the screen collects identity, contact, channel and city data plus a
 * camera photo, reads the device location, and sends everything to web services. onCreateView does
 * all the wiring. It copies the local database, warns when location is off, loads the stored user,
 * starts location updates, fills the channel spinner and city list from SQLite, and attaches the
 * capture, save and ID-check listeners. Save runs a chain of checks, uploads the photo under a
 * random file name, creates the client with the latest coordinates, then starts
 * SincronizarClientes to download clients again. The camera result and location callbacks fill
 * byteArray, mLat and mLon, which save reads.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import ec.com.mundoweb.geotracking.Actividades.Inicio;
import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_data_clientes;
import ec.com.mundoweb.geotracking.WS.WS_nuevo_cliente;
import ec.com.mundoweb.geotracking.WS.WS_subir_foto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements LocationListener itself, so requesUpdatesGPS registers this fragment as the listener
 * and onDestroyView has to unregister it.
 */
public class NuevoCliente extends Fragment implements LocationListener {

    /**
     * Last ID text read; both the focus listener and the save handler overwrite it from the field
     * just before using it.
     */
    private String RUC_Cedula = "";

    private ViewGroup rootView;
    private ManejadorDB objDB;
    /**
     * Writable handle opened once in onCreateView and shared by every query here, including those
     * run later by the save handler; it goes away when objDB is closed in onDestroyView.
     */
    private SQLiteDatabase db;

    protected LocationManager locationManager;

    private TextInputEditText txtRUC_Cedula;
    private TextInputEditText txtNombre;
    private TextInputEditText txtApellido;
    private TextInputEditText txtDireccion;
    private TextInputEditText txtTelefono;
    private TextInputEditText txtCelular;
    private TextInputEditText txtCorreo;
    private TextInputEditText txtNombreComercial;
    private TextInputEditText txtReferencia;

    private AutoCompleteTextView txtCiudad;

    private Spinner spnTipologia;
    private Button  btnGuardar;

    //Objeto ImageView
    private ImageView foto;
    private Button btnTomar;

    /**
     * Null until a photo comes back from the camera; save refuses to go on while it is null, and
     * each new capture replaces the previous bytes.
     */
    private byte[] byteArray; //variable para almacenar las fotografias

    private static final int CAMERA_REQUEST = 1888;
    private static final int MY_CAMERA_PERMISSION_CODE = 100;

    private boolean GPSOn;
    private Context ctx;

    /**
     * Accuracy threshold read from resources; once a fix reports an accuracy in meters below it,
     * location updates stop.
     */
    private Integer mDistanciaMinima;

    /**
     * Credentials from the first USUARIO row, left empty if that row or its columns are missing;
     * SincronizarClientes passes them to the client download service.
     */
    private String muser;
    private String mPassword;

    private boolean gps_enabled = false;
    private boolean network_enabled = false;

    /**
     * Latest received coordinates; they stay 0.0 until a fix arrives, and save sends whatever they
     * hold at the moment of the click.
     */
    private Double mLat = 0.0;
    private Double mLon = 0.0;

    public NuevoCliente() throws JSONException {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_nuevo_cliente, container, false);

        // Runs before the rest of setup, so the database file is copied every time this view is
        // created.
        backupDatabase();

        //CREAR NOMBRE ALEATORIO AL ARCHIVO
        UUID uuid = UUID.randomUUID();
        // Chosen once per view creation, so every photo taken on this screen uploads under the
        // same name, and the same name is passed to client creation so the record refers to the
        // uploaded file.
        nombreArchivo = uuid.toString() +".jpg";

        ctx = getContext();

        GPSOn = Utils.isGPSLocEnabled(ctx);
        // When location is off, a dialog that can only be closed by its button finishes the whole
        // host activity; setup below still runs while the dialog is showing.
        if (!GPSOn) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.str_nav_gps_apagado));
            builder.setMessage(getResources().getString(R.string.str_encienga_gps));
            builder.setCancelable(false);

                builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        getActivity().finish();
                    }
                });

            builder.show();

        }

        objDB = new ManejadorDB(rootView.getContext());
        db = objDB.getWritableDatabase();

        JSONArray JA_Usuario = objDB.onSelect(db, "SELECT * FROM USUARIO");
        // Only row 0 is read; if the table is empty or a column is missing, the handler falls back
        // to empty credentials instead of failing the screen.
        try {
            muser = JA_Usuario.getJSONObject(0).getString("USR_ID");
            mPassword = JA_Usuario.getJSONObject(0).getString("USR_CLAVE");
        } catch (JSONException e) {
            muser ="";
            mPassword ="";
        }

        mDistanciaMinima = getResources().getInteger(R.integer.mDistanciaMinima);

        locationManager = (LocationManager) rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Needs locationManager assigned just above; it also refreshes both provider flags read
        // here.
        requesUpdatesGPS();

        txtRUC_Cedula = (TextInputEditText) rootView.findViewById(R.id.txtRUC_Cedula);
        txtNombre = (TextInputEditText) rootView.findViewById(R.id.txtNombre);
        txtApellido = (TextInputEditText) rootView.findViewById(R.id.txtApellido);
        txtDireccion = (TextInputEditText) rootView.findViewById(R.id.txtDireccion);
        txtTelefono = (TextInputEditText) rootView.findViewById(R.id.txtTelefono);
        txtCelular = (TextInputEditText) rootView.findViewById(R.id.txtCelular);
        txtCorreo = (TextInputEditText) rootView.findViewById(R.id.txtCorreo);
        txtReferencia = (TextInputEditText) rootView.findViewById(R.id.txtReferencia);
        txtNombreComercial = (TextInputEditText) rootView.findViewById(R.id.txtNombreComercial);
        txtCiudad = (AutoCompleteTextView) rootView.findViewById(R.id.txtCiudad);

        btnGuardar = (Button) rootView.findViewById(R.id.btnGuardar);
        spnTipologia = (Spinner) rootView.findViewById(R.id.spnTipologia);

        foto = (ImageView)rootView.findViewById(R.id.foto);
        btnTomar = (Button)rootView.findViewById(R.id.btnTomar);

        //Canales
        JSONArray mCanal = objDB.onSelect(db, "SELECT 0 CCL_CODIGO, 'A' CC_CANAL, 'Seleccione una opción' CCL_NOMBRE WHERE 1 = 1 UNION SELECT CCL_CODIGO, CCL_CANAL, CCL_NOMBRE " +
                "FROM CANCLIENTE  " +
                "ORDER BY CCL_CANAL, CCL_NOMBRE");

        // The query prepends a placeholder row with code 0 and the prompt text so the spinner
        // starts on it; only CCL_NOMBRE values go into the list, so spinner positions carry no
        // codes and save must look the code up again by name.
        ArrayList<String> listaCanales = new ArrayList<>();

        try {
            for (int i = 0; i < mCanal.length(); i++) {
                Iterator<String> iterator = mCanal.getJSONObject(i).keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    if(key.equals("CCL_NOMBRE")) {
                        listaCanales.add(mCanal.getJSONObject(i).getString(key));
                    }
                }
            }

            // If reading any row throws, setAdapter is skipped and the spinner is left without
            // entries.
            ArrayAdapter AA_Canales = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, listaCanales);
            spnTipologia.setAdapter(AA_Canales);
        } catch (JSONException e) {}

        //CAPTURA DE CEDULA
        btnTomar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // The capture intent carries no output file, so the camera returns only a
                    // small bitmap in the "data" extra, which onActivityResult reads.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);

            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String mCanalSelect = spnTipologia.getSelectedItem().toString();

                // comillas simples escapadas para el literal SQL
                JSONArray JA_datos_canal= objDB.onSelect(db, "SELECT CCL_CODIGO FROM CANCLIENTE WHERE UPPER(CCL_NOMBRE) =UPPER('"+mCanalSelect.replace("'", "''")+"')");

                // Stays 0 when the lookup returns no row, such as when the chosen name has no
                // CANCLIENTE entry, because the JSONException is caught; the checks below then
                // report that no channel was chosen.
                Integer mCodigoCanalSelect = 0;
                try {
                    mCodigoCanalSelect = JA_datos_canal.getJSONObject(0).getInt("CCL_CODIGO");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RUC_Cedula = txtRUC_Cedula.getText().toString();

                // Check order is photo, then ID length and channel, then ID checksum, then
                // required fields, then connectivity; each failure shows one toast and stops
                // there.
                if( byteArray == null){
                    Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_cedula_foto),
                            Toast.LENGTH_SHORT).show();
                } else {

                    // Accepts 10 digits or 13; when this fails, the else-if below picks the
                    // message, so an ID of wrong length together with code 0 reports the missing
                    // channel first.
                    if (!RUC_Cedula.equals("") && (RUC_Cedula.length() == 10 || RUC_Cedula.length() == 13) && mCodigoCanalSelect != 0) {

                        // The first ten characters go through the personal ID check, so a 13-digit
                        // number passes when its first ten form a valid personal ID or when the
                        // whole number passes the company check.
                        if (validadorDeCedula(RUC_Cedula.substring(0, 10)) || validadorDeSociedadPrivada(RUC_Cedula)) {


                            // Every field is required, except that telephone and mobile count as
                            // one: either may be empty but not both.
                            if (!txtNombre.getText().toString().equals("") &&
                                    !txtDireccion.getText().toString().equals("") &&
                                    (!txtTelefono.getText().toString().equals("") || !txtCelular.getText().toString().equals("")) &&
                                    !txtCorreo.getText().toString().equals("") &&
                                    !txtNombreComercial.getText().toString().equals("") &&
                                    !txtCiudad.getText().toString().equals("") &&
                                    !txtApellido.getText().toString().equals("") &&
                                    !txtReferencia.getText().toString().equals("")) {

                                // Both web service calls below need the network, so this check
                                // comes before the photo upload.
                                if (Utils.isNetworkAvailable(getActivity())) {

                                    //SUBIR WS FOTO COPIA CEDULA

                                    try {
                                        // An exception thrown during upload is only logged and
                                        // execution continues to client creation; a reported
                                        // failure instead returns before any client is created.
                                        WS_subir_foto ws_subir_foto = new WS_subir_foto(nombreArchivo,"JPG",byteArray, ctx );
                                        ws_subir_foto.SubirFoto();
                                        // sin la foto en el servidor el cliente no se crea
                                        if (!ws_subir_foto.getEstado()) {
                                            Toast.makeText(rootView.getContext(), ws_subir_foto.getMsgError(), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //NUEVO CLIENTE
                                    String ciudad = txtCiudad.getText().toString().split(" - ")[0];

                                    String mambiente = rootView.getContext().getResources().getString(R.string.str_ambiente);
                                    String musuario = "";

                                    // Reads USUARIO again rather than using muser; with no row,
                                    // musuario stays empty and is sent that way.
                                    JSONArray JA_usuario = objDB.onSelect(db, "SELECT * FROM USUARIO");

                                    try {
                                        musuario = JA_usuario.getJSONObject(0).getString("USR_ID");
                                    } catch(JSONException e){
                                    }

                                    // The city argument is the code part of the "code - name"
                                    // entry, e.g. "5 - Name" gives "5"; the name is surname, a
                                    // space, then first name; coordinates go as Double text, "0.0"
                                    // if no fix came.
                                    WS_nuevo_cliente objNewCliente = new WS_nuevo_cliente(RUC_Cedula,
                                            txtApellido.getText()+ " " + txtNombre.getText().toString(),
                                            txtDireccion.getText().toString(),
                                            txtTelefono.getText().toString(),
                                            txtCelular.getText().toString(),
                                            txtCorreo.getText().toString(),
                                            txtNombreComercial.getText().toString(),
                                            txtReferencia.getText().toString(),
                                            mCodigoCanalSelect,
                                            mLat.toString(),
                                            mLon.toString(),
                                            ciudad,
                                            mambiente,
                                            musuario,
                                            nombreArchivo);

                                    // On success the client list is resynced and this fragment is
                                    // popped only if the back stack has an entry; on failure the
                                    // service message is shown and the form keeps its data for
                                    // another try.
                                    if (objNewCliente.crearCliente()) {
                                        Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_cliente_correcto), Toast.LENGTH_LONG).show();
                                        new SincronizarClientes(ctx).execute();

                                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                                            getFragmentManager().popBackStack();
                                        }
                                    } else {
                                        Toast.makeText(rootView.getContext(), objNewCliente.getMsgError(), Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(rootView.getContext(), getResources().getString(R.string.str_error_conexion_internet), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_dato_incorrecta), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_cedula_incorrecta), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(mCodigoCanalSelect == 0) {
                        Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_canal_no_seleccionado), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(rootView.getContext(), getResources().getString(R.string.msg_cedula_incorrecta), Toast.LENGTH_SHORT).show();
                    }
                }
            }
                });

        JSONArray JA_ciudades = null;
        try {
            JA_ciudades = objDB.onSelect(db, "SELECT * FROM CIUDAD");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> nombres = new ArrayList<String>();

        try {
            for (int i = 0; i < JA_ciudades.length(); i++) {

                // Each suggestion is "code - name"; the save handler depends on this " - "
                // separator to take the code back out.
                nombres.add(JA_ciudades.getJSONObject(i).getString("UBI_CODIGO") + " - " +
                            JA_ciudades.getJSONObject(i).getString("UBI_NOMBRE"));
            }
            ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, nombres);
            txtCiudad.setAdapter(adaptador);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        txtRUC_Cedula.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Acts only when the field loses focus; it sets an inline error but never blocks
                // saving, since save repeats the same length and checksum tests.
                if(!b){

                    RUC_Cedula = txtRUC_Cedula.getText().toString();

                    if (!RUC_Cedula.equals("") && (RUC_Cedula.length() == 10 || RUC_Cedula.length() == 13)) {

                        if (validadorDeCedula(RUC_Cedula.substring(0, 10)) || validadorDeSociedadPrivada(RUC_Cedula)) {


                        } else {

                            txtRUC_Cedula.setError(rootView.getContext().getResources().getString(R.string.str_cedula_incorrecta));
                        }

                    } else {

                        txtRUC_Cedula.setError(rootView.getContext().getResources().getString(R.string.str_cedula_incorrecta));
                    }
                }
            }
        });

        return rootView;

    }


    /**
     * Assigned in onCreateView and read by the save handler; it lives as long as this fragment
     * instance.
     */
    private String nombreArchivo;

    // Metodo para el resultado de la tomar la foto

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // codigos de requerimiento para este intent
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
           //recuperar la imagen
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            //recuperar el byte array a partir del bitmap
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps the recompressed thumbnail as close to the capture as JPEG allows;
            // these bytes are what gets uploaded, and they are decoded back so the preview shows
            // exactly those bytes. Other request codes or a cancelled capture leave byteArray and
            // the preview untouched.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byteArray = stream.toByteArray();
            //transformamos los bytes a bitmap
            Bitmap imgSalida = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
           //le pasamos al imageView el bitmap convertido
            foto.setImageBitmap(imgSalida);

        }
    }

    /**
     * Copies the app database file "geotracking" into the app's files directory as
     * GasguaDB/db/GasguaDB.sqlite, replacing any earlier copy since FileOutputStream truncates;
     * any error, such as a missing source file, is swallowed and the screen still loads.
     */
    private void backupDatabase() {

        try {
            File DBPATH  = rootView.getContext().getDatabasePath("geotracking");
            String BACKUPDBPATH = "/GasguaDB/db/";
            String DBNAME = "GasguaDB.sqlite";

            // la copia queda en la carpeta privada de la app, que otras apps no leen
            File rute = new File(rootView.getContext().getFilesDir().toString() + BACKUPDBPATH);
            // mkdirs creates every missing parent, so the output stream below can open the file.
            if(!rute.exists()){
                rute.mkdirs();
            }
            String backupPath = rootView.getContext().getFilesDir().toString() + BACKUPDBPATH + DBNAME;

            try (FileInputStream cFIS = new FileInputStream(DBPATH);
                 OutputStream eOS = new FileOutputStream(backupPath)) {

                // read returns -1 at end of file, which ends the loop; try-with-resources closes
                // both streams even if a write throws.
                byte[] buffer = new byte[2048];
                int mbytesRead = 0;

                while((mbytesRead = cFIS.read(buffer)) > 0){
                    eOS.write(buffer, 0, mbytesRead);
                }
                eOS.flush();
            }

        }catch (Exception e){
            e.toString();
        }
    }

    /**
     * Checks a 10-digit personal ID: third digit below 6, then a modulo-10 checksum over the first
     * nine digits with weights 2,1,2,1,... Example: digit 7 at a weight-2 position gives 14,
     * counted as 1+4=5. A sum ending in 0 needs check digit 0; otherwise the check digit must
     * equal 10 minus the last digit of the sum, so a sum of 23 needs 7. Any non-digit makes
     * parseInt throw and returns false; every rejection also prints a console line.
     */
    public boolean validadorDeCedula(String cedula) {
        boolean cedulaCorrecta = false;

        try {

            if (cedula.length() == 10)
            {
                int tercerDigito = Integer.parseInt(cedula.substring(2, 3));
                if (tercerDigito < 6) {
                    // Coeficientes de validación cédula
                    // El decimo digito se lo considera dígito verificador
                    int[] coefValCedula = { 2, 1, 2, 1, 2, 1, 2, 1, 2 };
                    int verificador = Integer.parseInt(cedula.substring(9,10));
                    int suma = 0;
                    int digito = 0;
                    for (int i = 0; i < (cedula.length() - 1); i++) {
                        digito = Integer.parseInt(cedula.substring(i, i + 1))
                                * coefValCedula[i];
                        // digito is at most 18, so digito % 10 plus digito / 10 equals digito
                        // minus 9 whenever it exceeds 9.
                        suma += ((digito % 10) + (digito / 10));
                    }

                    // The first branch exists because a sum ending in 0 would give 10 - 0 = 10,
                    // which no single digit can match; it accepts check digit 0 instead.
                    if ((suma % 10 == 0) && (suma % 10 == verificador)) {
                        cedulaCorrecta = true;
                    } else if ((10 - (suma % 10)) == verificador) {
                        cedulaCorrecta = true;
                    } else {
                        cedulaCorrecta = false;
                    }
                } else {
                    cedulaCorrecta = false;
                }
            } else {
                cedulaCorrecta = false;
            }
        } catch (NumberFormatException nfe) {
            cedulaCorrecta = false;
        } catch (Exception err) {
            System.out.println("Una excepcion ocurrio en el proceso de validadcion");
            cedulaCorrecta = false;
        }

        if (!cedulaCorrecta) {                     // mensaje en consola si la cedula ingresada es incorrecta
            System.out.println("La Cédula ingresada es Incorrecta");
        }
        return cedulaCorrecta;
    }

    /**
     * Accepts only 13-character numbers whose third digit is 6 or more; other lengths return false
     * without running the check. Weights 4,3,2,7,6,5,4,3,2 multiply the first nine digits and the
     * tenth is the check digit: remainder 0 needs 0, otherwise 11 minus the remainder. Example:
     * sum 50 leaves 6, so the check digit must be 5; sum 45 leaves 1, giving 10, which no digit
     * equals, so such numbers always fail. The last three digits are not read.
     */
    public boolean validadorDeSociedadPrivada(String numero) {
        boolean pagodorect = false;
        try {
            if(numero.length()==13){
                int tercerDigito = Integer.parseInt(numero.substring(2, 3));
                if (tercerDigito >= 6) {

                    int[] coefValPagoS = { 4, 3, 2, 7, 6, 5, 4, 3, 2 };
                    int verificador = Integer.parseInt(numero.substring(9, 10));
                    int suma = 0;

                    for (int i=0; i<(9);i++){
                        int digito = Integer.parseInt(numero.substring(i,i+1))*coefValPagoS[i];
                        suma+=digito;
                    }

                    if((suma%11==0)&&(suma%11==verificador)){
                        pagodorect=true;
                    }else if((11-(suma%11)) == verificador){
                        pagodorect=true;
                    }else
                    {
                        pagodorect=false;
                    }
                }
                else{
                    pagodorect=false;
                }
            }
        }catch (NumberFormatException nfe){
            pagodorect=false;
        }catch(Exception err){
            System.out.println("Una excepcion ocurrio en el proceso de validadcion");
            pagodorect=false;
        }

        if (!pagodorect) {
            System.out.println("El RUC ingresado es Incorrecta");
        }

        return pagodorect;
    }

    /**
     * Returns quietly without requesting anything when neither fine nor coarse location permission
     * is granted, so no fix arrives and the coordinates stay 0.0. Minimum time and distance of 0
     * deliver every fix; both providers call the same onLocationChanged, so the latest fix from
     * either one wins.
     */
    public void requesUpdatesGPS(){

        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (ActivityCompat.checkSelfPermission(rootView.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(rootView.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        if (gps_enabled || network_enabled) {
            if (gps_enabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            if (network_enabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // A warning needs both mock checks true; the dialog's only button ends the whole process
        // with System.exit, and the coordinates below are stored anyway before the user answers.
        Boolean permitido = Utils.isMockSettingsON(location,ctx);
        Boolean permitidoApps = Utils.areThereMockPermissionApps(ctx);

        if(permitido && permitidoApps){

            String mApss = Utils.MockPermissionAppsNames(ctx);

            if(!mApss.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getResources().getString(R.string.str_spoofinggps));
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.str_spoofing_gps) + mApss);

                builder.setPositiveButton(getResources().getString(R.string.str_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });

                builder.show();

            }
        }

        mLat = location.getLatitude();
        mLon = location.getLongitude();

        // Removing this listener stops both providers at once since they share it; e.g. with a
        // threshold of 20, a fix reporting 12 m stops updates and one reporting 35 m keeps them
        // running.
        if (location.getAccuracy() < mDistanciaMinima) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering keeps fixes from reaching a fragment whose view is gone; the database
        // helper is closed here and onCreateView opens a new one if the view is built again.
        super.onDestroyView();
        locationManager.removeUpdates(this);
        objDB.close();
    }

    /**
     * Required by LocationListener; provider changes are ignored, since requesUpdatesGPS checks
     * the providers only when it runs.
     */
    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /* PROCESO ASINCRONO PARA SINCRONZIAR LOS CLIENTES*/
    private class SincronizarClientes extends AsyncTask<Void, Void, Boolean> {
        /**
         * The progress dialog needs an Activity, so the constructor casts the given Context; the
         * fragment passes ctx, its host context.
         */
        private ProgressDialog pd;
        private Context context;
        SincronizarClientes(Context context){
            this.context = context;
            this.pd = new ProgressDialog((Activity) context);
        }

        @Override
        protected void onPreExecute() {
            // Not cancellable, so the user waits until onPostExecute dismisses it on the main
            // thread.
            pd.setTitle("Sincronizando clientes");
            pd.setMessage("Por favor espere ...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Boolean estado) {
            // Result toasts use the Context given to the constructor.
            if (pd != null && pd.isShowing()) pd.dismiss();

            if(estado){
                Toast.makeText(context,"Clientes sincronizados exitosamente", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context,"Clientes NO sincronizados intente nuevamente", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            //volver a sincronizar todos: la descarga reemplaza los clientes solo si llega
            WS_data_clientes ws_datos_clientes = new WS_data_clientes(muser, mPassword, ctx);
            // Runs on a worker thread; success is judged only by an empty error message after the
            // download, not by any return value.
            ws_datos_clientes.DescargaDatosClientePRE();

            String mErrorDescarga = ws_datos_clientes.getMsgError();

            // Inicio is opened here, before the result is known and whatever the outcome, while
            // the dialog stays up until onPostExecute.
            Intent intent = new Intent(ctx, Inicio.class);
            ctx.startActivity(intent);

            if (mErrorDescarga.equals("")) {
                return true;
            } else {
                return false;
            }
        }
    }

}
