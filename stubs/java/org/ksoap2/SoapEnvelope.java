// Stand-in for ksoap2-android's SoapEnvelope (the library is not served): only the SOAP 1.1
// version constant and the envelope's outer XML.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
