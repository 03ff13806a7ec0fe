package com.zendanor.denonclub.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth broadcast actions BluetoothBroadcastReceiver listens to, next to the media button.
 */
public enum BluetoothIntent {

	/**
	 * Device actions come from BluetoothDevice and adapter actions from BluetoothAdapter;
	 * getAction gives the string to match or to add to a filter.
	 */
	FOUND(BluetoothDevice.ACTION_FOUND),
	ACL_CONNECTED(BluetoothDevice.ACTION_ACL_CONNECTED),
	ACL_DISCONNECTED(BluetoothDevice.ACTION_ACL_DISCONNECTED),
	BOND_STATE_CHANGED(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
	STATE_CHANGED(BluetoothAdapter.ACTION_STATE_CHANGED),
	DISCOVERY_STARTED(BluetoothAdapter.ACTION_DISCOVERY_STARTED),
	DISCOVERY_FINISHED(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

	private final String action;

	private BluetoothIntent(String action) {
		this.action = action;
	}

	/**
	 * The intent action string of this broadcast.
	 */
	public String getAction() {
		return action;
	}
}
