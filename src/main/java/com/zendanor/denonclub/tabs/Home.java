/*
 * Main tabbed screen. onCreate starts a background location lookup and a cover-art registration,
 * registers a Bluetooth receiver, and reads the search extras from its intent. It then builds the
 * music and radio tabs, plus a third tab in the travel app, with icons chosen by app name. The
 * static tabHost, mcontext, lat/lng and currentTab let other classes read the location and active
 * tab and restart the radio through static methods. The options menu opens settings or runs
 * ExitAppTask, which turns off notifications, resets the widget, clears the image cache and ends
 * the process.
 */
package com.zendanor.denonclub.tabs;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendanor.denonclub.AboutActivity;
import com.zendanor.denonclub.AccountsActivity;
import com.zendanor.denonclub.AppRater;
import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.Denonwidget;
import com.zendanor.denonclub.MyLocation;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.bluetooth.BluetoothBroadcastReceiver;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlaylistManagement;
import com.zendanor.denonclub.radio.IP_Builder;
import com.zendanor.denonclub.radio.ImageLoader;
import com.zendanor.denonclub.radio.RadioCoverArtActivity;
import com.zendanor.denonclub.radio.RadioService;
import com.zendanor.denonclub.radio.RadioTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class Home extends TabActivity implements
		android.widget.TabHost.OnTabChangeListener {
	protected static final String TAG = "HOME";
	static TabHost tabHost;
	static String currentTab;
	/**
	 * Set in onCreate. SetDefaultsTask, clearTheCache and resetWidget read it, so they need an
	 * onCreate to have run first.
	 */
	static Context mcontext;
	/**
	 * Stays -1 until GetLocationTask geocodes a location, so readers see -1 while no fix has been
	 * found or the lookup failed.
	 */
	public static double lat = -1;
	public static double lng = -1;
	String bestProvider;
	Geocoder geocoder;
	LocationManager lm;
	Intent home;
	String defaultnpbar;
	String radiosearch;
	String gotomusic;
	/**
	 * One-element arrays hold the extra strings so they can be passed on to the tab intents below.
	 */
	String[] search_string = new String[1];
	String[] radio_search_string = new String[1];
	MyLocation myLocation = new MyLocation();
	boolean musicsearch = false;
	boolean isradiosearch = false;
	IP_Builder ip_builder = new IP_Builder();
	RadioCoverArtActivity rca = new RadioCoverArtActivity();
	BluetoothBroadcastReceiver BTRCVR = new BluetoothBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mcontext = this;
		// A window feature has to be requested before any content is set, so this comes ahead of
		// the tab setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.i(TAG, "Geocoder present? = " + Geocoder.isPresent());
		// The location lookup runs only when a Geocoder is available. Any failure is just logged,
		// and onCreate carries on.
		if (Geocoder.isPresent()) {
			try {
				GetOurLocation();
			} catch (Exception e) {
				Log.e(TAG, "Error getting location: " + e);
			}
		}
		try {
			String myurl = ip_builder.getCoverartRegisterURL();
			rca.startJSONParsingTask(myurl);
		} catch (Exception e) {
			Log.e(TAG, "Error trying to get coverart register with Tunein: "
					+ e);
		}
		BTRCVR.registerSelf(DenonMobile.getContext());
		this.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		// check for intent searched string
		try {
			// With no extras at all, getExtras returns null and the call throws. That is caught,
			// search_string[0] stays null, and so no search is flagged.
			search_string[0] = getIntent().getExtras().getString("searchtext");
		} catch (Exception e) {
			musicsearch = false;
		}
		if (search_string[0] == null) {
			musicsearch = false;

		} else {
			musicsearch = true;
			// The extra is removed once read, so later reads of this intent find no search; the
			// copy in search_string[0] still goes to the music tab.
			getIntent().removeExtra("searchtext");
		}

		// check for radio menu search string
		try {
			radio_search_string[0] = getIntent().getExtras().getString(
					"radiosearchtext");
		} catch (Exception e) {
			isradiosearch = false;
		}
		if (radio_search_string[0] == null) {
			isradiosearch = false;

		} else {
			isradiosearch = true;
			// add this to the radio nav history
			RadioGroup2Activity.radionavhistory.add("Radio Search");
			RadioTabActivity.SetNavigationBar("Radio Search");
			getIntent().removeExtra("radiosearchtext");
			Log.i(TAG, "Switched to Radio TAB");

		}
		// check if first time running
		String path = Environment.getExternalStorageDirectory().toString();
		path = path + "/RadioImageCache/";
		// A missing cover-art file in RadioImageCache marks a first run. SetDefaultsTask creates
		// that file, so the defaults are set only once.
		File file = new File(path, Nowplayingbar.getNPCoverArt());
		if (file.exists() == false) {
			// do the job for the first time
			setDefaults();
		}

		// instantiate tab icons
		int music_tab = R.drawable.ic_tab_music;
		int radio_tab = R.drawable.ic_tab_radio;

		int third_tab = R.drawable.ic_tab_travel;
		int third_tab_name = R.string.tab_lyrics;

		String app_type = getString(R.string.app_name);

		// Icons default to the audio set. Travel switches to blue icons and the travel label, club
		// to orange icons, and any other app name keeps the defaults.
		if (app_type.equalsIgnoreCase(getString(R.string.audio))) {
			// music tab icon
			music_tab = R.drawable.ic_tab_music;
		}

		else if (app_type.equalsIgnoreCase(getString(R.string.travel))) {
			music_tab = R.drawable.ic_tab_music_blue;
			radio_tab = R.drawable.ic_tab_radio_blue;
			third_tab = R.drawable.ic_tab_travel;
			third_tab_name = R.string.tab_travel;

		}

		else if (app_type.equalsIgnoreCase(getString(R.string.club))) {
			music_tab = R.drawable.ic_tab_music_orange;
			radio_tab = R.drawable.ic_tab_radio_orange;
			third_tab_name = R.string.tab_lyrics;
		}

		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		// create button tabs
		tabHost.setBackgroundResource(R.drawable.tabs_behind_background);
		tabHost.getTabWidget().setBackgroundResource(
				R.drawable.tabs_behind_background);

		tabHost.setFocusable(false);

		View tabview1 = setTabView(R.string.tab_music, music_tab);
		tabview1.setFocusable(false);
		// The music tab passes on searchtext, which may be null, so MusicGroup1Activity opens
		// either the search results or the main music screen.
		tabHost.addTab(tabHost
				.newTabSpec("musictab1")
				.setIndicator(tabview1)
				.setContent(
						new Intent(this, MusicGroup1Activity.class)
								.putExtra("searchtext", search_string[0])
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		View tabview2 = setTabView(R.string.tab_radio, radio_tab);
		tabview2.setFocusable(false);
		tabHost.addTab(tabHost
				.newTabSpec("radiotab2")
				.setIndicator(tabview2)
				.setContent(
						new Intent(this, RadioGroup2Activity.class)
								.putExtra("radiosearchtext",
										radio_search_string[0])
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		/**
		 * TRAVEL APP TAB 3
		 */
		
		// EXTRA TAB FOR TRAVEL
		if (app_type.equalsIgnoreCase(getString(R.string.travel))) {

			// Built only in the travel app, where third_tab_name and third_tab were set above.
			View tabview4 = setTabView(third_tab_name, third_tab);

			tabHost.addTab(tabHost
					.newTabSpec("eqtab3")
					.setIndicator(tabview4)
					.setContent(
							new Intent(this, EqGroup3Activity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		}


		// Every tab is shown off, then only the starting tab is shown on: radio (index 1) after a
		// radio search, music (index 0) otherwise.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_background_off);
		}

		if (isradiosearch == true) {
			tabHost.getTabWidget().setCurrentTab(1);
			tabHost.getTabWidget().getChildAt(1)
					.setBackgroundResource(R.drawable.tab_background_on);

		} else {
			tabHost.getTabWidget().setCurrentTab(0);
			tabHost.getTabWidget().getChildAt(0)
					.setBackgroundResource(R.drawable.tab_background_on);

		}

		try {
			defaultnpbar = getIntent().getExtras().getString("defaultnpbar");
		} catch (Exception e) {
		}

		// Any non-null value, whatever its text, resets the now-playing defaults again.
		if (defaultnpbar != null) {
			setDefaults();
		}
		try {
			radiosearch = getIntent().getExtras().getString("radiosearch");
		} catch (Exception e) {
		}

		// The radio search text is handed to RadioGroup2Activity as its URL before the host
		// switches to the radio tab.
		if (isradiosearch == true) {
			RadioGroup2Activity.SetURL(radio_search_string[0]);
			tabHost.setFocusable(false);
			tabHost.setCurrentTab(1);
			tabHost.setFocusable(false);
		}
		try {
			gotomusic = getIntent().getExtras().getString("gotomusic");
		} catch (Exception e) {
		}
		// Any non-null gotomusic selects the music tab. Because this runs after the radio-search
		// switch, music wins when both extras are present.
		if (gotomusic != null) {
			tabHost.setFocusable(false);
			tabHost.setCurrentTab(0);
			tabHost.setFocusable(false);
		}

		AppRater.app_launched(this);

	}

	/**
	 * Acts only while the radio tab is showing. It resets the radio URL to the main URL, then
	 * selects tab 0 and tab 1 again, because selecting the tab that is already current is not a
	 * change. Any exception, such as tabHost not yet set, is ignored.
	 */
	public static void RestartRadio() {
		try {
			if (tabHost.getCurrentTab() == 1) {
				IP_Builder ipbuilder = new IP_Builder();
				RadioGroup2Activity.SetURL(ipbuilder.getMainURL(DenonMobile
						.getContext()));
				tabHost.setCurrentTab(0);
				tabHost.setCurrentTab(1);
				tabHost.setFocusable(false);
			}

		} catch (Exception e) {
		}
	}

	public void switchTab(int tab) {
		tabHost.setFocusable(false);
		tabHost.setCurrentTab(tab);
		tabHost.setFocusable(false);
	}

	/**
	 * Asynchronous, so lat and lng are filled in later; code that reads them right after onCreate
	 * may still get -1.
	 */
	public void GetOurLocation() {
		new GetLocationTask().execute();
	}

	public static double getLat() {
		return lat;

	}

	public static double getLng() {
		return lng;
	}

	public void setDefaults() {

		new SetDefaultsTask().execute();
	}

	/**
	 * Writes an empty placeholder cover file off the UI thread (creating its folder on a first
	 * run), then resets the now-playing IDs.
	 * The decoded bitmap is discarded, and any failure is silently ignored.
	 */
	class SetDefaultsTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			BitmapFactory.decodeResource(
					mcontext.getResources(),
					R.drawable.nowplaying_album_missing_cover);
			String path = Environment.getExternalStorageDirectory().toString();
			path = path + "/RadioImageCache/";
			new File(path).mkdirs();
			File file = new File(path, Nowplayingbar.getNPCoverArt());
			try {
				OutputStream outStream = new FileOutputStream(file);

				outStream.flush();
				outStream.close();
				// Reached only if the empty file was opened and closed without an exception, so a
				// failed write leaves the IDs as they were.
				Nowplayingbar.SetDefaultIDs();
				Log.i(TAG, "Defaults set for the NowPlayingBar");
			} catch (Exception e) {

			}
			return null;
		}

		protected void onPostExecute(Void result) {

		}
	}

	class GetLocationTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Get the location manager
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Define the criteria how to select the location provider
			// -> use
			// default

			Criteria criteria = new Criteria();

			// Passing false lets a disabled provider be chosen too. In that case
			// getLastKnownLocation may return null, and lat and lng then stay unchanged.
			bestProvider = lm.getBestProvider(criteria, false);

			if (bestProvider != null) {
				Location location = lm.getLastKnownLocation(bestProvider);
				if (location == null) {
					// Location can't be found
					Log.e(TAG, "Location is not found");
				} else {
					geocoder = new Geocoder(Home.this);
					try {
						// At most one address is asked for. lat and lng come from that address,
						// and an empty result throws on get(0), which is caught, leaving both
						// unchanged.
						List<Address> addresses = geocoder.getFromLocation(
								location.getLatitude(),
								location.getLongitude(), 1);

						lat = addresses.get(0).getLatitude();
						lng = addresses.get(0).getLongitude();
						Log.i(TAG, " >>>>> lat: " + lat + ",  longitude: "
								+ lng);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			} else {
				Log.e(TAG, "Location is not found");
			}
			return null;
		}

		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Inflates the tab layout, puts the icon in as the image's background and the text from its
	 * string id, and turns off focus on every part.
	 */
	public View setTabView(int text, int icon) {

		View tabView = LayoutInflater.from(tabHost.getContext()).inflate(
				R.drawable.tabs_bg, null);
		TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
		ImageView img = (ImageView) tabView.findViewById(R.id.tabsImage);
		img.setBackgroundResource(icon);
		img.setFocusable(false);
		tv.setText(this.getString(text));
		tv.setFocusable(false);
		tabView.setFocusable(false);
		return tabView;

	}

	@Override
	public void onTabChanged(String tabId) {
		// Turns every tab off and then the current one on, so only the selected tab is
		// highlighted; tabId is kept for returnActiveTab.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_background_off);
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tab_background_on);
		currentTab = tabId;

	}

	public static String returnActiveTab() {
		return currentTab;
	}

	public void clearTheCache() {
		ImageLoader imageLoader = new ImageLoader(mcontext);

		imageLoader.clearCache();
		Log.i(TAG, "Cleared Cache");

	}

	public void setToRadioTab() {

		tabHost.setCurrentTab(1);

	}

	@Override
	public boolean onSearchRequested() {

		// Home has no parent: the search goes to the tab shown, whose group asks for the text.
		return getCurrentActivity().onSearchRequested();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create the item entries.
		menu.add(this.getString(R.string.settings)).setIcon(
				R.drawable.options_icon_settings);
		menu.add(this.getString(R.string.exit)).setIcon(
				R.drawable.options_icon_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text, so menu titles have to stay distinct from each
		// other.
		if (item.getTitle().equals(this.getString(R.string.settings))) {

			Intent aboutActivity = new Intent(this, AboutActivity.class);

			startActivityForResult(aboutActivity, 0);
		} else if (item.getTitle().equals(this.getString(R.string.account))) {

			Intent accounts_screen_intent = new Intent(this,
					AccountsActivity.class);
			startActivityForResult(accounts_screen_intent, 0);

		} else if (item.getTitle().equals(this.getString(R.string.exit))) {
			Log.e(TAG, "EXITING");
			exitOurApp();
		}

		return true;
	}

	public void exitOurApp() {

		new ExitAppTask().execute();
	}

	/**
	 * onPreExecute turns off both notifications on the UI thread. The widget reset and the cache
	 * clearing run in the background, and onPostExecute then ends the process.
	 */
	public class ExitAppTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			Log.i(TAG, "We are in preexecute... doing stuff...");
			MusicService.notifyerOff();
			RadioService.notifyerOff();

		}

		@Override
		protected Void doInBackground(Void... params) {
			resetWidget();
			clearTheCache();
			return null;
		}

		protected void onPostExecute(Void result) {
			Log.i(TAG, "In postexecute - Exiting.");
			System.exit(0);
			Home.this.finish();
		}
	}

	/**
	 * Broadcasts a reset with mode 0 and status "Stopped" to the widget class. The intent is built
	 * from mcontext, so Home must have been created first.
	 */
	public static void resetWidget() {
		// Put the widget back into its stopped state
		Intent wid = new Intent(mcontext, Denonwidget.class);
		wid.setAction("ACTION_WIDGET_RESET");
		wid.putExtra("mode", 0);
		wid.putExtra("status", "Stopped");
		DenonMobile.getContext().sendBroadcast(wid);
	}

	public static void checkforexit() {
		// The process ends only when PlaylistManagement reports that an exit is under way.
		if (PlaylistManagement.exitingtest()) {
			System.exit(0);
		}
	}
}
