/*
 * Lets the user type a search text and, on pressing the search button, downloads two data sets for
 * it in the background and opens the route change screen with them. BuscarDatos shows a blocking
 * progress dialog, then runs two downloads through one web-service object, first with flag 20 and
 * then with 21, and parses both responses. When the second response holds at least one element
 * under JSON_GENERICO, both raw strings become the arguments of a new CambioRuta that replaces the
 * content frame. An empty list only shows a message.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Administracion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;

import ec.com.mundoweb.geotracking.R;
import ec.com.mundoweb.geotracking.WS.WS_data_generico;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarClienteCambioRuta extends Fragment {


    // Objeto que almacena los datos de las rutas
    private JSONObject objDataRutas;
    /**
     * Parsed second response, whose JSON_GENERICO array decides whether the screen changes.
     */
    private JSONObject objDataClientes;

    // creacion de objetos
    private ViewGroup rootView;
    private Button btnBuscar;
    private TextInputEditText txtTexto;
    private Dialog dialog;

    /**
     * Taken in onCreateView and used later by the background task to swap in CambioRuta.
     */
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Invoca a la clase donde se ha implementado el fragmento
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_buscar_cliente_cambio_ruta, container, false);

        btnBuscar = (Button) rootView.findViewById(R.id.btnBuscar);
        txtTexto = (TextInputEditText) rootView.findViewById(R.id.txtTexto);


        mFragmentManager = getFragmentManager();

        // Each tap builds a new task because an AsyncTask instance can run only once.
        btnBuscar.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task casts this context to Activity, both for the progress dialog and for
                // runOnUiThread, so the fragment must sit in an Activity.
                BuscarDatos iniciar = new BuscarDatos(rootView.getContext());
                iniciar.execute();

            }
        });


        return rootView;
    }

    /**
     * Descarga la información del web service
     */
    private class BuscarDatos extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ProgressDialog pd;


        BuscarDatos(Context context) {
            // En el constructor incializamos las variables globales
            this.context = context;
            this.pd = new ProgressDialog((Activity) this.context);
        }

        @Override
        protected void onPreExecute() {

            pd.setTitle("Consultando datos");
            pd.setMessage("Por favor espere ...");
            // The dialog cannot be dismissed by the user, so further taps are blocked until both
            // downloads finish.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (pd.isShowing())
                pd.dismiss();
            // The result comes from getEstado, read after the second download, or is false when
            // a response is not valid JSON.
            if (!result.booleanValue()) {
                Toast.makeText(context, "Verificar la conexión a internet", Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {


            int bandera = 20;

            // The search text is read when the background work starts, and the same object serves
            // both downloads, with only its flag changed in between.
            WS_data_generico objWS = new WS_data_generico(txtTexto.getText().toString(), bandera, rootView.getContext());
            objWS.DescargaDatos();

            // The routes response is read out before the second download runs on the same object.
            String mensaje = objWS.getMsgError();

            //Obtener Clientes
            bandera = 21;
            objWS.setBandera(bandera);
            objWS.DescargaDatos();
            String mensaje_clientes = objWS.getMsgError();

            try {

                // If either response is not valid JSON, nothing is navigated and the failure
                // message is shown.
                objDataRutas = new JSONObject(mensaje);
                objDataClientes = new JSONObject(mensaje_clientes);


                // Only the JSON_GENERICO key is acted on; a response without it changes no screen
                // and shows no message.
                Iterator<String> iterKeysClientes = objDataClientes.keys();
                for(;iterKeysClientes.hasNext();) {
                    String keyStrClientes = iterKeysClientes.next();
                    if (keyStrClientes.equals("JSON_GENERICO")) {
                        JSONArray dataArrayClientes = objDataClientes.getJSONArray(keyStrClientes);

                        if (dataArrayClientes.length() == 0) {
                            // El Toast debe mostrarse en el hilo de la interfaz
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "No existen datos encontrados", Toast.LENGTH_LONG).show();
                                }
                            });
                        }else if(dataArrayClientes.length() >= 1) {
                            CambioRuta fragment = new CambioRuta();

                            Bundle datosAEnviar = new Bundle();
                            // The raw strings are passed rather than the parsed objects, and
                            // CambioRuta parses them again. These keys must match the ones it
                            // reads, or it falls back to "{}" and fails on the missing
                            // JSON_GENERICO.
                            datosAEnviar.putString("datosRutas", mensaje);
                            datosAEnviar.putString("datosClientes", mensaje_clientes);
                            fragment.setArguments(datosAEnviar);

                            mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.replace(R.id.frame_container, fragment);
                            // Adding the transaction to the back stack lets Back return to the
                            // search screen.
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return objWS.getEstado();
        }

    }

}
