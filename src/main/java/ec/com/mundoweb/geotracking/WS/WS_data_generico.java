/*
 * Calls json_GA_GENERICO with a numeric flag and the user id, and returns the raw JSON reply to
 * the caller through msgError instead of storing it. On success Estado is true and msgError holds
 * the reply text. On failure Estado is false and the same field holds a localized data or
 * connection error.
 */
package ec.com.mundoweb.geotracking.WS;

import android.content.Context;

import ec.com.mundoweb.geotracking.R;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WS_data_generico {

    //***** VARIABLES WEB SERVICES *****//
    private String AMBIENTE         =   "";
    private String namespace        =   "http://tempuri.org/";
    private String url              =   System.getProperty("geotracking.servidor", "http://203.0.113.10/");
    private String usuario;
    private String msgError;
    /**
     * Sent as V_BANDERA; setBandera lets one instance query another flag without rebuilding the
     * endpoint URL.
     */
    private Integer bandera;
    private Context ctx;
    private Boolean Estado;

    //***** CONSTRUCTOR *****//
    public WS_data_generico(String usr, Integer band, Context ctx) {
        this.usuario    = usr;
        this.bandera    = band;
        this.msgError   = "";
        this.ctx        = ctx;
        this.Estado     = false;
        AMBIENTE        = ctx.getResources().getString(R.string.str_ambiente);
        if (AMBIENTE.equals("PRD"))
            url += "WebServiceGA.asmx";
        else
            url += "WebServiceGA_QAS.asmx";
    }

    public void setBandera(Integer bandera) {
        this.bandera = bandera;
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

    //***** DESCARGA DATOS GENERICOS *****//
    public void DescargaDatos() {

        String methodName   = "json_GA_GENERICO";
        String SOAP_ACTION  = "http://tempuri.org/" + methodName;
        // Set true up front; each catch below sets it back to false.
        this.Estado         = true;

        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("V_BANDERA",bandera);
        // V_BANDERA is added before V_USR_ID, the parameter order the request is built with.
        request.addProperty("V_USR_ID",usuario);

        SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport transporte = new AndroidHttpTransport(url);
        try{
            transporte.call(SOAP_ACTION,envelope);
            // A fault or a non-string reply fails here and is reported by the outer catch as a
            // connection error.
            SoapPrimitive resultado_xml =(SoapPrimitive)envelope.getResponse();
            try {
                // Only checks that the response is valid JSON; the raw text is returned in msgError
                JSONObject obJson = new JSONObject(resultado_xml.toString());
                // Because this field carries either the payload or an error text, callers must
                // check getEstado before reading it.
                msgError = resultado_xml.toString();
            } catch (Exception err) {
                this.Estado = false;
                this.msgError =  ctx.getString(R.string.str_error_datos);
            }
        } catch(Exception ex) {
            this.Estado = false;
            this.msgError =  ctx.getString(R.string.str_error_conexion);
        }

    }

}
