package com.zendanor.denonclub;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finds the device position for a caller: the newest last known network or GPS location when
 * there is one, otherwise the first update from an enabled provider, waiting at most
 * TIMEOUT ms. The answer goes to LocationResult.gotLocation, null when no position was found.
 */
public class MyLocation {

	private static final String TAG = "MyLocation";

	/**
	 * 20000 ms, so the caller waits at most 20 seconds for a first update.
	 */
	private static final long TIMEOUT = 20000;

	/**
	 * The fields hold a single request, and each call to getLocation overwrites them.
	 */
	LocationManager lm;
	LocationResult locationResult;
	Handler handler;
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * Returns false when no provider can be asked; gotLocation has then already been called.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// A last known fix of any age is returned at once, and no updates are requested then.
			Location last = getLastLocation();
			if (last != null) {
				result.gotLocation(last);
				return true;
			}

			// A device without one of the providers throws here; that provider is then off.
			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (IllegalArgumentException e) {
			}
			try {
				network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (IllegalArgumentException e) {
			}
			// With no provider on, gotLocation(null) runs on the caller's thread before this
			// method returns.
			if (!gps_enabled && !network_enabled) {
				result.gotLocation(null);
				return false;
			}

			// Updates and the timeout are delivered on the main thread, whatever thread asks.
			if (gps_enabled) {
				// minTime 0 and minDistance 0 ask for the first fix as soon as possible; the
				// listener stops after that fix.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			}
			if (network_enabled) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			}
			handler = new Handler(Looper.getMainLooper());
			// The timeout runs only if no update comes first, because onLocationChanged removes
			// it.
			handler.postDelayed(timeout, TIMEOUT);
			return true;
		} catch (SecurityException e) {
			Log.e(TAG, "No permission to read the location: " + e);
			result.gotLocation(null);
			return false;
		}
	}

	/**
	 * The newer of the last known GPS and network locations, or null.
	 */
	private Location getLastLocation() {
		Location gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (gps_loc != null && net_loc != null) {
			return (gps_loc.getTime() > net_loc.getTime()) ? gps_loc : net_loc;
		}
		return (gps_loc != null) ? gps_loc : net_loc;
	}

	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// The first update from either provider wins. Removing the timeout and both providers'
			// updates keeps gotLocation from being called twice.
			handler.removeCallbacks(timeout);
			lm.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * No update came in time: give up and report whatever is known by now.
	 */
	Runnable timeout = new Runnable() {
		public void run() {
			// A fix that reached a provider's last known location in the meantime is still
			// reported; otherwise the answer is null.
			lm.removeUpdates(locationListener);
			Location last = null;
			try {
				last = getLastLocation();
			} catch (SecurityException e) {
				Log.e(TAG, "No permission to read the location: " + e);
			}
			locationResult.gotLocation(last);
		}
	};

	/**
	 * Receives the answer of getLocation.
	 */
	public static abstract class LocationResult {
		/**
		 * Called on the main thread for updates and the timeout, and on the caller's thread for
		 * immediate answers.
		 */
		public abstract void gotLocation(Location location);
	}
}
