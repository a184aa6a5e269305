// Stand-in for the Zebra Link-OS SDK's DiscoveredPrinter.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
}
