// Stand-in for ksoap2-android's SoapFault: the fault string of a SOAP 1.1 fault answer.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
