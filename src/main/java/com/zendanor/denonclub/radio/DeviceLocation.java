/*
 * Keeps one device latitude and longitude in static fields that every instance shares, with -1
 * meaning "not known yet". The constructor fills them first from a private preferences file, and
 * otherwise asks MyLocation for a fix. MyLocation reports back through the locationResult
 * callback, which writes both statics. A known latitude is written back to the file together with
 * the longitude, so later runs can skip the lookup.
 */
package com.zendanor.denonclub.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.zendanor.denonclub.MyLocation;

/**
 * Acquires the current location upon construction
 *
 */
public class DeviceLocation {

	protected static final String TAG = "DeviceLocation";
	protected static final String PREFS_FILE = "device_location.xml";
	protected static final String PREFS_DEVICE_LAT = "device_lat";
	protected static final String PREFS_DEVICE_LNG = "device_lng";
	/**
	 * -1 is the "unknown" sentinel tested in the constructor and in callers, so a real latitude or
	 * longitude of exactly -1 is treated as missing.
	 */
	public static double lat = -1;
	public static double lng = -1;
	MyLocation myLocation = new MyLocation();
	static Context mcontext;

	public DeviceLocation(Context context) {

		// The check is repeated inside the class lock so that two threads constructing at once
		// load or look up the value only once.
		if (lat == -1) {
			// check to see if it's in the Prefs file first...
			synchronized(DeviceLocation.class) {
				if (lat == -1) {
					SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String saved_lat = settings.getString(PREFS_DEVICE_LAT, null);
					if (saved_lat != null) {
						lat = Double.parseDouble(saved_lat);
						Log.i(TAG, "Found Latitude in Prefs file: " + lat);
					} else {
						// Persists only if lat is no longer -1 once this call returns, meaning the
						// callback has already fired; otherwise nothing is stored and the next
						// construction tries again.
						findCurrentLocation(context);
						saved_lat = String.valueOf(lat);
						// now write it out to preferences
						if (lat != -1)
						{
							settings.edit().putString(PREFS_DEVICE_LAT, saved_lat).putString(PREFS_DEVICE_LNG, String.valueOf(lng)).commit();
							Log.i(TAG, "Wrote Latitude to Prefs file: " + lat);
						}
					}
				}
			}
		}

		// Only reads the stored longitude; no location request is made here, so when nothing is
		// stored lng keeps whatever value it already has.
		if (lng == -1) {
			// check to see if it's in the Prefs file first...
			synchronized(DeviceLocation.class) {
				if (lng == -1) {
					SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String saved_lng = settings.getString(PREFS_DEVICE_LNG, null);
					if (saved_lng != null) {
						lng = Double.parseDouble(saved_lng);
						Log.i(TAG, "Found Longitude in Prefs file: " + lng);
					} else {
						saved_lng = String.valueOf(lng);
						if (lng != -1)
						{
							settings.edit().putString(PREFS_DEVICE_LNG, saved_lng).commit();
							Log.i(TAG, "Wrote Longitude to Prefs file: " + lng);
						}
					}
				}
			}
		}

	}


	
	public void findCurrentLocation(Context context)
	{
		myLocation.getLocation(context, locationResult);
		
	}

	public double getLat() {
		return lat;
	}
	
	public double getLong() {
		return lng;
	}
	
	/**
	 * On a null location both statics keep their previous values, so they stay -1 when no fix has
	 * ever arrived.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
	{
		@Override
		public void gotLocation (Location location)
		{
			if (location != null)
			{
				lat = location.getLatitude();
				lng = location.getLongitude();
				Log.i(TAG, "Longitude: " + lng);
				Log.i(TAG, "Latitude: " + lat);
			}
			else 
			{
				Log.e(TAG, "Unable to detect location.");
			}
		}
	};	

}
