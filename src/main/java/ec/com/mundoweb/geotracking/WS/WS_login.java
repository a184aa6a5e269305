/*
 * Checks a user id and password against login_GA. On a usable reply, it stores the returned user
 * record in the local USUARIO table with USR_CLAVE blanked. Success is Estado true with msgError
 * set to "BYPASS". Failure leaves Estado false and puts a localized data or connection error in
 * msgError.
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

public class WS_login {

    //***** VARIABLES WEB SERVICES *****//
    private String AMBIENTE         =   "";
    private String methodName       =   "login_GA";
    private String soapAction       =   "http://tempuri.org/" + methodName;
    private String namespace        =   "http://tempuri.org/";
    private String url              =   System.getProperty("geotracking.servidor", "http://203.0.113.10/");
    private String usuario;
    private String contrasena;
    private String msgError;
    private Context ctx;
    private Boolean Estado;


    //***** CONSTRUCTOR *****//
    public WS_login(String usr, String clv, Context ctx) {
        this.usuario    = usr;
        this.contrasena = clv;
        this.msgError   = "";
        this.ctx        = ctx;
        this.Estado     = false;
        AMBIENTE        = ctx.getResources().getString(R.string.str_ambiente);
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

    //***** VERIFICAR LA CLAVE DEL USUARIO *****//
    public void VerificaIngreso() {

        // Starts false and only the loop body sets it true, so a reply with no keys counts as a
        // failed login without any error text being set.
        this.Estado     = false;
        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("V_USR_ID",usuario);
        request.addProperty("V_USR_CLAVE",contrasena);

        SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport transporte = new AndroidHttpTransport(url);
        try{
            transporte.call(soapAction,envelope);
            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();
            ManejadorDB mDB = new ManejadorDB(ctx);
            try {
                JSONObject obJson = new JSONObject(resultado_xml.toString());
                Iterator<String> temp = obJson.keys();
                JSONArray jsonArray;
                SQLiteDatabase db = mDB.getWritableDatabase();

                while (temp.hasNext()) {
                    String key = temp.next();
                    // Each key must map to an array with at least one object; an empty array
                    // throws at getJSONObject(0) and becomes a data error with Estado false.
                    jsonArray = obJson.getJSONArray(key);
                    // la clave no se guarda en el dispositivo
                    jsonArray.getJSONObject(0).put("USR_CLAVE", "");
                    // onDelete runs before onInsert on each pass. Whatever it removes is already
                    // gone if the insert then throws, and with several keys the last key's record
                    // is the one inserted last.
                    mDB.onDelete(db,"USUARIO");
                    mDB.onInsert(db,"USUARIO",jsonArray.getJSONObject(0));
                    // A fixed success marker that callers can compare against along with Estado.
                    this.msgError  =  "BYPASS";
                    this.Estado    = true;
                }
            } catch (Exception err) {
                this.msgError =  ctx.getString(R.string.str_error_datos);
            } finally {
                mDB.close();
            }
        } catch(Exception ex) {
            // Estado is not touched here: it is still false from the start, except when close in
            // the finally throws after a successful insert, which leaves Estado true with this
            // text replacing "BYPASS".
            this.msgError =  ctx.getString(R.string.str_error_conexion);
        }

    }

}
