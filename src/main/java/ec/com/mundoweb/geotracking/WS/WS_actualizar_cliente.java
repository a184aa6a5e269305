/*
 * Sends one client's contact, address, location and channel data to the updCLI_GA_PHP SOAP
 * operation and reports whether the service answered OK. The constructor only stores the values;
 * actualizarCliente makes a blocking HTTP call, picks the endpoint from the environment string,
 * and returns true only for a trimmed OK reply. Any other reply or exception returns false and
 * leaves the text in msgError.
 */
package ec.com.mundoweb.geotracking.WS;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WS_actualizar_cliente {
    /**
     * Only the value PRD selects the production endpoint; any other value selects the QAS one.
     */
    private String AMBIENTE = "";
    private Boolean Estado = true;
    private String pCLI_CEDULA;
    private String pCAN_NOMBRE;
    private String pCLI_CODIGO;
    private String pCLI_NOMBRE;
    private String pCLI_DIRECCION;
    private String pCLI_TELEFONO1;
    private String pCLI_TELEFONO2;
    private String pCLI_MAIL;
    private String pCLI_NOMBRECOM;
    private String pCLI_REF_DIRECCION;
    private Integer canCliente;
    private String clilatitud;
    private String clilongitud;
    /**
     * Set only on failure; a later success leaves it unchanged, so it is null only if no call on
     * this object has failed.
     */
    private String msgError;

    public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    /**
     * The parameter order differs from the field order: pCAN_NOMBRE, pCLI_CEDULA and ambiente come
     * last.
     */
    public WS_actualizar_cliente(String pCLI_CODIGO, String pCLI_NOMBRE, String pCLI_DIRECCION,
                                 String pCLI_TELEFONO1, String pCLI_TELEFONO2, String pCLI_MAIL,
                                 String pCLI_NOMBRECOM, String pCLI_REF_DIRECCION, Integer canCliente,
                                 String clilatitud, String clilongitud, String pCAN_NOMBRE, String pCLI_CEDULA, String ambiente) {

        this.pCLI_CEDULA = pCLI_CEDULA;
        this.pCAN_NOMBRE = pCAN_NOMBRE;
        this.pCLI_CODIGO = pCLI_CODIGO;
        this.pCLI_NOMBRE = pCLI_NOMBRE;
        this.pCLI_DIRECCION = pCLI_DIRECCION;
        this.pCLI_TELEFONO1 = pCLI_TELEFONO1;
        this.pCLI_TELEFONO2 = pCLI_TELEFONO2;
        this.pCLI_MAIL = pCLI_MAIL;
        this.pCLI_NOMBRECOM = pCLI_NOMBRECOM;
        this.pCLI_REF_DIRECCION = pCLI_REF_DIRECCION;
        this.canCliente = canCliente;
        this.clilatitud = clilatitud;
        this.clilongitud = clilongitud;
        this.AMBIENTE=ambiente;
    }

    public Boolean actualizarCliente() {
        String addwsURL = "";
        if (this.AMBIENTE.equals("PRD")) {
            // The base server address comes from the geotracking.servidor system property, falling
            // back to a built-in default, and must end with a slash because the page name is
            // appended directly.
            addwsURL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA.asmx";
        } else {
            addwsURL = System.getProperty("geotracking.servidor", "http://203.0.113.10/") + "WebServiceGA_QAS.asmx";
        }

        String URL = addwsURL;
        // The SOAP action is the tempuri.org namespace followed by the method name, as the service
        // expects.
        String SOAP_ACTION = "http://tempuri.org/updCLI_GA_PHP";
        String METHOD_NAME = "updCLI_GA_PHP";
        SoapObject request;
        SoapSerializationEnvelope envelope;
        //METODO POST
        request = new SoapObject("http://tempuri.org/", METHOD_NAME);
        // Property names must match the web method's parameter names exactly, since the service
        // binds them by name.
        request.addProperty("pCLI_CODIGO", pCLI_CODIGO);
        request.addProperty("pCLI_NOMBRE", pCLI_NOMBRE);
        request.addProperty("pCLI_DIRECCION", pCLI_DIRECCION);
        request.addProperty("pCLI_TELEFONO1", pCLI_TELEFONO1);
        request.addProperty("pCLI_TELEFONO2", pCLI_TELEFONO2);
        request.addProperty("pCLI_MAIL", pCLI_MAIL);
        request.addProperty("pCLI_NOMBRECOM", pCLI_NOMBRECOM);
        request.addProperty("canCliente", canCliente);
        request.addProperty("pCLI_REF_DIRECCION", pCLI_REF_DIRECCION);

        request.addProperty("clilatitud", clilatitud);
        request.addProperty("clilongitud", clilongitud);
        request.addProperty("pCLI_CEDULA", pCLI_CEDULA);
        request.addProperty("pCAN_NOMBRE", pCAN_NOMBRE);

        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The ksoap2 dotNet flag formats the request the way ASP.NET asmx services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport httpTransport;
        httpTransport = new AndroidHttpTransport(URL);

        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // A reply that is not a primitive makes this cast throw, which the catch below turns
            // into false.
            SoapPrimitive sa = (SoapPrimitive) envelope.getResponse();

            // Trimming lets a reply such as " OK" followed by a line break count as success.
            if (sa.toString().trim().equals("OK")) {
                Estado = true;
            } else {
                Estado = false;
                msgError = sa.toString();
            }
        } catch (Exception e) {
            // Network failures, faults and parse errors all end here, and their text is stored as
            // msgError.
            Estado = false;
            msgError = e.toString();
        }
        return Estado;
    }
}
