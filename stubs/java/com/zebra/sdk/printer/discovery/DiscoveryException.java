// Stand-in for the Zebra Link-OS SDK's DiscoveryException.
package com.zebra.sdk.printer.discovery;

public class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
        super(message);
    }
}
