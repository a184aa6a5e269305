// Stand-in for the Zebra Link-OS SDK's UrlPrinterDiscoverer: there is no radio here, so a search
// finds no printer and ends at once.
package com.zebra.sdk.printer.discovery;

public class UrlPrinterDiscoverer {
    public static void findPrinters(String url, DiscoveryHandler handler) throws DiscoveryException {
        handler.discoveryFinished();
    }
}
