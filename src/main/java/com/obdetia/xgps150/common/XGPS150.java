/*
 * Scans the paired Bluetooth devices when constructed, adding every bonded address to the list. It
 * stores the address and name of a device whose name contains XGPS150 in static fields. Because
 * those fields are static, a later match overwrites an earlier one, and the values outlive the
 * object.
 */
package com.obdetia.xgps150.common;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

public class XGPS150 extends PreferenceActivity {

	public static String deviceMacAddress = null;
	public static String deviceName = null;
	
	private BluetoothAdapter bluetoothAdapter = null;

	public ArrayList<String> mArrayList = null;

	@SuppressLint("NewApi")
	public XGPS150() {
		// Check device for Bluetooth Hardware
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mArrayList = new ArrayList<String>();
		// With no adapter the list stays empty and the static fields keep any earlier values.
		if (bluetoothAdapter == null) {
			return;
		}

		if (!bluetoothAdapter.isEnabled())
		{
		}
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				mArrayList.add(device.getAddress());
				if (device.getName() != null && device.getName().matches(".*XGPS150.*")) {
					deviceMacAddress = device.getAddress();
					deviceName = device.getName();
					Log.i("", ".*XGPS150.*");
				}
			}
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
