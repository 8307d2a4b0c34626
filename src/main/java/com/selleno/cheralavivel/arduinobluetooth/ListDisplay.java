/*
 * Lists the paired Bluetooth devices as "name\naddress" rows, then returns the tapped row's
 * address to the calling activity as an OK result and finishes.
 */
package com.selleno.cheralavivel.arduinobluetooth;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;

public class ListDisplay extends ListActivity {

    /**
     * Key for the address extra; MainActivity reads the result back through this same field.
     */
    static String EXTRA_ADDRESS;

    private BluetoothAdapter bluetoothAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set ListAdapter
        ArrayAdapter<String> newArrayAdapter
                = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the set is empty, so an empty list is shown instead of failing.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter == null
                ? Collections.<BluetoothDevice>emptySet() : bluetoothAdapter.getBondedDevices();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                String devicesName = device.getName();
                String macAddress = device.getAddress();
                newArrayAdapter.add(devicesName + "\n" + macAddress);
            }
        }
        setListAdapter(newArrayAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        //get the text
        String information = ((TextView) v).getText().toString();
        //get the mac address
        String address = information.substring(information.length() - 17);

        Intent result = new Intent();
        result.putExtra(EXTRA_ADDRESS, address);
        setResult(RESULT_OK, result);
        finish();
    }
}
