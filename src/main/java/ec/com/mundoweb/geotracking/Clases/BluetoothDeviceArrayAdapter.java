/*
 * Shows each Bluetooth device of a list as one row of the platform's two-line list layout. The
 * adapter keeps no state of its own beyond the list it is given.
 */
package ec.com.mundoweb.geotracking.Clases;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per paired printer, with its name above its address.
 */
public class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {

    public BluetoothDeviceArrayAdapter(Context context, List<BluetoothDevice> devices) {
        // The resource id 0 is never used, because getView inflates its own layout instead of
        // relying on ArrayAdapter's default row.
        super(context, 0, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the two-line layout, so it is reused and only its texts are
        // overwritten.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
