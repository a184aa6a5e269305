/*
 * Refreshes only the CLIENTE table for one user from the json_GA_CLIENTE service, using the same
 * endpoint choice, request shape and Estado/msgError reporting as the full downloads. Once the
 * reply parses as a JSON object, it calls onDeleteClientes on the writable database. It then
 * inserts each object of the CLIENTE array.
 */
package ec.com.mundoweb.geotracking.WS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ec.com.mundoweb.geotracking.DB.ManejadorDB;
import ec.com.mundoweb.geotracking.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WS_data_clientes {

    //***** VARIABLES WEB SERVICES *****//
    private String AMBIENTE         =   "";
    private String namespace        =   "http://tempuri.org/";
    private String url              =   System.getProperty("geotracking.servidor", "http://203.0.113.10/");
    private String usuario;
    private String contrasena;
    private String msgError;
    private Context ctx;
    private Boolean Estado;

    //***** CONSTRUCTOR *****//
    public WS_data_clientes(String usr, String clv, Context ctx) {
        this.usuario    = usr;
        this.contrasena = clv;
        this.msgError   = "";
        this.ctx        = ctx;
        this.Estado     = false;
        AMBIENTE        = ctx.getResources().getString(R.string.str_ambiente);
        // Only the exact resource value "PRD" selects the production service; any other value goes
        // to QAS.
        if (AMBIENTE.equals("PRD"))
            url += "WebServiceGA.asmx";
        else
            url += "WebServiceGA_QAS.asmx";
    }

    public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public Boolean getEstado() {
        return Estado;
    }

    public void setEstado(Boolean estado) {
        this.Estado = estado;
    }

    //***** DESCARGA DATOS CLIENTES PREVENTA *****//
    public void DescargaDatosClientePRE() {

        String methodName   = "json_GA_CLIENTE";
        String SOAP_ACTION  = "http://tempuri.org/" + methodName;
        // Starts as success and each catch clears it; msgError is not reset, so an earlier error
        // text can remain after a later success.
        this.Estado         = true;

        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("V_USR_ID",usuario);

        SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport transporte = new AndroidHttpTransport(url);
        try{
            transporte.call(SOAP_ACTION,envelope);
            // A fault or a non-string reply fails here, before the database is opened, so local
            // clients stay untouched and the result is a connection error.
            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();
            ManejadorDB mDB = new ManejadorDB(ctx);
            try {
                // Parsing comes before the delete, so text that is not a JSON object fails here
                // and leaves local clients in place.
                JSONObject obJson = new JSONObject(resultado_xml.toString());

                Iterator<String> temp = obJson.keys();
                JSONArray jsonArray;

                SQLiteDatabase db = mDB.getWritableDatabase();
                // los clientes locales se reemplazan solo cuando la descarga llegó
                mDB.onDeleteClientes(db);

                // After the delete has run, a reply with no CLIENTE key inserts nothing. A CLIENTE
                // value that is not an array throws, and whatever onDeleteClientes removed stays
                // removed.
                while (temp.hasNext()) {
                    String key = temp.next();
                    if (key.equals("CLIENTE")) {
                        jsonArray = obJson.getJSONArray(key);
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject mivar = jsonArray.getJSONObject(i);
                            mDB.onInsert(db, key, mivar);
                        }
                    }
                }
            } catch (Exception err) {
                this.Estado = false;
                this.msgError =  ctx.getString(R.string.str_error_datos);
            } finally {
                mDB.close();
            }
        } catch(Exception ex) {
            this.Estado = false;
            this.msgError =  ctx.getString(R.string.str_error_conexion);
        }

    }

}
