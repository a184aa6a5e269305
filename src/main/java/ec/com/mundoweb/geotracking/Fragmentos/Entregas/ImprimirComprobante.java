/*
 * Reads the order rows passed in the "objDatos" argument and lists the bonded Bluetooth devices
 * that look like printers. Tapping one and confirming builds a ZPL label from those rows and
 * writes it over a Bluetooth connection on a worker thread. When the activity was started by an
 * NFC tag, onResume reads the tag payload and either reports that the named printer is already
 * bonded or starts URL discovery on another thread. Discovery reports back through
 * discoveryFinished or discoveryError, which both read the friendlyName field that processNfcScan
 * set before discovery began. A bond-state broadcast receiver keeps the list current between
 * onCreateView and onDestroyView.
 */
package ec.com.mundoweb.geotracking.Fragmentos.Entregas;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.UrlPrinterDiscoverer;

import ec.com.mundoweb.geotracking.Clases.BluetoothDeviceArrayAdapter;
import ec.com.mundoweb.geotracking.Clases.Utils;
import ec.com.mundoweb.geotracking.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists bonded Bluetooth devices that pass isBluetoothPrinter and prints a ZPL receipt for the
 * order rows passed in the "objDatos" argument. It is the DiscoveryHandler for NFC-started
 * discovery, which ends by showing whether the scanned printer got paired.
 */
public class ImprimirComprobante extends Fragment implements DiscoveryHandler {
    /**
     * Root of the inflated layout; the posted runnables use it to find views and as the Context
     * for toasts and dialogs.
     */
    private ViewGroup rootView;

    /**
     * The same instance must be passed to unregisterReceiver in onDestroyView, so it is kept in a
     * field rather than a local.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Backs the device list; refreshList clears it and refills it from getPairedPrinters.
     */
    private BluetoothDeviceArrayAdapter adapter;
    private ListView listview;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;
    private byte[] readBuffer;
    private int readBufferPosition;
    private volatile boolean stopWorker;

    /**
     * Kept so that stopSearching does not open a second success dialog while one is showing; the
     * OK button dismisses it and sets it back to null.
     */
    private AlertDialog successDialog;

    // Friendly name of the printer of the last NFC scan
    private String friendlyName;

    /**
     * Parsed once in onCreateView, then walked again by createZplReceipt and createListOfItems
     * each time a label is built.
     */
    private JSONArray objDatos;

    /**
     * Header values for the label; onCreateView copies them from every row in turn, so only the
     * values of the last row remain.
     */
    private String NOMCLI = "";
    private String LQ = "";
    private String PED = "";
    private String FAC = "";
    private String POLITICA = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_imprimir_comprobante, container, false);
        // A missing argument gives the empty default, and parsing it throws a JSONException that
        // the catch below prints, leaving objDatos null.
        String objDatosPedidos = getArguments().getString("objDatos", "");

        try {
            objDatos = new JSONArray(objDatosPedidos);
            // Each pass overwrites the five header fields, so a three-row array leaves the third
            // row's NOMCLI, PED, LQ, PED_ESTADO and POLITICA in place.
            for (int i = 0; i < objDatos.length(); i++) {
                NOMCLI = objDatos.getJSONObject(i).getString("NOMCLI");
                PED = objDatos.getJSONObject(i).getString("PED");
                LQ = objDatos.getJSONObject(i).getString("LQ");
                FAC = objDatos.getJSONObject(i).getString("PED_ESTADO");
                POLITICA = objDatos.getJSONObject(i).getString("POLITICA");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This list is populated with paired printers
        listview = rootView.findViewById(R.id.lvPairedDevices);
        // The list starts with the bonded devices that pass isBluetoothPrinter at this moment;
        // later bond changes reach it through the broadcast receiver.
        adapter = new BluetoothDeviceArrayAdapter(rootView.getContext(), getPairedPrinters());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View vItem, final int position, final long id) {
                final BluetoothDevice item = (BluetoothDevice) listview.getItemAtPosition(position);

                if (item != null && item.getAddress() != null) {
                    // Only a device whose major class passes isBluetoothPrinter gets the print
                    // prompt; any other tap is ignored.
                    if (isBluetoothPrinter(item)) {
                        // Ask user to print the receipt
                        new AlertDialog.Builder(adapter.getContext())
                                .setTitle("Imprimir comprobante")
                                .setMessage(R.string.MainActivity_PrintPrompt)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opening and writing the connection block, so they run
                                        // off the UI thread. Any exception here is printed and
                                        // the user is told the receipt was not printed.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    // The connection is addressed by the device's
                                                    // Bluetooth MAC address taken from the tapped list
                                                    // item.
                                                    Connection printerConnection = new BluetoothConnection(item.getAddress());

                                                    printerConnection.open();

                                                    // closed also when the write or a wait fails
                                                    try {
                                                        try {
                                                            // Errors from the printer lookup are only printed,
                                                            // and the label is still written on the already
                                                            // opened connection.
                                                            ZebraPrinterFactory.getInstance(printerConnection);
                                                        } catch (ConnectionException e) {
                                                            e.printStackTrace();
                                                        } catch (ZebraPrinterLanguageUnknownException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // The whole label, header, items and totals, is
                                                        // produced by createZplReceipt and sent as one write
                                                        // using the platform's default charset.
                                                        printerConnection.write(createZplReceipt().getBytes());

                                                        // Make sure the data got to the printer before closing the connection
                                                        Thread.sleep(1500);
                                                        if (printerConnection instanceof BluetoothConnection) {
                                                            Thread.sleep(1500);
                                                        }
                                                        Thread.sleep(500);
                                                    } finally {
                                                        // The inner finally closes the connection even when
                                                        // the write or a sleep throws; the outer catch then
                                                        // reports the failure.
                                                        printerConnection.close();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // This code runs on the worker thread, so the toast
                                                    // is posted to the view's thread instead of being
                                                    // shown directly.
                                                    rootView.post(new Runnable() {
                                                        public void run() {
                                                            Toast.makeText(rootView.getContext(), "No se pudo imprimir el comprobante", Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // Choosing No only dismisses the dialog; nothing is sent to
                                    // the printer.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
            }
        });

        // Any bond-state change, whether a device was bonded or unbonded, rebuilds the whole list.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };

        // Refresh the list when the bond state of a device changes
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered on the activity, so it must be unregistered in onDestroyView or the activity
        // would keep delivering to a dead view.
        getActivity().registerReceiver(broadcastReceiver, filter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity intent is checked on every resume; processNfcScan removes the NDEF extra
        // after handling it, so the same tag is handled only once.
        processNfcScan(getActivity().getIntent());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void processNfcScan(final Intent intent) {
        // Parse the intent
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // The extra is absent when the activity was not started by an NDEF tag, and the method
        // then does nothing; otherwise the extra is removed at the end so a later resume does not
        // handle the tag again.
        if (rawMsgs != null && rawMsgs.length > 0) {
            // Only process the first message
            NdefMessage ndef = (NdefMessage) rawMsgs[0];
            // Only the first record of the first message is read, and its bytes are decoded with
            // the default charset into the connect string.
            final String payload = new String(ndef.getRecords()[0].getPayload());
            friendlyName = getPrinterFriendlyName(payload);

            // A printer name that is already among the bonded devices just shows a toast, and no
            // discovery is started.
            if (isPrinterPaired(friendlyName)) {
                showAlreadyPaired(friendlyName);
            } else {
                // The searching text and progress bar are shown before the discovery thread
                // starts, and stopSearching hides the bar again when discovery ends.
                startSearching(friendlyName);

                // Start discovery in a separate thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // findPrinters works from the connect string and calls back into this
                            // fragment through the DiscoveryHandler methods.
                            UrlPrinterDiscoverer.findPrinters(payload, ImprimirComprobante.this);
                        } catch (DiscoveryException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // Remove the data from the intent
            intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        }
    }

    /**
     * Update user ui to show that we are attempting to pair the device.
     */
    private void startSearching(final String printerName) {
        // The views are changed inside runOnUiThread so this method works from any thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                TextView tvInfo;

                tvInfo = rootView.findViewById(R.id.tvInfo);

                // With a null name the info text keeps whatever it held before; only its
                // visibility and the progress bar change.
                if (printerName != null) {
                    tvInfo.setText(String.format(getString(R.string.MainActivity_AttemptToPair), printerName));
                }
                tvInfo.setVisibility(View.VISIBLE);

                ProgressBar pb = rootView.findViewById(R.id.pbSearching);
                pb.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Update user ui to show that discovery is finished.
     * If the named printer is already paired, a success dialog is shown.
     */
    private void stopSearching(final String printerName) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Success is judged by checking the bonded devices again after discovery, not by
                // anything reported in foundPrinter.
                if ((printerName != null) && isPrinterPaired(printerName)) {
                    // Let user know we successfully paired
                    if ((successDialog == null) || !successDialog.isShowing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext())
                                .setTitle("Pairing Successful")
                                .setMessage(String.format(getString(R.string.MainActivity_PairSuccessful), printerName))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the field lets the next successful pairing
                                        // create a fresh dialog.
                                        successDialog.dismiss();
                                        successDialog = null;
                                    }
                                });
                        successDialog = builder.create();
                        successDialog.show();
                    }
                }

                TextView tvInfo;
                tvInfo = rootView.findViewById(R.id.tvInfo);
                // Whatever the outcome, the info text returns to the tap-to-pair prompt and the
                // spinner is hidden.
                tvInfo.setText(R.string.MainActivity_TapToPair);
                tvInfo.setVisibility(View.VISIBLE);

                ProgressBar pb = rootView.findViewById(R.id.pbSearching);
                pb.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Let user know that we already paired with this printer
     */
    private void showAlreadyPaired(final String printerName) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The bond check is repeated on the UI thread, so the toast appears only if the
                // printer is still bonded when the runnable runs.
                if ((printerName != null) && isPrinterPaired(printerName)) {
                    // Let user know we already paired with this printer
                    Toast.makeText(rootView.getContext(), String.format(getString(R.string.MainActivity_AlreadyPaired), printerName), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void refreshList() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The adapter is cleared and refilled from the bonded devices, then told to
                // redraw.
                adapter.clear();
                adapter.addAll(getPairedPrinters());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void discoveryFinished() {
        // Uses the name stored by processNfcScan from the last scanned tag.
        stopSearching(friendlyName);
    }

    @Override
    public void discoveryError(String message) {
        // An error ends the search the same way as a normal finish; the success dialog still
        // appears if the printer ended up bonded.
        stopSearching(friendlyName);
    }

    /**
     * Extract the friendly name of printer out of the connect string.
     *
     * @return friendly name
     */
    private String getPrinterFriendlyName(final String connect_string) {
        // The connect string is split on ampersands; for example "a=1&s=Printer01&c=2" yields
        // "Printer01" from the first part that starts with "s=".
        String[] paramItems = connect_string.split("&");
        for (int counter = 0; counter < paramItems.length; counter++) {
            if (paramItems[counter].startsWith("s=")) {
                return paramItems[counter].substring(2);
            }
        }

        // With no "s=" part the name is empty, and it then matches a bonded device only if that
        // device's name is also empty.
        return "";
    }

    /**
     * Determine if a printer has already been paired.
     *
     * @return <true> if printer has already been paired, <false> otherwise
     */
    private boolean isPrinterPaired(final String printer_name) {
        // Compare the name of each paired device.
        Boolean alreadyPaired = false;
        // Names are compared exactly and case-sensitively, and the loop stops at the first bonded
        // device with that name.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device.getName().equals(printer_name)) {
                alreadyPaired = true;
                break;
            }
        }

        return alreadyPaired;
    }

    private ArrayList<BluetoothDevice> getPairedPrinters() {
        // Keep the paired devices that are printers.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        ArrayList<BluetoothDevice> tmpList = new ArrayList<BluetoothDevice>();

        // Each bonded device is kept or dropped by isBluetoothPrinter alone, in the order the
        // adapter's set returns them.
        for (BluetoothDevice device : pairedDevices) {
            if (isBluetoothPrinter(device)) {
                tmpList.add(device);
            }
        }

        return tmpList;
    }

    private boolean isBluetoothPrinter(BluetoothDevice target) {
        // A device counts as a printer when its major class is IMAGING or UNCATEGORIZED.
        return (((target.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) || (target.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED))) ? true : false;
    }

    private String createZplReceipt() {
        String res = "", variable1 = "";

        // The client name is replaced by the result of Utils.remove1 before it is placed on the
        // label.
        NOMCLI = Utils.remove1(NOMCLI);

        // The header is a format pattern with two placeholders, %d for the label length and %s for
        // the date, so any "%" in the client name or payment terms is doubled to print literally.
        String cpclConfigLabel = "^XA^PON^PW400^MNN^LL%d^LH0,0\r\n" +
                // Nombre de la empresa
                "^FO15,50\r\n" +
                "^A0,N,50,50\r\n" +
                "^FD Empresa Demo^FS\r\n" +

                // RUC
                "^FO15,100\r\n" +
                "^A0,N,25,25\r\n" +
                "^FDRUC: 0000000000001^FS\r\n" +

                "^FO15,130\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDConfirmacion de compra^FS\r\n" +

                // Cliente
                "^FO15,170\r\n" +
                "^A0,N,25,25\r\n" +
                "^FDCliente:^FS\r\n" +

                "^FO120,170\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD" + NOMCLI.replace("%", "%%") + "^FS\r\n" +

                // Fecha
                "^FO15,200\r\n" +
                "^A0,N,25,25\r\n" +
                "^FDFecha:^FS\r\n" +

                "^FO120,200\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD%s^FS\r\n" +

                // Forma de pago
                "^FO15,230\r\n" +
                "^A0,N,25,25\r\n" +
                "^FDF. Pago:^FS\r\n" +

                "^FO120,230\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD" + POLITICA.replace("%", "%%") + "^FS\r\n" +

                // Encabezado de items
                "^FO10,273\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD(Cant.) Item^FS\r\n" +

                "^FO290,273\r\n" +
                "^A0,N,25,25\r\n" +
                "^FDValor^FS\r\n" +

                "^FO15,300\r\n" +
                "^GB350,5,5,B,0^FS";

        String zplListOfItems = "";
        float subtotal_0 = 0.f;
        int iterator = 0;
        // Items start 325 dots down; the following ^LH moves the label home there, so each item's
        // ^FO y value is relative to that line.
        int linea = 325;
        String format = String.format("^LH0,%d", linea);
        zplListOfItems += format;

        Map<String, String> listOfItems = createListOfItems();

        // Items print in the order of the rows. The subtotal is the sum of the rounded per-item
        // strings.
        for (String key2 : listOfItems.keySet()) {
            String itemData = listOfItems.get(key2);
            // The subtotal adds the already rounded per-item strings; for example, rows worth
            // "3.00" and "1.25" give 4.25.
            float precioF = Float.parseFloat(itemData);
            subtotal_0 = subtotal_0 + precioF;

            String item = "";

            // Each item uses a 40-dot row, with the name at x 10 and the price at x 320; the third
            // item sits at y 80 below the item home.
            item = "^FO10," + (iterator * 40) + "\r\n" +
                    "^A0,N,20,20\r\n" +
                    "^FD" + key2 + "^FS\r\n" +
                    "^FO320," + (iterator * 40) + "\r\n" +
                    "^A0,N,20,20\r\n" +
                    "^FD$" + itemData + "^FS";

            zplListOfItems += item;
            iterator++;
        }

        float d_pro = 0.f, ice_t = 0.f, iva_2_t = 0.f, irbp_p = 0.f;
        // This second pass covers every row, including zero-quantity rows, which contribute
        // nothing because their quantity and discount are zero.
        for (int i = 0; i < objDatos.length(); i++) {
            try {
                String PRO_NOMBRE = objDatos.getJSONObject(i).getString("PRO_NOMBRE");
                Integer pCantidad = objDatos.getJSONObject(i).getInt("CANPRO");
                Integer DFAC_GRABAIVA = objDatos.getJSONObject(i).getInt("DFAC_GRABAIVA");
                Double d_producto = objDatos.getJSONObject(i).getDouble("DSCPRO");
                // A row with zero quantity has its discount forced to zero; the discount is
                // otherwise added as given, not multiplied by the quantity.
                if (pCantidad == 0) {
                    d_producto = 0.0;
                }
                d_pro += d_producto;

                Double pICE_3 = objDatos.getJSONObject(i).getDouble("ICEPRO");
                Double pICE_2 = objDatos.getJSONObject(i).getInt("CANPRO") * pICE_3;
                // ICE is quantity times the unit ICE, rounded half up to cents for each row before
                // it is summed.
                ice_t += new BigDecimal(pICE_2).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

                Double pPrecio = objDatos.getJSONObject(i).getDouble("PREPRO");
                Double subtotal = objDatos.getJSONObject(i).getInt("CANPRO") * pPrecio;
                Double subtotal_2 = Double.valueOf(new BigDecimal(subtotal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());

                ////////////////////////////////////
                // Base del IVA: subtotal + ICE - descuento
                Double pICEPRO = pICE_3 * pCantidad;
                // The IVA base is the rounded line subtotal plus the rounded ICE minus the
                // discount; for 2 units at 1.50 with ICE 0.10 and discount 0.20 it is 3.00 + 0.20
                // - 0.20 = 3.00.
                Double pSUBTOTALSIV = subtotal_2 + (new BigDecimal(pICEPRO).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() - d_producto);

                Double pIVA = 0.0;
                // IVA is 12 percent of the base, so a base of 3.00 gives 0.36.
                pIVA = (pSUBTOTALSIV * (12 / 100.0));

                // Rows whose DFAC_GRABAIVA is not 1 add no IVA.
                if (DFAC_GRABAIVA != 1) {
                    pIVA = pSUBTOTALSIV * 0.0;
                }

                iva_2_t = (float) (iva_2_t + pIVA);
                ////////////////////////////////////

                Double pIRBPPRO = objDatos.getJSONObject(i).getDouble("IRBPPRO");
                // IRBP is unit IRBP times quantity and is not rounded per row; for example 0.02
                // times 2 adds 0.04.
                irbp_p = (float) (irbp_p + pIRBPPRO * pCantidad);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Each total is rounded half up to two decimals before it is printed and used in the grand
        // total.
        Float subtotal_2final = new BigDecimal(subtotal_0).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        Float descuento = new BigDecimal(d_pro).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        Float iva_2 = new BigDecimal(iva_2_t).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        Float i_t = new BigDecimal(ice_t).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // The totals block starts one empty 40-dot row after the last item; with three items it is
        // 325 + 120 + 40 = 485.
        long lineaActualizado = linea + listOfItems.size() * 40 + 40;
        // The arguments fill, in order, the totals home, subtotal, discount, ICE, IVA, IRBP and
        // total; with 3.00, 0.20, 0.20, 0.36 and 0.04 the total is 3.00 - 0.20 + 0.20 + 0.36 +
        // 0.04 = 3.40.
        variable1 += String.format("^LH0,%d\r\n" +
                "^FO15,1\r\n" +
                "^GB350,5,5,B,0^FS\r\n" +

                "^FO15,15\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDSubtotal^FS\r\n" +

                "^FO175,15\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,45\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDDescuento^FS\r\n" +

                "^FO175,45\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,75\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDICE^FS\r\n" +

                "^FO175,75\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,105\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDIVA^FS\r\n" +

                "^FO175,105\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,135\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDIRBP^FS\r\n" +

                "^FO175,135\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,165\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDTotal^FS\r\n" +

                "^FO175,165\r\n" +
                "^A0,N,30,30\r\n" +
                "^FD$%.2f^FS\r\n" +

                "^FO15,210\r\n" +
                "^A0,N,45,45\r\n" +
                "^FDFirma^FS\r\n" +

                "^FO15,270\r\n" +
                "^GB350,130,2,B^FS\r\n" +

                "^FO15,420\r\n" +
                "^A0,N,22,22\r\n" +
                "^FDConsulte su factura electronica en:^FS\r\n" +

                "^FO15,450\r\n" +
                "^A0,N,22,22\r\n" +
                "^FDhttp://facturacion.example^FS\r\n" +

                "^FO15,480\r\n" +
                "^GB350,5,5,B,0^FS\r\n" +

                "^FO15,500\r\n" +
                "^A0,N,30,30\r\n" +
                "^FDGracias por elegirnos!^FS\r\n" +

                "^FO15,550\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD" + PED + "^FS\r\n" +

                "^FO15,600\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD" + FAC + "^FS\r\n" +

                "^FO15,650\r\n" +
                "^A0,N,25,25\r\n" +
                "^FD" + LQ + "^FS\r\n" +

                "^XZ",
                lineaActualizado,
                subtotal_2final.floatValue(),
                descuento.floatValue(),
                i_t.floatValue(),
                iva_2.floatValue(),
                irbp_p,
                subtotal_2final - descuento + i_t + iva_2 + irbp_p);

        Date nowdate = new Date();
        // The date printed on the label is the device's current date in year/month/day form.
        SimpleDateFormat DateFor = new SimpleDateFormat("yyyy/MM/dd");
        String stringDate = DateFor.format(nowdate);

        // The label length is the totals home plus 700 dots, enough for the signature box and
        // footer that reach y 650 below that home.
        res = String.format("%s%s%s", String.format(cpclConfigLabel, lineaActualizado + 700, stringDate), zplListOfItems, variable1);

        return res;
    }

    private Map<String, String> createListOfItems() {
        // The key is "(quantity) name", kept in the order of the rows. Two rows with the same
        // quantity and the same first 25 characters of name each get their own line.
        Map<String, String> lista = new LinkedHashMap<String, String>();

        // A row missing any needed key throws, and the catch below prints the error and leaves
        // that row off the list.
        for (int i = 0; i < objDatos.length(); i++) {
            try {
                String cantidad = objDatos.getJSONObject(i).getString("CANPRO");
                String nombre = objDatos.getJSONObject(i).getString("PRO_NOMBRE");

                // Names are cut to 25 characters so that they stay clear of the price column.
                if (nombre.length() > 25) {
                    nombre = nombre.substring(0, 25);
                }

                String valor = "";

                Integer pCantidad = objDatos.getJSONObject(i).getInt("CANPRO");

                Double precio = Double.valueOf(objDatos.getJSONObject(i).getDouble("PREPRO"));

                Double res = precio * pCantidad;
                // The line value is price times quantity, rounded half up to cents; for example 3
                // units at 0.335 give 1.005, which rounds to 1.01.
                Double real = new BigDecimal(res).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Items with zero quantity are not listed
                if (pCantidad == 0) {
                    continue;
                }
                // The value is stored as a two-decimal string, which createZplReceipt prints as it
                // is and parses back to add up the subtotal.
                valor = String.format("%.2f", Double.valueOf(real));

                // Key: (quantity) item name - Value: item price
                String clave = "(" + cantidad + ") " + nombre;
                // a trailing space, which the label does not show, keeps a repeated key apart
                while (lista.containsKey(clave)) clave += " ";
                // The map keeps insertion order, so the label lists items in the order of the
                // rows.
                lista.put(clave, valor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lista;
    }

    /**
     * Discovered printers are not collected here; the outcome of discovery is checked in
     * stopSearching against the bonded devices.
     */
    @Override
    public void foundPrinter(DiscoveredPrinter discoveredPrinter) {

    }
}
