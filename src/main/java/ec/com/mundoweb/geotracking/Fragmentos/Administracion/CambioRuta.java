package ec.com.mundoweb.geotracking.Fragmentos.Administracion;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ec.com.mundoweb.geotracking.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the zone, agent and route spinners from the route data, and lets the user pick one client
 * from the client data.
 */
public class CambioRuta extends Fragment {

    // Objeto que almacena los datos de las rutas
    private JSONObject objDataRutas;

    // Objeto que almacena los datos de los clientes
    private JSONObject objDataClientes;

    // Spinner de seleccion
    private Spinner spnZona;
    private Spinner spnAgente;
    private Spinner spnRutas;

    private TextView txtClienteSeleccionado;

    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Invoca a la clase donde se ha implementado el fragmento
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_cambio_ruta, container, false);

        txtClienteSeleccionado = (TextView) rootView.findViewById(R.id.txtClienteSeleccionado);
        spnZona = (Spinner) rootView.findViewById(R.id.spnZona);
        spnAgente = (Spinner) rootView.findViewById(R.id.spnAgente);
        spnRutas = (Spinner) rootView.findViewById(R.id.spnRutas);

        // Recibir los datos transferidos del fragment BuscarClienteCambioRuta
        Bundle datosRecuperar = getArguments();
        // Without an argument "{}" is used, and then getJSONArray("JSON_GENERICO") throws, leaving
        // all spinners empty.
        String mensaje = datosRecuperar.getString("datosRutas", "{}");
        String mensaje_clientes = datosRecuperar.getString("datosClientes", "{}");


        try {
            objDataRutas = new JSONObject(mensaje);
            objDataClientes = new JSONObject(mensaje_clientes);




            // REGION - Construcción del Spinner ZONAS
            // Creando el Spinner zonas
            List<String> dataZonas = new ArrayList<String>();
            // The three spinners read the same array. Each keeps distinct values in first-seen
            // order, e.g. zones A, B, A give A, B.
            JSONArray dataArrayZonas = objDataRutas.getJSONArray("JSON_GENERICO");
            for (int i = 0; i < dataArrayZonas.length(); i++) {
                JSONObject jobject = dataArrayZonas.getJSONObject(i);
                String value_zona = jobject.getString("ZON_NOMBRE");

                if (!dataZonas.contains(value_zona)) {
                    dataZonas.add(value_zona);
                }
            }
            ArrayAdapter adapter_zonas = new ArrayAdapter(rootView.getContext(), android.R.layout.simple_spinner_item, dataZonas);
            adapter_zonas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnZona.setAdapter(adapter_zonas);
            // Fin del objeto Spinner ZONAS

            // REGION - Construccion del Spinner AGENTES
            // Creando el Spinner agentes
            List<String> dataAgentes = new ArrayList<String>();
            // Each list is deduplicated on its own, so equal positions in two spinners need not
            // come from the same row.
            JSONArray dataArrayAgencia = objDataRutas.getJSONArray("JSON_GENERICO");
            for (int i = 0; i < dataArrayAgencia.length(); i++) {
                JSONObject jobject = dataArrayAgencia.getJSONObject(i);
                String value_agente = jobject.getString("AGE_NOMBRE");

                if (!dataAgentes.contains(value_agente)) {
                    dataAgentes.add(value_agente);
                }
            }
            ArrayAdapter adapter_agentes = new ArrayAdapter(rootView.getContext(), android.R.layout.simple_spinner_item, dataAgentes);
            adapter_agentes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnAgente.setAdapter(adapter_agentes);
            // Fin del objeto Spinner Agentes


            // REGION - Construccion del Spinner RUTAS
            // Creando el Spinner RUTAs
            List<String> dataRutas = new ArrayList<String>();
            JSONArray dataArrayRuta = objDataRutas.getJSONArray("JSON_GENERICO");
            for (int i = 0; i < dataArrayRuta.length(); i++) {
                JSONObject jobject = dataArrayRuta.getJSONObject(i);
                // RUT_ID itself is the visible text of the route spinner.
                String value_ruta = jobject.getString("RUT_ID");

                if (!dataRutas.contains(value_ruta)) {
                    dataRutas.add(value_ruta);
                }
            }
            ArrayAdapter adapter_ruta = new ArrayAdapter(rootView.getContext(), android.R.layout.simple_spinner_item, dataRutas);
            adapter_ruta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnRutas.setAdapter(adapter_ruta);
            // Fin del objeto Spinner RUTAs



            /**
             * Lectura de los objetos JSON retornados
             */

            int i;

            // Iterando los objetos json generados
            Iterator<String> iterKeys = objDataClientes.keys();
            for(;iterKeys.hasNext();) {

                // Obtener el titulo del objeto JSON
                String keyStr = iterKeys.next();

                // Validando cada objeto JSON capturado
                if (keyStr.equals("JSON_GENERICO")) {

                    // Crear el JSONArray
                    JSONArray dataArray = objDataClientes.getJSONArray(keyStr);

                    if (dataArray.length() == 1) {
                        // Solo existe un cliente
                        JSONObject jobject = dataArray.getJSONObject(0);
                        txtClienteSeleccionado.setText(jobject.getString("CLI_ID") + " - " + jobject.getString("CLI_RUC_CEDULA") + " - " + jobject.getString("CLI_NOMBRE"));
                    }else if(dataArray.length() >= 1) {

                        // Creando el cuadro de dialogo popup_
                        final Dialog dialog;
                        // final so the click listener can close this dialog.
                        dialog = new Dialog(rootView.getContext());
                        dialog.setContentView(R.layout.popup_listadoclientes);
                        dialog.setTitle("Seleccionar un cliente:");
                        // Not cancelable, so the popup closes only when a client is chosen.
                        dialog.setCancelable(false);

                        ListView lstClientes = (ListView) dialog.findViewById(R.id.lstClientes);
                        List<String> datos = new ArrayList<String>();
                        datos.clear();

                        //Obtener los datos para mostrar en el listview
                        for (i = 0; i < dataArray.length(); i++) {
                            JSONObject jobject = dataArray.getJSONObject(i);
                            jobject.keys();
                            // Each entry reads "CLI_ID - CLI_RUC_CEDULA - CLI_NOMBRE". A missing
                            // key in any client stops the loop before the dialog is shown.
                            datos.add(jobject.getString("CLI_ID") + " - " + jobject.getString("CLI_RUC_CEDULA") + " - " + jobject.getString("CLI_NOMBRE"));
                        }

                        //instancias objetos
                        lstClientes.setAdapter(new ArrayAdapter(rootView.getContext(), android.R.layout.simple_list_item_1, datos));

                        //Mostrar los datos en el listview y seleccionar el elemento
                        lstClientes.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                // The whole joined entry is taken, not only the id.
                                String seleccion = parent.getItemAtPosition(position).toString();

                                txtClienteSeleccionado.setText(seleccion);
                                dialog.dismiss();
                            }

                        });

                        dialog.show();
                    }
                }
            }
        } catch (JSONException e) {
            // The spinners are built in order, so a failure leaves every later spinner without an
            // adapter, and the user is told the data is wrong.
            e.printStackTrace();
            Toast.makeText(rootView.getContext(), getResources().getString(R.string.str_error_datos), Toast.LENGTH_LONG).show();
        }

        return rootView;
    }
}
