package ec.com.mundoweb.geotracking.WS;

import android.content.Context;

import ec.com.mundoweb.geotracking.R;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WS_subir_foto {

    private String AMBIENTE="";
    private String fileName; //Nombre del archivo. Ej: ArchivoEnviado.jpg
    private String contentType; //Tipo de archivo. Ej: image/jpg
    private byte[] bytes; //Es una imagen trasnformada en bytes.
    private String msgError; //Mensaje si existe error
    private Context ctx; //Contexto de la actividad
    private Boolean Estado; //Estado de la subida
    //Variables WS
    private String METHOD_NAME1 = "UploadFile";
    private String SOAP_ACTION1 = "http://tempuri.org/" + METHOD_NAME1;
    private String NAMESPACE1 = "http://tempuri.org/";
    private String URL1 = System.getProperty("geotracking.servidor", "http://203.0.113.10/");

    /**
     * Constructor de la clase WS_subir_foto.
     *
     * @param fileName    Nombre del archivo. Ej: ArchivoEnviado.jpg
     * @param contentType Tipo de archivo. Ej: image/jpg
     * @param bytes       Imagen trasnformada en bytes
     * @param ctx         Contexto de la actividad
     */
    public WS_subir_foto(String fileName, String contentType, byte[] bytes, Context ctx) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.bytes = bytes;
        msgError = "";
        this.ctx = ctx;
        Estado = false;

        AMBIENTE=ctx.getResources().getString(R.string.str_ambiente);
        if(AMBIENTE.equals("PRD")){
            URL1 += "UploadService.asmx";
        }else{
            URL1 += "UploadService.asmx";
        }
    }

    /**
     * Obtener msgError
     *
     * @return msgError
     */
    public String getMsgError() {
        return msgError;
    }

    /**
     * Establecer msgError si hay error
     *
     * @param msgError Mensaje de error si existe
     */
    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    /**
     * Obtener el estado de la subida de la foto.
     *
     * @return Estado boolean de la subida.
     */
    public Boolean getEstado() {
        return Estado;
    }

    /**
     * Establecer el estado de la subida de la foto.
     *
     * @param estado Estado boolean de la subida.
     */
    public void setEstado(Boolean estado) {
        Estado = estado;
    }

    /**
     * Subiendo la foto al servidor.
     */
    public void SubirFoto() {
        Estado = false; //Inicializando la variable estado

        //Declarando los parámetros del servicio
        SoapObject request = new SoapObject(NAMESPACE1, METHOD_NAME1);
        request.addProperty("fileName", fileName);
        request.addProperty("contentType", contentType);
        request.addProperty("bytes", bytes);

        //Seteando SOAP
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport androidHttpTransport = new AndroidHttpTransport(URL1);

        try {
            MarshalBase64 marsh = new MarshalBase64();
            marsh.register(envelope);
            androidHttpTransport.call(SOAP_ACTION1, envelope);
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();

            // El servicio no devuelve contenido cuando la subida es correcta
            if(resultado == null){
                try {
                    Estado=true;
                } catch (Exception e) {
                    msgError = ctx.getString(R.string.str_error_datos);
                }
            }
        } catch (Exception e) {
            msgError = ctx.getString(R.string.str_error_conexion);
        }
    }

}
