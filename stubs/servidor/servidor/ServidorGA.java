// Stand-in for the company's server, which can't be had here: a small HTTP server on loopback that
// answers the SOAP 1.1 methods the app calls (WebServiceGA.asmx, WebServiceGA_QAS.asmx and
// UploadService.asmx) and the positions' form post (gasgua/json-data/setpos.php). It works on its
// own store, loaded from datos.json beside it; rows marked _USR belong to one user, rows marked
// _ROL to the roles named; keys that start with _ are the store's own and are not sent. What the app sends is kept in the lists below.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServidorGA {
    private static final String NS = "http://tempuri.org/";
    private final HttpServer http;
    private JSONObject datos;
    private int ultimaFactura;
    public final List<JSONObject> pedidos = new ArrayList<>();
    public final List<JSONObject> visitas = new ArrayList<>();
    public final List<JSONObject> posiciones = new ArrayList<>();
    public final List<JSONObject> facturas = new ArrayList<>();
    public final Map<String, byte[]> archivos = new HashMap<>();

    public ServidorGA(int puerto) throws IOException {
        reiniciar();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/WebServiceGA.asmx", this::soap);
        http.createContext("/WebServiceGA_QAS.asmx", this::soap);
        http.createContext("/UploadService.asmx", this::soap);
        http.createContext("/gasgua/json-data/setpos.php", this::posiciones);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void detener() {
        http.stop(0);
    }

    /** Loads the store again from datos.json and forgets what was received. */
    public synchronized void reiniciar() {
        try (InputStream in = ServidorGA.class.getResourceAsStream("datos.json")) {
            datos = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        ultimaFactura = 100;
        pedidos.clear();
        visitas.clear();
        posiciones.clear();
        facturas.clear();
        archivos.clear();
    }

    public synchronized JSONArray tabla(String nombre) {
        return datos.optJSONArray(nombre);
    }

    private void soap(HttpExchange ex) throws IOException {
        String metodo = "";
        try {
            Element body = (Element) leerXml(ex.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
            Element llamada = primero(body);
            metodo = llamada.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Element e = primero(llamada); e != null; e = siguiente(e)) {
                p.put(e.getLocalName(), "true".equals(e.getAttribute("xsi:nil")) ? null : e.getTextContent());
            }
            String resultado = atender(metodo, p);
            String cuerpo = "<" + metodo + "Response xmlns=\"" + NS + "\">"
                    + (resultado == null ? "" : "<" + metodo + "Result>" + escapar(resultado) + "</" + metodo + "Result>")
                    + "</" + metodo + "Response>";
            responder(ex, 200, "text/xml; charset=utf-8", sobre(cuerpo));
        } catch (Exception e) {
            responder(ex, 500, "text/xml; charset=utf-8", sobre("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escapar(metodo + ": " + e) + "</faultstring></soap:Fault>"));
        }
    }

    private synchronized String atender(String metodo, Map<String, String> p) throws JSONException {
        String usuario = p.get("V_USR_ID");
        switch (metodo) {
            case "login_GA": {
                JSONArray filas = new JSONArray();
                JSONObject u = usuario(usuario);
                if (u != null && u.getString("USR_CLAVE").equals(p.get("V_USR_CLAVE"))) filas.put(u);
                return new JSONObject().put("USUARIO", filas).toString();
            }
            case "json_GA":
                return tablas(usuario, "CLIENTE", "PRODUCTO", "GESTION", "LISTAPRECIO", "POLITICA", "LQ", "CIUDAD", "CANCLIENTE", "PRESUPUESTO");
            case "json_GA_autoventa":
                return tablas(usuario, "CLIENTE", "PRODUCTO", "LISTAPRECIO", "POLITICA", "LQ", "STOCKENTREGA", "GESTION", "CIUDAD", "CANCLIENTE");
            case "json_GA_entregador":
                return tablas(usuario, "PEDIDOSENTREGA", "LQ", "STOCKENTREGA", "GESTION", "CARTERA");
            case "json_GA_CLIENTE":
                return tablas(usuario, "CLIENTE");
            case "json_GA_GENERICO":
                return new JSONObject().put("JSON_GENERICO", "20".equals(p.get("V_BANDERA")) ? tabla("RUTAS") : buscarClientes(usuario)).toString();
            case "recnped_GA":
                agregar(pedidos, new JSONArray(p.get("V_JSON_DATOS")));
                return "OK";
            case "recnvis_GA":
                agregar(visitas, new JSONArray(p.get("V_JSON_DATOS")));
                return "OK";
            case "UploadFile":
                archivos.put(p.get("fileName"), Base64.getDecoder().decode(p.get("bytes")));
                return null;
            case "recCLI_GA":
                return crearCliente(p);
            case "updCLI_GA_PHP":
                return actualizarCliente(p);
            case "factura_GA": {
                String numero = String.format("001-001-%09d", ++ultimaFactura);
                facturas.add(new JSONObject().put("FACTURA", numero).put("COMPROBANTE", p.get("V_Pn_comproba"))
                        .put("LIQUIDACION", p.get("V_Pn_liquidacion")).put("LINEAS", new JSONArray(p.get("V_objDatos"))));
                return new JSONObject().put("FACTURA", new JSONArray().put(new JSONObject().put("FACTURA", numero))).toString();
            }
            default:
                throw new IllegalArgumentException("Método desconocido");
        }
    }

    private JSONObject usuario(String id) throws JSONException {
        JSONArray usuarios = tabla("USUARIO");
        for (int i = 0; i < usuarios.length(); i++) {
            if (usuarios.getJSONObject(i).getString("USR_ID").equals(id)) return new JSONObject(usuarios.getJSONObject(i).toString());
        }
        return null;
    }

    /** The user's rows of each table, without the store's own marks; LQ carries today's date. */
    private String tablas(String usuario, String... nombres) throws JSONException {
        JSONObject u = usuario(usuario);
        String rol = u == null ? "" : u.getString("USR_TIPO");
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject respuesta = new JSONObject();
        for (String nombre : nombres) {
            JSONArray filas = new JSONArray();
            JSONArray todas = tabla(nombre);
            for (int i = 0; i < todas.length(); i++) {
                JSONObject fila = new JSONObject(todas.getJSONObject(i).toString());
                if (!fila.optString("_USR", usuario).equals(usuario) || !(" " + fila.optString("_ROL", rol) + " ").contains(" " + rol + " ")) continue;
                for (String marca : new ArrayList<>(fila.keySet())) {
                    if (marca.startsWith("_")) fila.remove(marca);
                }
                if (nombre.equals("LQ")) fila.put("FECHA_ACUTAL", hoy);
                filas.put(fila);
            }
            respuesta.put(nombre, filas);
        }
        return respuesta.toString();
    }

    private JSONArray buscarClientes(String texto) throws JSONException {
        String t = texto == null ? "" : texto.toUpperCase();
        JSONArray encontrados = new JSONArray();
        JSONArray clientes = tabla("CLIENTE");
        for (int i = 0; i < clientes.length(); i++) {
            JSONObject c = clientes.getJSONObject(i);
            if (!t.isEmpty() && (c.getString("CLI_ID").toUpperCase().contains(t) || c.getString("CLI_RUC_CEDULA").contains(t)
                    || c.getString("CLI_NOMBRE").toUpperCase().contains(t))) {
                encontrados.put(new JSONObject().put("CLI_ID", c.getString("CLI_ID")).put("CLI_RUC_CEDULA", c.getString("CLI_RUC_CEDULA"))
                        .put("CLI_NOMBRE", c.getString("CLI_NOMBRE")).put("RUT_ID", c.getString("RUT_ID")));
            }
        }
        return encontrados;
    }

    private String crearCliente(Map<String, String> p) throws JSONException {
        JSONArray clientes = tabla("CLIENTE");
        int codigo = 0;
        for (int i = 0; i < clientes.length(); i++) {
            if (clientes.getJSONObject(i).getString("CLI_RUC_CEDULA").equals(p.get("txtRUC_Cedula"))) return "El cliente ya existe";
            codigo = Math.max(codigo, clientes.getJSONObject(i).getInt("CLI_CODIGO"));
        }
        codigo++;
        String canal = "";
        JSONArray canales = tabla("CANCLIENTE");
        for (int i = 0; i < canales.length(); i++) {
            if (String.valueOf(canales.getJSONObject(i).getInt("CCL_CODIGO")).equals(p.get("canCliente"))) canal = canales.getJSONObject(i).getString("CCL_NOMBRE");
        }
        String telefono = p.get("txtTelefono") == null || p.get("txtTelefono").isEmpty() ? p.get("txtCelular") : p.get("txtTelefono");
        clientes.put(new JSONObject().put("CLI_CODIGO", codigo).put("CLI_ID", "C" + codigo).put("CLI_NOMBRE", p.get("txtNombre"))
                .put("CLI_RUC_CEDULA", p.get("txtRUC_Cedula")).put("CLI_DIRECCION", p.get("txtDireccion")).put("CLI_TELEFONO1", telefono)
                .put("CLI_CIUDAD", p.get("txtCiudad")).put("CLI_MAIL", p.get("txtCorreo")).put("CLI_NOMBRECOM", p.get("txtNombreComercial"))
                .put("RUT_CODIGO", 0).put("RUT_ID", "").put("CLI_LATITUD", Double.parseDouble(p.get("clilatitud")))
                .put("CLI_LONGITUD", Double.parseDouble(p.get("clilongitud"))).put("CLI_LISTAPRE", 1).put("CLI_POLITICAS", 1)
                .put("CLI_ACTUALIZAR", 0).put("CLI_CANAL", canal).put("CLI_SALDO", 0).put("_REFERENCIA", p.get("txtReferencia"))
                .put("_FOTO", p.get("foto")).put("_USR", p.get("V_USR_ID")));
        return "OK";
    }

    private String actualizarCliente(Map<String, String> p) throws JSONException {
        JSONArray clientes = tabla("CLIENTE");
        for (int i = 0; i < clientes.length(); i++) {
            JSONObject c = clientes.getJSONObject(i);
            if (String.valueOf(c.getInt("CLI_CODIGO")).equals(p.get("pCLI_CODIGO"))) {
                c.put("CLI_NOMBRE", p.get("pCLI_NOMBRE")).put("CLI_DIRECCION", p.get("pCLI_DIRECCION")).put("CLI_TELEFONO1", p.get("pCLI_TELEFONO1"))
                        .put("CLI_MAIL", p.get("pCLI_MAIL")).put("CLI_NOMBRECOM", p.get("pCLI_NOMBRECOM")).put("CLI_CANAL", p.get("pCAN_NOMBRE"))
                        .put("CLI_LATITUD", Double.parseDouble(p.get("clilatitud"))).put("CLI_LONGITUD", Double.parseDouble(p.get("clilongitud")))
                        .put("CLI_ACTUALIZAR", 0);
                return "OK";
            }
        }
        return "Cliente no existe";
    }

    private void posiciones(HttpExchange ex) throws IOException {
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String respuesta;
        try {
            String json = null;
            for (String par : cuerpo.split("&")) {
                if (par.startsWith("JSON=")) json = URLDecoder.decode(par.substring(5), "UTF-8");
            }
            synchronized (this) {
                agregar(posiciones, new JSONArray(json));
            }
            respuesta = "{\"ESTADO\":\"OK\"}";
        } catch (Exception e) {
            respuesta = "{\"ESTADO\":\"ERROR\"}";
        }
        responder(ex, 200, "application/json", respuesta);
    }

    private static void agregar(List<JSONObject> lista, JSONArray filas) throws JSONException {
        for (int i = 0; i < filas.length(); i++) lista.add(filas.getJSONObject(i));
    }

    private static org.w3c.dom.Document leerXml(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
    }

    private static Element primero(Node padre) {
        Node n = padre.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element siguiente(Node nodo) {
        Node n = nodo.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String sobre(String cuerpo) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + cuerpo + "</soap:Body></soap:Envelope>";
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
