/*
 * Sends one invoice request to factura_GA with a voucher id, a settlement id and a data string,
 * and reports the invoice number the service returns. For each key of the reply, it reads FACTURA
 * from the first array element into msgError and shows it in a long Toast on the main thread. Any
 * network or parsing failure leaves "P" in msgError instead. Both catches and the success path set
 * Estado true, so the outcome is told apart by msgError.
 */
package ec.com.mundoweb.geotracking.WS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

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

public class WS_facturar {

    //***** VARIABLES WEB SERVICES *****//
    private String AMBIENTE     =   "";
    private String methodName   =   "factura_GA";
    /**
     * Built during field initialization, so it relies on methodName being declared above it.
     */
    private String soapAction   =   "http://tempuri.org/" + methodName;
    private String namespace    =   "http://tempuri.org/";
    private String url          =   System.getProperty("geotracking.servidor", "http://203.0.113.10/");
    private String V_Pn_comproba;
    private String V_Pn_liquidacion;
    private String V_objDatos;
    private String msgError;
    private Context ctx;
    private Boolean Estado;

    //***** CONSTRUCTOR *****//
    public WS_facturar(String comprobante, String liquidacion, String datos, Context ctx) {
        this.V_Pn_comproba     = comprobante;
        this.V_Pn_liquidacion  = liquidacion;
        this.V_objDatos        = datos;
        this.msgError          = "";
        this.ctx               = ctx;
        this.Estado            = false;
        AMBIENTE               = ctx.getResources().getString(R.string.str_ambiente);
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
        Estado = estado;
    }

    public void generaFactura() {

        // Starts false and becomes true only after the reply parses as a JSON object or a catch
        // runs.
        this.Estado = false;

        SoapObject request = new SoapObject(namespace, methodName);
        request.addProperty("V_Pn_comproba",V_Pn_comproba);
        request.addProperty("V_Pn_liquidacion",V_Pn_liquidacion);
        request.addProperty("V_objDatos",V_objDatos);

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
                // Set as soon as the reply parses; a reply with no keys leaves it true with
                // msgError unchanged, which is "" on a fresh instance.
                this.Estado = true;
                SQLiteDatabase db = mDB.getWritableDatabase();

                while (temp.hasNext()) {
                    String key = temp.next();
                    // Each key must map to a non-empty array whose first object has a FACTURA
                    // value; otherwise the catch turns the result into "P". Only element 0 is
                    // read.
                    jsonArray = obJson.getJSONArray(key);
                    JSONObject mivar = jsonArray.getJSONObject(0);
                    // A local variable that is effectively final, so the anonymous Runnable below
                    // can capture it.
                    String Facturano    = mivar.getString("FACTURA");
                    // With several keys, msgError ends as the last key's number and one Toast is
                    // posted per key. Example: {"R":[{"FACTURA":"001"}]} leaves msgError "001".
                    msgError            = Facturano;
                    // el aviso va al hilo principal: la factura también se pide desde hilos sin Looper
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, Facturano, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception err) {
                // "P" marks the invoice as pending
                this.msgError =  "P";
                Estado = true;
            } finally {
                mDB.close();
            }
        } catch(Exception ex) {
            // Reached when the call or the cast fails, or when close in the finally throws; in
            // that last case an invoice number already stored is replaced by "P".
            this.msgError =  "P";
            Estado = true;
        }

    }

}
