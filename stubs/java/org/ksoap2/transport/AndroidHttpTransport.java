// Stand-in for ksoap2-android's AndroidHttpTransport: posts the envelope over HTTP with its
// SOAPAction header and hands the answer's body back to the envelope. A SOAP fault comes back in
// the envelope; any other failure throws.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class AndroidHttpTransport {
    private final String url;

    public AndroidHttpTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(60000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = con.getOutputStream()) {
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        if (code != 200 && code != 500) throw new IOException("HTTP " + code);
        try (InputStream in = code == 200 ? con.getInputStream() : con.getErrorStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            if (body == null) throw new IOException("No SOAP Body in the answer");
            envelope.parseBody(body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            con.disconnect();
        }
    }
}
