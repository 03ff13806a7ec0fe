/*
 * Shows one level of an internet radio directory as a list and lets the user move through it.
 * Static setters such as SetURL, SetPresets and SetNavigationBar are called before a new instance
 * is started as a child of the tab group. The new instance's onCreate then runs JSONParsingTask,
 * which fetches the JSON at m_tunein_URL, flattens its "body" entries and their "children" into
 * string maps, and hands them to myListAdapter. Item clicks push the current URL and title onto
 * RadioGroup2Activity.history and radionavhistory, then open either a deeper list or
 * RadioPlayScreenActivity; onBackPressed pops both stacks to reopen the previous level. In the
 * presets view a long click offers deletion, which runs DeletePresetTask and then reloads the
 * preset list.
 */
package com.zendanor.denonclub.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.tabs.RadioGroup2Activity;
import com.zendanor.denonclub.tabs.TabGroupActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each directory level is a separate instance of this activity, so most state lives in static
 * fields written by one instance and read by the next in onCreate.
 */
public class RadioTabActivity extends ListActivity implements AdapterView.OnItemLongClickListener {
	
	private static final String TAG = "RadioTab::Activity";
	/**
	 * Map keys shared by the parser, the adapter and the click handlers; their values equal the
	 * JSON field names copied in doInBackground, so a row map can be read with either the constant
	 * or the literal.
	 */
	private static final String STATIONNAME = "text";
	private static final String SUBTEXT = "subtext";
	private static final String IMAGE = "image";
	private static final String TYPE = "type";
	
	/**
	 * Context taken from DenonMobile in onCreate; the tasks, toasts and ImageLoader use it after
	 * the activity has started.
	 */
	static Context m_context;
	
	static String OUTLINE_NODE = "outline";
	
	/**
	 * Details of the last clicked row, copied in onListItemClick before they are handed to
	 * RadioPlayScreenActivity.
	 */
	static String stationNAME;
	static String stationINFO;
	static String stationIMAGE;
	static String stationID;
	public static String m_stationImage;
	
	public static String m_latlong = "";
	
	public static String bitrate;

	/**
	 * Builds the service URLs used here: the main list, browse-presets and remove-preset.
	 */
	static IP_Builder ip_builder = new IP_Builder();

	public static String strURL;
	public static String finalURL;
	/**
	 * Rows for the current list; JSONParsingTask replaces it in onPreExecute and fills it in
	 * doInBackground.
	 */
	private ArrayList<HashMap<String, String>> myStations;
	
	/**
	 * URL that the next onCreate loads; it also becomes the history entry when a row leads deeper.
	 */
	static String m_tunein_URL;
	public static String direct;
	public static String stationType;
	String FINALURL;
	public static String is_preset;
	
	Activity activity;
	
	static TextView stationname;
	static TextView info_nowplaying;
	static Button nowplayingbutton;	
	static ImageView image;
	
	static String last_artist_text = "";
	static String last_song_text = null;
	
	private ProgressDialog m_progressDialog;
    
	Handler handler;
	
	/**
	 * True while the list shows saved presets; in that state the adapter enables long-click
	 * deletion and shows the title instead of the logo.
	 */
	static Boolean m_presets = false;
	private String backURL;
	static String m_goBackURL;
	/**
	 * Title shown in the navigation bar for the level being loaded; when it is null, the logo is
	 * shown instead.
	 */
	static String m_navBarText = null;
	
	static ImageView tuneinlogo;
	
	/**
	 * -1.0 means no position is known, and GrabLocationTask then skips geocoding.
	 */
	private static double m_lat = -1.0;
	private static double m_lng = -1.0;
	/**
	 * Locality name from the first geocoder result; it keeps its earlier value when the lookup
	 * fails or returns nothing.
	 */
	private static String state = null;
	String oldstation_id = null;
	int oldsong_id = -1;
	/**
	 * When set, errorListener runs its cleanup once and then clears the flag.
	 */
	private boolean m_error = false;
	
	static ImageButton searchbutton;

	Nowplayingbar npbar = new Nowplayingbar();

	int stopreceiver = 0;
	
	/**
	 * Shared between JSONParsingTask's onPostExecute and its delayed dialog thread, so the dialog
	 * is skipped if loading has already finished.
	 */
	boolean completed = false;
	
	RadioCoverArtActivity rca = new RadioCoverArtActivity();
	
	/**
	 * Must be called before the next instance starts, because onCreate reads the URL only through
	 * the parsing task.
	 */
	public static void SetURL(String strURL){		
		 m_tunein_URL = strURL;
	}
	
	public static void SetPresets(Boolean presets){		
		 m_presets = presets;
	}
	
	/**
	 * Reads the value from RadioGroup2Activity.getLatLon().
	 */
	public static void SetLatLon(String strLatLon){		
		 m_latlong = RadioGroup2Activity.getLatLon();
	}
	
	public static void SetNavigationBar(String strNavBar){		
		 m_navBarText = strNavBar;
		 Log.i(TAG, "Setting m_navBarText to: " + m_navBarText);
	}
	
	/**
	 * Search is handled by the hosting tab group activity, so the request is forwarded to the
	 * parent.
	 */
	@Override
	public boolean onSearchRequested() {
	    getParent().onSearchRequested();

	    return true;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_context = DenonMobile.getContext();
        
        setContentView(R.layout.listplaceholder);

			// Compare the app name with the theme names and pick the
			// matching action bar background.
		ImageView actionbar = (ImageView) findViewById(R.id.image);

		if (getString(R.string.app_name).equals(getString(R.string.audio))) {

			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);

		} else if (getString(R.string.app_name).equals(getString(R.string.travel))) {

			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);

		} else if (getString(R.string.app_name).equals(getString(R.string.club))) {

			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);

		}

        tuneinlogo = (ImageView)findViewById(R.id.tuneinlogo);
        tuneinlogo.setVisibility(View.VISIBLE);
        
		// Cover art view of the Now Playing bar
		image = (ImageView)findViewById(R.id.nowplayingbar_cover);
		
		stationname = (TextView)findViewById(R.id.nowplaying_artist);
		
		info_nowplaying = (TextView)findViewById(R.id.nowplaying_track);
		
		nowplayingbutton = (Button)findViewById(R.id.gotoplayer_button);

        searchbutton = (ImageButton)findViewById(R.id.search_button);
        
        // Add listener to Search Radio button
        searchbutton.setOnClickListener(new gotoradiosearch_clicker());
        
		Button gotoplayer = (Button)findViewById(R.id.gotoplayer_button);
		
		// Add listener to Now Playing Bar button
		gotoplayer.setOnClickListener(new gotoplayer_clicker());
		
		TextView navigation = (TextView)findViewById(R.id.navigation);

		// Seeds the title stack with the home title, so the first level has a name in
		// radionavhistory.
		if(RadioGroup2Activity.radionavhistory.size() <= 0){
			RadioGroup2Activity.radionavhistory.add(getString(R.string.home));
		}
		
		// A known title replaces the logo in the header; with no title, the logo stays.
		if(m_navBarText != null){
			tuneinlogo.setVisibility(View.GONE);
			navigation.setText(m_navBarText);
		}
		else tuneinlogo.setVisibility(View.VISIBLE);

		if(m_navBarText == getString(R.string.home)){
			tuneinlogo.setVisibility(View.VISIBLE);
		}
		
		// On the presets and search screens the logo is hidden; otherwise the title set above is
		// written again.
		if(m_presets == false && m_navBarText != getString(R.string.radio_search)){
			navigation.setText(m_navBarText);
		}
		else tuneinlogo.setVisibility(View.GONE);
		
		// execute only starts the task, so this catch sees failures in starting it; parse errors
		// inside doInBackground are handled there with a toast.
		try {
			startJSONParsingTask();
		} catch (Exception e) {
			Log.e(TAG, "Error parsing.");

			displayError();
		}
	}

	
	/**
	 * Fills m_lat and m_lng from DeviceLocation, then geocodes them into state off the UI thread.
	 */
	public void grabLocation(){
		new GrabLocationTask().execute();
	}
	
	/**
	 * Copies the current artist, track and cover from Nowplayingbar into the bar views found in
	 * onCreate.
	 */
	public void updateNPbar(){
		stationname.setText(Nowplayingbar.getArtist());
		info_nowplaying.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(m_context));
		Log.i(TAG, "UpdatedBar");
	}
	
	/**
	 * Each time the screen becomes visible, it hands this instance to Nowplayingbar and redraws
	 * the bar, so the bar reflects playback that changed elsewhere.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Home.checkforexit();	 
		Nowplayingbar.SetNPbarRADIO(this);
		updateNPbar();
		stopreceiver = 1;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Points the next load at the presets list and starts a fresh instance, which fetches it in
	 * onCreate.
	 */
	void doRefresh(){
		
		SetURL(ip_builder.tuneinBROWSEPRESETS());
		Intent refresh = new Intent(this, RadioTabActivity.class);
		startActivity(refresh);
	}
	/**
	 * Uses the parent as context because this activity runs inside a tab group.
	 */
	public void displayError() {
		Toast.makeText(getParent(), getString(R.string.radio_error_toast),
				Toast.LENGTH_LONG).show();
	

	}
	
	/**
	 * The dialog exists only if loading took longer than 750 ms, so it may be null here.
	 */
	public void dismissProgressDialog() {
		if (m_progressDialog != null) {
			if (m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
			}
		}

	}

	public void startJSONParsingTask() {

		new JSONParsingTask().execute();
	}

	/**
	 * Builds a toast from the bad_station layout; the parser calls it through runOnUiThread
	 * because views must be built on the UI thread.
	 */
	public void ShowToastError() {
		// Inflate the layout for the toast
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.bad_station,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		// Add image to layout
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.denon_launch);

		// Set the text to the layout
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(m_context.getString(R.string.radio_error_toast));

		// Fill toast pop up with layout and inflate
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Pops the current URL and keeps the previous one in backURL. If the history holds no previous
	 * URL, this screen is closed instead.
	 */
	public void back(){
		Log.i(TAG, "BACK");
		if(RadioGroup2Activity.history.size() > 1){
			RadioGroup2Activity.history.remove(RadioGroup2Activity.history.size()-1);
			backURL = RadioGroup2Activity.history.get(RadioGroup2Activity.history.size()-1);
			
		}
		else{
			finish();
		}
	}
	
    /**
     * The top of history is the URL of the level below this one, because onListItemClick pushes
     * the current URL before navigating. Example: Home then Music then Jazz leaves history
     * [homeURL, musicURL] and titles [Home, Music, Jazz]; Back from Jazz reloads musicURL, leaves
     * history [homeURL] and titles [Home, Music], and shows "Music".
     */
    @Override
    public void onBackPressed() {

    	Log.i(TAG, "ONBACKPRESSED");    
    	String backNavText = null;
    	
    	if(RadioGroup2Activity.history.size() > 0){
    		backURL = RadioGroup2Activity.history.get(RadioGroup2Activity.history.size()-1);
    	    RadioGroup2Activity.history.remove(RadioGroup2Activity.history.size()-1);
    	    
			if(RadioGroup2Activity.radionavhistory.size() > 0){
    			RadioGroup2Activity.radionavhistory.remove(RadioGroup2Activity.radionavhistory.size() - 1);
    			backNavText = RadioGroup2Activity.radionavhistory.get(RadioGroup2Activity.radionavhistory.size() - 1);
			}
	    		
	    	// The previous level is rebuilt as a new child instance, and this one then finishes,
	    	// so only one list instance stays in the group.
	    	Intent goback_intent = new Intent(getParent(), RadioTabActivity.class);
	    	SetURL(backURL);
	    	
	    	if(backNavText != null){
	    		SetNavigationBar(backNavText);
	    	}
			
	    	// Returning by Back always leaves presets mode, even when the earlier level was a
	    	// preset list.
	    	SetPresets(false);
	    	((TabGroupActivity)getParent()).startChildActivity("RadioTabActivity", goback_intent);
	    	finish();		
    	}
    	else{
			// With no history left, this is the top level, so the whole tab group closes.
			Log.i(TAG, "Getting ready to exit1");
			dismissProgressDialog();
        	TabGroupActivity parentActivity = (TabGroupActivity) getParent();
        	parentActivity.finish();
    	}
    }
	
	/**
	 * Sends the stop action to the music service only when it is playing; a failure is only
	 * logged.
	 */
	private void stopMusicService() {
		if (MusicService.isPlaying()) {
			try {
				Intent stop_intent = new Intent("com.zendanor.denonclub.music.action.STOP");
				Log.d(TAG, "STOP - Make sure musicplayer is stopped");
				startService(stop_intent);
			} catch (Exception e) {
				Log.e(TAG, "Error trying to STOP musicplayer");
			}
		}
	}

	/**
	 * Stops the radio player only when it is playing; a failure is only logged.
	 */
	private void stopRadioService() {
		if (RadioService.isPlaying()) {
			try {
				Log.i(TAG, "Stopping RadioService...");				
				RadioService.handleStop();
			} catch (Exception e) {
				Log.e(TAG, "Error trying to STOP RadioServicePlayer");
			}
		}
	}

	/**
	 * Runs the cleanup at most once for each time m_error is set, then clears the flag.
	 */
	public void errorListener() {
		if (m_error == true) {
			dismissProgressDialog();
			stopMusicService();
			stopRadioService();
			displayError();
			m_error = false;
		}
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListView listView = getListView();
		super.onListItemClick(l, v, position, id);
		
		// The adapter's getItem returns the row map itself, so it can be cast back here.
		HashMap<String,String> station = (HashMap<String, String>) listView.getItemAtPosition(position);  
		stationNAME = station.get(STATIONNAME);
		stationINFO = station.get(SUBTEXT);
		stationIMAGE = station.get(IMAGE);
		strURL = station.get("URL");		
		String type = station.get(TYPE);
		stationID = station.get("guide_id");
		String showID = station.get("show_id");
		
		String currentTrack = station.get("current_track");
		
		is_preset = station.get("is_preset");
		
		Log.i(TAG, "Is this a saved preset? - " + is_preset);
		
		// Only the exact string "true" marks a preset; the parser stores "false" when the field is
		// missing.
		Boolean is_a_preset = false;
		
		if(is_preset != null){
			if(is_preset.equals("true")){
				is_a_preset = true;
			}
			else{
				is_a_preset = false;
			}
		}
				
		// A link opens a deeper list: the current URL and new title are pushed, and "&render=json"
		// is added so the service answers in JSON. The new instance replaces this one.
		if(type.equals("link")){
			SetPresets(false);
			RadioGroup2Activity.history.add(m_tunein_URL);
			RadioGroup2Activity.radionavhistory.add(stationNAME);
			Log.i(TAG, "Added to History...LINKS");
			SetNavigationBar(stationNAME);
			
			Intent link_intent = new Intent(getParent(), RadioTabActivity.class);
			link_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SetURL(strURL + "&render=json");
			((TabGroupActivity)getParent()).startChildActivity("RadioTabActivity", link_intent);
			finish();
		}	
		else if(type.equals("reload")){
			SetPresets(false);
			
			Intent reload_intent = new Intent(getParent(), RadioTabActivity.class);
			SetURL(ip_builder.getMainURL(m_context));
			((TabGroupActivity)getParent()).startChildActivity("RadioTabActivity", reload_intent);
		}	
		
		// The row types are distinct strings, so at most one of these branches runs even though
		// this one starts a new if. Unlike links, this instance is not finished, and presets mode
		// is switched on for the next list.
		if(type.equals("presets")){
			
			RadioGroup2Activity.history.add(m_tunein_URL);
			RadioGroup2Activity.radionavhistory.add(stationNAME);
			SetNavigationBar(stationNAME);
			
			Log.i(TAG, "Added to History...FAVS");

			Intent link_intent = new Intent(getApplicationContext(), RadioTabActivity.class);
			link_intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			SetURL(strURL + "&render=json");
			
			SetPresets(true);
			((TabGroupActivity)getParent()).startChildActivity("RadioTabActivity", link_intent);
		}
		
		else if (type.equals("audio")) {
			// An audio row starts playback, so presets mode is cleared and both players and all
			// radio tasks are stopped first.
			Log.i(TAG, "m_presets = " + m_presets);
			
			SetPresets(false);
			
			stopMusicService();
			stopRadioService(); 
			RadioService.stopAllTasks();
			
		   // Only directory URLs on the opml host get the JSON suffix; other stream URLs pass
		   // through unchanged.
		   if(strURL.contains("opml.radiotime.com")){
			   strURL += "&render=json";
		   }
			
			
			Nowplayingbar.ResetStationInfo();
			
			Intent goToPlayer_intent = new Intent(getParent(), RadioPlayScreenActivity.class);
			
			// The play screen reads these static values when it starts, so they must be set before
			// startActivity.
			RadioPlayScreenActivity.SetStationToParse(strURL);
			RadioPlayScreenActivity.SetStationIMAGE(stationIMAGE);
			RadioPlayScreenActivity.SetStationINFO(stationINFO);
			RadioPlayScreenActivity.SetStationNAME(stationNAME);
			RadioPlayScreenActivity.SetStationID(stationID);
			RadioPlayScreenActivity.SetShowID(showID);
			RadioPlayScreenActivity.SetIsPRESET(is_a_preset);

			startActivity(goToPlayer_intent);

		}
	}
	
	/**
	 * The adapter registers this listener only in presets mode. After confirmation, the row is
	 * deleted by guide_id and by show_id; a row with both sends two requests, and each reloads the
	 * list.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int pos,
			long id) {
		Log.i(TAG, "YEP... That's a long click!");
		
		final HashMap<String,String> o = (HashMap<String, String>) listView.getItemAtPosition(pos);

	     final String stationname = o.get(STATIONNAME);
	     final String stationid = o.get("guide_id");
	     final String showid = o.get("show_id");
	     
	     Log.i(TAG, "HERE---> " + stationname + ", " + stationid);
	     Log.i(TAG, "HERE---> " + stationname + " showID, " + showid);

		// The dialog uses the parent context because this activity is hosted in a tab group.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage(getString(R.string.radio_delete_p1) + " "
				+ "\"" + stationname + "\" " + getString(R.string.radio_delete_p2))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.i(TAG, "LONG CLICK");
								Log.i(TAG, "show - station: " + showid + " - " + stationid);
								if(stationid != null)
									del_preset(stationid);
								if(showid != null)
									del_preset(showid);
								}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create();
		builder.show();
		return true;
	}
	// Removes selected item from Radio stations
	public void del_preset(String stationid){
    	new DeletePresetTask().execute(stationid);
	}
  
  	// Run the HTTP Request for Deleting Stations in an AsyncTask
    public class DeletePresetTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			
		}
		/**
		 * Sends a GET to the remove-preset URL for the given id; failures are only printed, so
		 * onPostExecute runs whether or not the delete succeeded.
		 */
		@Override
		protected Void doInBackground(String... stationid) {
			
			// REMOVING STATIONS
			String fullRemURL = ip_builder.tuneinREMOVEPRESET(stationid[0]);			
			HttpGet httpGet = new HttpGet(fullRemURL);
			String serverResponse = null;
			try {
				serverResponse = EntityUtils.toString(new DefaultHttpClient().execute(httpGet).getEntity());
			} catch (ParseException e) {
			
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
			
			JSONObject pr = null;
			try {
				pr = new JSONObject(serverResponse);
			} catch (Exception e) {
			
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Reloads the presets list in presets mode as a new child, so the deleted entry drops out.
		 */
		@Override
		protected void onPostExecute(Void result) {
		    String browsePresets = ip_builder.tuneinBROWSEPRESETS();
			Log.i(TAG, "done with preset = " );
			
			// Load Preset List again with the one that was deleted now gone
			Intent link_intent = new Intent(getParent(), RadioTabActivity.class);
			link_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SetURL(browsePresets);
			
			SetPresets(true);
			((TabGroupActivity)getParent()).startChildActivity("RadioTabActivity", link_intent);
		}
    }
    
    /**
     * Position is read on the UI thread in onPreExecute; geocoding runs in doInBackground because
     * the geocoder can block on the network.
     */
    public class GrabLocationTask extends AsyncTask<Void, Void, Void> {
    	
		protected void onPreExecute() {
			DeviceLocation deviceLocation = new DeviceLocation(m_context);
			m_lat = deviceLocation.getLat();
			m_lng = deviceLocation.getLong();


		}    
		
		@Override
		protected Void doInBackground(Void... params) {

            Geocoder gcd = new Geocoder(m_context, Locale.getDefault());
            List<Address> addresses = null;
            
            // Skips the lookup while either coordinate still holds the -1.0 default.
            if(m_lat != -1.0 && m_lng != -1.0){
	            try {
					addresses = gcd.getFromLocation(m_lat, m_lng, 1);
					
					// Only the first address is used, and only its locality is kept.
					if (addresses.size() > 0){
					    Address a = addresses.get (0);
	
					    state = a.getLocality ();
					    					    
					}
	            }
	            catch (IOException e) { } 

            }
			return null;
		}  
		
		@Override
		protected void onPostExecute(Void result) {
			Log.i(TAG, "Running POST");
			Log.i(TAG, "Longitude: " + m_lng);
			Log.i(TAG, "Latitude: " + m_lat);
		}
		
    }        

    /**
     * Binds the row maps from JSONParsingTask to stationlistitem views; getItem returns the map,
     * which the click handlers cast back.
     */
    private class myListAdapter extends BaseAdapter {
       	
    	private LayoutInflater mInflater;  
    	  
    	private ArrayList<HashMap<String,String>> Stations;
    	
    	public myListAdapter(ArrayList<HashMap<String,String>> Stations, Context ctx) {
        	this.Stations = Stations;  
        	mInflater = LayoutInflater.from(ctx);
        }  
  
        public int getCount() {
            return Stations.size();
        }

        public Object getItem(int position) {
            return Stations.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ViewHolder holder;
			ImageLoader imageLoader = ImageLoader.getInstance(m_context);
            
            // Views are looked up once per inflated row and kept in a ViewHolder tag for reuse.
            // The navigation and logo views come from the activity rather than the row, because
            // they belong to the screen header.
            if (convertView == null){    
                convertView = mInflater.inflate(R.layout.stationlistitem, null);      
            
            	holder = new ViewHolder();  
        
    			holder.title = (TextView) convertView.findViewById(R.id.firstLine);
    			holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    			holder.title.setSelected(true);
    			holder.subtitle = (TextView) convertView.findViewById(R.id.secondLine);
    			holder.subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    			holder.subtitle.setSelected(true);
    			
    			holder.image = (ImageView) convertView.findViewById(R.id.stationimage);
    			holder.icon = (ImageView)convertView.findViewById(R.id.radioicon);
    			
    			holder.navigation = (TextView)findViewById(R.id.navigation);
    			
    			holder.tuneinheaderlogo = (ImageView)findViewById(R.id.tuneinlogo);
    			
    			holder.rowview = (LinearLayout)convertView.findViewById(R.id.stationlistlayout);
    	        	       
       		   	convertView.setTag(holder);  
            }  
            else {  
               holder = (ViewHolder) convertView.getTag();  
			}
            
    		// In presets mode, each bind registers the long-click listener, shows the title and
    		// hides the logo.
    		if(m_presets != false){
		
	            ListView lv = getListView();
	            lv.setOnItemLongClickListener(RadioTabActivity.this);
	            
	            holder.navigation.setVisibility(View.VISIBLE);           
	            holder.navigation.setText(m_navBarText);
	            holder.tuneinheaderlogo.setVisibility(View.GONE);
	            
    		}
            else{

            	holder.navigation.setText(m_navBarText);
    		}
    		
    		
            
            String subtext = Stations.get(position).get(SUBTEXT);
            String image = Stations.get(position).get(IMAGE);
            String type = Stations.get(position).get(TYPE);
           
	        // These == tests compare against string literals such as "null", which the parser
	        // stores for missing fields. Java interns equal literals, so the markers it wrote
	        // match here.
	        if (subtext == "null"){
	        	holder.subtitle.setVisibility(View.GONE);
	        } else {
	            holder.subtitle.setText(Stations.get(position).get(SUBTEXT));
	            holder.subtitle.setVisibility(View.VISIBLE);
	            holder.subtitle.setTypeface(null, Typeface.ITALIC);
	        }

	        // The parser stores category marker names in the image field; each marker picks a
	        // bundled icon, and any other value is treated as an image URL.
	        if (image == "null"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.GONE);
	        } 
	        else if (image == "local"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_local);
	        }
	        else if (image == "music"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_music);
	        }
	        else if (image == "talk"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_talk);
	        }
	        else if (image == "sports"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_sports);
	        }
	        else if (image == "location"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_locations);
	        }
	        else if (image == "language"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_languages);
	        }
	        else if (image == "podcasts"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_podcasts);
	        }	        
	        else if (image == "search"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_search);
	        }
	        else if (image == "error"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.reload);
	        }
	        else if (image == "mypresets"){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.VISIBLE);
	        	holder.icon.setImageResource(R.drawable.icon_radio_favorites);
	        }
	        else{	     
		        // Records on the view the URL it is bound to, before ImageLoader fetches and
		        // displays it.
		        holder.image.setTag(Stations.get(position).get(IMAGE));
	        	holder.image.setVisibility(View.VISIBLE);
	        	holder.icon.setVisibility(View.GONE);
	 			imageLoader.DisplayImage(image, holder.image);
	        }
	        
	        // Rows without a "type" become separators and are styled as small headers. The else
	        // branch resets size, background, colour and typeface, because a recycled view may
	        // last have shown a separator.
	        if (type == "separator"){
	        	convertView.setBackgroundResource(R.drawable.row_header);
	        	holder.title.setTextSize(12);
		        holder.title.setTextColor(Color.LTGRAY);
		        holder.title.setTypeface(null, Typeface.BOLD_ITALIC);
		        holder.icon.setVisibility(View.GONE);
		        holder.rowview.setMinimumHeight(12);
        	}
	        else{
	        	holder.title.setTextSize(20);
	        	convertView.setBackgroundResource(R.drawable.list_selector);
	        	holder.title.setBackgroundColor(Color.TRANSPARENT);
	        	holder.title.setTextColor(Color.WHITE);
		        holder.title.setTypeface(null, Typeface.NORMAL);
	        }
	        holder.title.setText(Stations.get(position).get(STATIONNAME));

            return convertView;
        }

		class ViewHolder {	
			TextView title;
			TextView subtitle;
			ImageView image;
			TextView navigation;
			ImageView tuneinheaderlogo;
			ImageView icon;
			LinearLayout rowview;

		}
    }
   
	/**
	 * Fetches and flattens the list off the UI thread, shows a delayed progress dialog, and
	 * installs the adapter when done.
	 */
	public class JSONParsingTask extends AsyncTask<Void, Void, Void>{
		
		Handler progresshandler = new Handler();

		@Override
		protected void onPreExecute() {
			
			// A fresh list is created for each run, so an earlier run's rows are never shown.
			completed = false;
			myStations = new ArrayList<HashMap<String, String>>();
			
			super.onPreExecute();
			
			// Show the loading dialog only if parsing takes longer than 750 ms
			new Thread(new Runnable() {  
	      	   // Waits 750 ms on a plain thread, then posts to progresshandler, which was created
	      	   // with the task on the UI thread, so the dialog is shown on that thread.
	      	   public void run() {  
	      		   
	      	     try {  
	      	       Thread.sleep(750);  
	      	     } catch (InterruptedException e) {  	      	    
	      	      return;  
	      	     }  
	      	     progresshandler.post(new Runnable() {  
	      	    	public void run() {  
	      	    	   // If onPostExecute has already run, no dialog appears; cancelling the
	      	    	   // dialog cancels this task.
	      	    	   if(completed == false){
		      	    		  
		      	    			m_progressDialog = ProgressDialog.show(getParent(), null, m_context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
		      						
		      						public void onCancel(DialogInterface dialog) {
		      							cancel(true);
		      						}
		      					});
		      	    		  
	      	    	   }
	      	    	  
	      	     	}  
	      	      
	      	    });  
	      	   }  
	      	   
	      	 }).start(); 
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}

		
		@Override
		protected Void doInBackground(Void... params) {			

			try{				
                // The response's "body" array holds the top-level outlines; each one becomes a
                // row, followed by one row per child.
                JSONArray stations = RadioURLParser.getJSONfromURL(m_tunein_URL).optJSONArray("body");
                
				for(int i = 0; i < stations.length(); i++){				
					
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject outlines = stations.getJSONObject(i);
					
						// The id is the outline's index in "body".
						map.put("id",String.valueOf(i));
					
						if(outlines.has("text")){
							map.put("text", outlines.getString("text"));
						}

						if(outlines.has("key")){
							map.put("key", outlines.getString("key"));
						}
			
						if(outlines.has("guide_id")){
							map.put("guide_id", outlines.getString("guide_id"));
						}
						if(outlines.has("current_track")){
							map.put("current_track", outlines.getString("current_track"));
						}
						
						if(outlines.has("now_playing_id")){
							map.put("now_playing_id", outlines.getString("now_playing_id"));
						}
						if(outlines.has("show_id")){
							map.put("show_id", outlines.getString("show_id"));
						}
						if(outlines.has("URL")){								
							map.put("URL", outlines.getString("URL"));
						}					
						// Missing fields get string markers: is_preset "false", subtext and image
						// "null", type "separator"; the adapter and click handler test for these.
						if(outlines.has("is_preset")){
							map.put("is_preset", outlines.getString("is_preset"));
						}
						else{
							map.put("is_preset", "false");
						}
						if(outlines.has("subtext")){
							map.put("subtext", outlines.getString("subtext"));
						}
						else{
							map.put("subtext", "null");
						}
						if(outlines.has("image")){
							map.put("image", outlines.getString("image"));
						}
						else{
							map.put("image", "null");
						}	
						if(outlines.has("type")){
							map.put("type", outlines.getString("type"));
						}
						else{
							map.put("type", "separator");
						}	

						// containsValue checks every value in the map, not a single field. For
						// example, an outline whose key is "music" gets the music icon. Later
						// checks overwrite IMAGE, so an entry matching both "local" and "music"
						// ends with "music".
						if(map.containsValue("ERROR")){
							map.put(STATIONNAME, "Connection Error");
							map.put(SUBTEXT, "Press to Retry");
							// An error entry becomes a retry row: clicking a "reload" type reloads
							// the main URL, and the "error" image shows the reload icon.
							map.put(TYPE, "reload");
							map.put(IMAGE, "error");
							Log.i(TAG, "Built Error Line");
						}
						
						
						if(map.containsValue("presets")){	
							
							map.put(IMAGE, "mypresets");
							map.put(TYPE, "presets");
							
						}
						
						if(map.containsValue("local")){
						
							map.put(IMAGE, "local");
						}
				
						
						if(map.containsValue("music")){
							
							map.put(IMAGE, "music");
						}

						if(map.containsValue("talk")){
						
							map.put(IMAGE, "talk");
						}

						if(map.containsValue("sports")){
							
							map.put(IMAGE, "sports");
						}
											
						if(map.containsValue("location")){
							
							map.put(IMAGE, "location");
						}
										
						if(map.containsValue("language")){
							
							map.put(IMAGE, "language");
						}
									
						if(map.containsValue("podcast")){
							
							map.put(IMAGE, "podcasts");
						}
		

						// An entry with a value equal to the localized settings string is left out
						// of the list, but its children below are still added.
						if(map.containsValue(getString(R.string.settings))){
							
							Log.i(TAG, "\"Settings\" is removed from the HashMap.");
						}
						else{
							myStations.add(map);	
						}
						
						// Children are added right after their parent, without the icon and error
						// rewrites applied to parents. Their id is i + k, so ids can repeat:
						// parent 0 child 1 and parent 1 child 0 both get "1".
						if(outlines.has("children")){

							JSONArray children = outlines.optJSONArray("children");
							
			                for(int k = 0; k < children.length(); k++){
			                    
			                    HashMap<String, String> kid_map = new HashMap<String, String>();			                    
			                    JSONObject kid = children.getJSONObject(k);
			
			                    int j = i + k;
			                    
			                    kid_map.put("id", String.valueOf(j));
			                    if(kid.has("text")){
			                    	kid_map.put("text", kid.getString("text"));
			                    }
			                    
								if(kid.has("key")){
									kid_map.put("key", kid.getString("key"));
								}

			                    if(kid.has("guide_id")){
			                    	kid_map.put("guide_id", kid.getString("guide_id"));
			                    }
								if(kid.has("show_id")){
									kid_map.put("show_id", kid.getString("show_id"));
								}	
								if(kid.has("current_track")){
									kid_map.put("current_track", kid.getString("current_track"));
								}
								
								if(kid.has("now_playing_id")){
									kid_map.put("now_playing_id", kid.getString("now_playing_id"));
								}
								if(kid.has("URL")){								
									kid_map.put("URL", kid.getString("URL"));
								}			
								if(kid.has("is_preset")){
									kid_map.put("is_preset", kid.getString("is_preset"));
								}
								else{
									kid_map.put("is_preset", "false");
								}			
								if(kid.has("subtext")){
									kid_map.put("subtext", kid.getString("subtext"));
								}
								else{
									kid_map.put("subtext", "null");
								}
								if(kid.has("image")){
									kid_map.put("image", kid.getString("image"));
								}
								else{
									kid_map.put("image", "null");
								}	
								if(kid.has("type")){
									kid_map.put("type", kid.getString("type"));
								}
								else{
									kid_map.put("type", "separator");
								}	
	
								myStations.add(kid_map);		
			                }				
				
				
				}		
			}
				
			}catch(JSONException e){

				// A JSON error stops parsing; rows already added stay and are shown by
				// onPostExecute, and the toast is posted to the UI thread.
				e.printStackTrace();
				Log.e(TAG, "Error parsing data "+e.toString());
				runOnUiThread(new Runnable() {
					public void run() {
						ShowToastError();
					}
				});
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Set before the dialog is dismissed, so the delayed thread will not open a dialog
			// after the list is shown.
			completed = true; 
			
			super.onPostExecute(result);
			
			ListView listView = getListView();

	         // The adapter gets this run's list; a list that parsing left empty shows no rows.
	         listView.setAdapter(new myListAdapter(myStations, RadioTabActivity.this)); 
	         dismissProgressDialog();
			
		}
		
	}
	
	/**
	 * Opens the play screen for the current source: null or "radio" opens the radio screen, and
	 * any other value opens the music screen.
	 */
	class gotoplayer_clicker implements Button.OnClickListener {
       @Override
    		public void onClick(View v) {
    	    
       	   // Goto Now Playing Screen
       	   String nplocation = Nowplayingbar.getNPLocation();
       	    
       	   if (nplocation != null) {
       		   if (nplocation.equalsIgnoreCase("radio")) {
       			   Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
       			   startActivityForResult(radio_play_screen_intent, 0);
       		   }
       		   else {
       			   // Music
       			   Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
       			   startActivityForResult(music_play_screen_intent, 0);
       		   }
       	   }
       	   else {
       		   Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
    		   startActivityForResult(radio_play_screen_intent, 0);
       	   }
        }
	}

	class gotoradiosearch_clicker implements Button.OnClickListener {
      @Override
   		public void onClick(View v) {
   		    // Like onSearchRequested, the search button hands the search to the tab group parent.
   		    getParent().onSearchRequested();
       }

	}
	
}
