// Stand-in for a Zebra printer reached over Bluetooth (a device): what it is sent goes to a file
// per printer address, zebra-<address>.zpl, in the folder named by the system property
// zebra.carpeta (the temp folder by default), so that a run can read the ZPL.
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BluetoothConnection implements Connection {
    private final String macAddress;
    private FileOutputStream out;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public static File archivo(String macAddress) {
        String carpeta = System.getProperty("zebra.carpeta", System.getProperty("java.io.tmpdir"));
        return new File(carpeta, "zebra-" + macAddress.replace(':', '-') + ".zpl");
    }

    public boolean isConnected() {
        return out != null;
    }

    public void open() throws ConnectionException {
        try {
            out = new FileOutputStream(archivo(macAddress));
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    public void write(byte[] data) throws ConnectionException {
        if (out == null) throw new ConnectionException("Connection is not open");
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    public void close() throws ConnectionException {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            out = null;
        }
    }
}
