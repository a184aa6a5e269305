// Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the request of a SoapObject as a
// SOAP 1.1 envelope and reads the answer's body (one result element, none, or a fault).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Base64;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * This stub never reads the field, so it does not change the XML; in ksoap2 it switches
     * serialization to the style .NET services expect.
     */
    public boolean dotNet;
    boolean base64;
    private SoapObject request;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object request) {
        this.request = (SoapObject) request;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        return bodyIn;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\"><soap:Body>")
                .append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
        for (Map.Entry<String, Object> p : request.properties.entrySet()) {
            Object v = p.getValue();
            if (v == null) {
                xml.append('<').append(p.getKey()).append(" xsi:nil=\"true\"/>");
                continue;
            }
            if (v instanceof byte[]) {
                if (!base64) throw new IllegalStateException("Cannot serialize: byte[] needs MarshalBase64");
                v = Base64.getEncoder().encodeToString((byte[]) v);
            }
            xml.append('<').append(p.getKey()).append('>').append(escape(v.toString())).append("</").append(p.getKey()).append('>');
        }
        return xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads the Body element of an answer. */
    public void parseBody(Element body) {
        Element first = firstElement(body);
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName())) {
            Element text = firstElement(first);
            while (text != null && !"faultstring".equals(text.getLocalName())) text = nextElement(text);
            bodyIn = new SoapFault(text == null ? "SOAP fault" : text.getTextContent());
        } else {
            Element result = firstElement(first);
            // Only the first child's text is kept, as a SoapPrimitive, which flattens any nested
            // result; ksoap2 would make a result with child elements a SoapObject.
            bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
        }
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
