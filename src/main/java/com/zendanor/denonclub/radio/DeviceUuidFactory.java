package com.zendanor.denonclub.radio;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Gives a UUID for this installation. It is made at random on first use and kept in a
 * preferences file, so it stays the same across launches.
 */
public class DeviceUuidFactory {

	protected static final String TAG = "DeviceUuidFactory";
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static volatile UUID uuid;

	public DeviceUuidFactory(Context context) {

		// The volatile field lets later calls skip the lock once the id is known. The second check
		// inside the lock stops two first callers from each making a different id.
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						// Use the id already stored for this install
						uuid = UUID.fromString(id);
					} else {
						uuid = UUID.randomUUID();
						// commit() writes synchronously, so the new id is stored before the
						// constructor returns.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
						Log.i(TAG, "Wrote new device id to Prefs file");
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
