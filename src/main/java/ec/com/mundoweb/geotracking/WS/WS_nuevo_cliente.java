/*
 * Sends one new-client record to a SOAP web service and reports whether the server accepted it.
 * The constructor only stores the form values and the environment code. crearCliente then picks
 * the endpoint, packs the fields into a recCLI_GA request, makes a blocking HTTP call and turns
 * the reply into a Boolean. On false, getMsgError gives the reason.
 */
package ec.com.mundoweb.geotracking.WS;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WS_nuevo_cliente {

    private String txtRUC_Cedula;
    private String txtNombre;
    private String txtDireccion;
    private String txtTelefono;
    private String txtCelular;
    private String txtCorreo;
    private String txtNombreComercial;
    private String txtCiudad;
    private String txtReferencia;
    private Integer canalCliente;
    private String clilatitud;
    private String clilongitud;
    /**
     * Set to true here and overwritten by each crearCliente call, which returns it.
     */
    private Boolean Estado;
    /**
     * Written only on failure, with either the server's non-OK reply or the exception text.
     */
    private String msgError;
    private String AMBIENTE;
    private String user;
    private String foto;

     public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public WS_nuevo_cliente(String txtRUC_Cedula, String txtNombre, String txtDireccion,
                            String txtTelefono, String txtCelular, String txtCorreo,
                            String txtNombreComercial, String txtReferencia, Integer canalCliente,
                            String clilatitud, String clilongitud, String txtCiudad, String ambiente,
                            String user, String foto) {
        AMBIENTE="";
        Estado = true;
        this.txtRUC_Cedula = txtRUC_Cedula;
        this.txtNombre = txtNombre;
        this.txtDireccion = txtDireccion;
        this.txtTelefono = txtTelefono;
        this.txtCelular = txtCelular;
        this.txtCorreo = txtCorreo;
        this.txtNombreComercial = txtNombreComercial;
        this.txtCiudad = txtCiudad;
        this.txtReferencia = txtReferencia;
        this.canalCliente = canalCliente;
        this.clilatitud = clilatitud;
        this.clilongitud = clilongitud;
        // Must not be null, because crearCliente calls equals on it outside the try block.
        AMBIENTE=ambiente;
        this.user=user;
        this.foto=foto;

    }

    public Boolean crearCliente() {

        String  URL;
        // Only the exact, case-sensitive code PRD selects WebServiceGA.asmx. Any other value, even
        // empty, selects the QAS service on the same base address.
        if(AMBIENTE.equals("PRD")){
            URL= System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA.asmx";
        }else{
            URL= System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA_QAS.asmx";
        }

        String NAMESPACE = "http://tempuri.org/";
        String METHOD_NAME = "recCLI_GA";
        String SOAP_ACTION = "http://tempuri.org/recCLI_GA";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("txtRUC_Cedula", txtRUC_Cedula);
        request.addProperty("txtNombre", txtNombre);
        request.addProperty("txtDireccion", txtDireccion);
        request.addProperty("txtTelefono", txtTelefono);
        request.addProperty("txtCelular", txtCelular);
        request.addProperty("txtCorreo", txtCorreo);
        request.addProperty("txtNombreComercial", txtNombreComercial);
        request.addProperty("txtCiudad", txtCiudad);
        request.addProperty("txtReferencia", txtReferencia);
        // The wire keys canCliente and V_USR_ID differ from the field names and must match the
        // remote method's parameter names.
        request.addProperty("canCliente", canalCliente);
        request.addProperty("clilatitud", clilatitud);
        request.addProperty("clilongitud", clilongitud);
        request.addProperty("V_USR_ID", user);
        request.addProperty("foto", foto);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        AndroidHttpTransport transporte = new AndroidHttpTransport(URL);
        try {

            transporte.call(SOAP_ACTION, envelope);
            // A reply that is not a primitive makes this cast throw, and the catch below records
            // that as a failure.
            SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
            String res = resultado.toString();
            // Success needs the reply text to be exactly OK. Any other text is kept as the error
            // message.
            if (res.equals("OK")) {
                Estado = true;
            } else {
                Estado = false;
                msgError =resultado.toString();
            }
        } catch (Exception e) {
            Estado = false;
            msgError =e.toString();
        }

        return Estado;
    }
}
