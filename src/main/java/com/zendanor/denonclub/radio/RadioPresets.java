/*
 * Shows the saved radio presets held in the shared static myPresets list and starts the radio
 * player for a tapped station. onCreate picks an action-bar background by app name, caches the
 * now-playing views in static fields, binds myListAdapter to myPresets and then calls readfav to
 * parse the "presets" preference string. A tap stops the radio and music services, then hands the
 * station's fields to RadioPlayScreenActivity through its static setters before starting it. A
 * long press shows a confirmation dialog. Rows load station artwork through the imageLoader that
 * the adapter's constructor creates.
 */
package com.zendanor.denonclub.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.music.MusicService;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioPresets extends ListActivity implements AdapterView.OnItemLongClickListener{
	
	private static final String TAG = "RadioPresets";
	
	Context m_context;
	/**
	 * Static, so every instance of this screen and checkForDuplicate share one list; each entry
	 * maps station_id, station_name, station_image and station_url to text.
	 */
	public static ArrayList<HashMap<String, String>> myPresets = new ArrayList<HashMap<String, String>>();
	private static int count = 0;
	ImageLoader imageLoader ;
	/**
	 * These static views are reassigned in each onCreate, so they point at the views of the most
	 * recently created screen.
	 */
	static Button nowplayingbutton;
	static TextView artist;
	static TextView track;
	static ImageView image;
	static ImageButton searchbutton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listplaceholder);
        
        m_context = this;
        
        ImageView actionbar = (ImageView) findViewById(R.id.image);
		// At most one of the three name checks matches; if app_name equals none of them, the
		// action bar keeps its layout background.
		if (getString(R.string.app_name).equals(getString(R.string.audio))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
		} else if (getString(R.string.app_name).equals(getString(R.string.travel))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
		} else if (getString(R.string.app_name).equals(getString(R.string.club))) {
			actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
		}
		
		image = (ImageView)findViewById(R.id.nowplayingbar_cover);
    	artist = (TextView)findViewById(R.id.nowplaying_artist);
    	track = (TextView)findViewById(R.id.nowplaying_track);
    	nowplayingbutton = (Button)findViewById(R.id.gotoplayer_button);
        searchbutton = (ImageButton) findViewById(R.id.search_button);
        
        Button button = (Button)findViewById(R.id.gotoplayer_button);
     
        TextView navigation = (TextView) findViewById(R.id.navigation);
        navigation.setText(getString(R.string.radio_presets));
        
        
    ListView lv = getListView();
	// The adapter is bound here, before readfav runs.
	getPresetsListBack();
	  
	lv.setOnItemLongClickListener(this);
	
	//reads the stored presets from preferences
	readfav();
	
	}
	
	
	public void test(){
		
		// Prints each preset as its four fields, ending in ";", for debugging.
		for(HashMap<String, String> item : myPresets){
			Log.e("RadioPresets", item.get("station_id") + "," + item.get("station_name")+ "," +item.get("station_image")+ "," +item.get("station_url") + ";");
		}
		
	}
	
	//checks to see if a station ID is already in the list of presets. returns true or false. 
	public static Boolean checkForDuplicate(String ID){
		Boolean EXISTS = false;
		
		// An empty list gives false; otherwise the loop stops at the first entry whose station_id
		// matches, so later non-matching entries can't reset EXISTS.
		for(HashMap<String, String> item : myPresets){
			if(item.get("station_id").contentEquals(ID)){
				EXISTS = true;
				Log.e("RadioPresets", ID + " was already in Presets!");
				break;
			}
			else{
				Log.e("RadioPresets", ID + " was not found in Presets.");
				EXISTS = false;
			}
			
		}
		
		Log.e("RadioPresets","EXISTS = " + EXISTS);
		
		return EXISTS;
	}
	
	//reads preset preference list from file
	public void readfav() {
			String PREFS_NAME = "Denon_Radio_Presets";
			String favlist;
			
		    SharedPreferences prefs = this.getSharedPreferences(
		    PREFS_NAME, Context.MODE_PRIVATE);
		    
		    // With nothing stored, the default is the text "null", which holds no separator, so a
		    // stays 0 and nothing is parsed.
		    favlist = prefs.getString("presets", "null");
    		Log.i(TAG,"FAVS LISTA: " + favlist);
    		int a = 0;
    		int b = 0;
    		String tempfav[];
    		// The separators are the three-character texts "[;]" and "[,]", matched literally by
    		// indexOf here, not as regex classes.
    		String splitter = "[;]";
    		
    		
    		// One preset per "[;]" in the list.
    		for(int i = favlist.indexOf(splitter); i != -1; i = favlist.indexOf(splitter, i + 3)){
    			// Each search restarts 3 characters past the last match, so the whole separator is
    			// skipped before looking again.
    			a++;
    		}
    		Log.i(TAG,"COUNT1 = " + a);
    		
    		// Four slots per preset: for example "7[,]Jazz[,]img[,]url[;]" gives a = 1 and an
    		// array of four strings.
    		tempfav = new String[a * 4];
			b = 0;
			int c = 0;
			
    		//each preset has four fields separated by "[,]" and ends with "[;]"
    		for(int i = 0; i < (a*4); i++){
    			int end;
    			// c counts fields within the current preset: the first three end at "[,]", the
    			// fourth ends at "[;]", and then c resets. In the example, b runs 0, 4, 11, 17,
    			// then 23, giving 7, Jazz, img and url.
    			if(c == 3){
    				end = favlist.indexOf("[;]", b);
    	    		tempfav[i] = favlist.substring(b, end);
    	    		// Adding 3 moves b past the three-character separator to the start of the next
    	    		// field.
    	    		b = end + 3;
    	    		c = 0;
    	    	}
    	    	else{
    	    		end = favlist.indexOf("[,]", b);
    	    		tempfav[i] = favlist.substring(b, end);
    	    		b = end + 3;
    	    		c++;
    	    	}
    		}
    		
    		Log.i(TAG,"FAVS LISTB: " + tempfav);
    		
	}
	
	/**
	 * The adapter wraps myPresets itself, so rows show whatever that static list holds when they
	 * are drawn.
	 */
	public void getPresetsListBack() {
		
		ListView lv = getListView();
		// The ImageLoader is built from this same context.
		lv.setAdapter(
	        new myListAdapter(myPresets, this));
		
		Log.i(TAG,"Stations: " + myPresets);
		
	}
	
	public void displayError() {
		Toast.makeText(getParent(), "An error occured. Try a different station.", Toast.LENGTH_LONG).show();
	}
	
	private class myListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
	    private ArrayList<HashMap<String, String>> Stations;
	    private Activity activity;

	    public myListAdapter(ArrayList<HashMap<String, String>> Stations , Context context) {
            // Assigns the outer activity's imageLoader field, which getView uses; each new adapter
            // replaces the loader.
            imageLoader=new ImageLoader(context);
            this.Stations = Stations;
            mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	        return Stations.size();
	    }

	    public Object getItem(int position) {
	        return Stations.get(position);
	    }

	    /**
	     * Ids are just row positions, so they follow an entry's place in the list.
	     */
	    public long getItemId(int position) {
	        return position;
	    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated and its child views are looked up once,
			// while a reused row gets its ViewHolder back from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stationlistitem, null);
	        	holder = new ViewHolder();
	        	holder.title = (TextView) convertView.findViewById(R.id.firstLine);
	        	holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        	// The marquee ellipsize only scrolls a long station name while the view is
	        	// selected.
	        	holder.title.setSelected(true);
	        	holder.subtitle = (TextView) convertView.findViewById(R.id.secondLine);
	        	holder.image = (ImageView) convertView.findViewById(R.id.stationimage);
	        	holder.icon = (ImageView) convertView.findViewById(R.id.radioicon);
	        	holder.rowview = (LinearLayout)convertView.findViewById(R.id.stationlistlayout);
    			} else {
    				holder = (ViewHolder) convertView.getTag();
    			}
			
	        final String stationName = Stations .get(position).get("station_name");
	        final String stationId = Stations.get(position).get("station_id");
	        final String image = Stations.get(position).get("station_image");
	        final String stationUrl = Stations.get(position).get("station_url");
	        
	            
	        // The tag is set on every call, which covers rows that were just inflated.
	        convertView.setTag(holder); 
	        convertView.setBackgroundResource(R.drawable.list_selector);
	        // The literal text "null" stands for a missing image.
	        if("null".equals(image)){
	        	holder.image.setVisibility(View.GONE);
	        	holder.icon.setVisibility(View.GONE);
	    	}
	    	else{  
	    		// The artwork view carries its image URL as a tag, and imageLoader is asked to
	    		// fill it from that same URL.
	    		holder.image.setTag(Stations.get(position).get("station_image"));
	    		holder.image.setVisibility(View.VISIBLE);
	    		holder.icon.setVisibility(View.GONE);
	    		imageLoader.DisplayImage(image, holder.image);   	
	    	}
	   
	        holder.subtitle.setVisibility(View.GONE);
	        holder.title.setText(Stations .get(position).get("station_name"));
	       
	        	
	        return convertView;
	    
		}
		
		class ViewHolder {
	        TextView title;
	        TextView subtitle;
	        ImageView image;
	        ImageView icon;
	        LinearLayout rowview;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListView lv = getListView();
		super.onListItemClick(l, v, position, id);
		String stationIMAGE;
		String stationINFO;
		String stationNAME;
		String stationID;
		String strURL;
		String current_track;
		String nowPlayingId;
		String guideId;
		
		
		
		//Get attributes of the selected station item to pass into the player screen.
		HashMap<String, String> o = (HashMap<String, String>) lv.getItemAtPosition(position);
		// The toast, the player intent and the dialog below all use the parent activity as their
		// context.
		Toast.makeText(getParent(), "'"+ o.get("station_name") +"' was clicked.", Toast.LENGTH_LONG).show();
		
		stationINFO = "favorite";
		stationIMAGE = o.get("station_image");
		stationNAME = o.get("station_name");
        stationID = o.get("station_id");
        // The player receives the stored station URL with "&render=json" appended as an extra
        // parameter.
        strURL = o.get("station_url") + "&render=json";
        current_track = o.get("current_track");
        nowPlayingId = o.get("now_playing_id");
        guideId = o.get("guide_id");
        
        Log.i(TAG, "-----> " + strURL);
        
        //Ensure the music player and radio service are stopped first
        try{
        	// Each stop check sits in its own try block, so an exception in one still lets the
        	// next service be stopped and the player open.
        	if(RadioService.isPlaying()){
        		RadioService.handleStop();
        		Log.d(TAG, "STOP - Make sure RadioService is stopped");
        	}
        }catch(Exception e){
        	Log.e(TAG, "RadioService not running, caused exception");
        }
        
        
        try{
        	if(MusicService.isPlaying()){
        		// Music playback is stopped by sending the STOP action to the service through
        		// startService, not by a direct call.
        		Intent stop_intent = new Intent("com.zendanor.denonclub.music.action.STOP");
        		Log.d(TAG, "STOP - Make sure musicplayer is stopped");
        		startService(stop_intent);
        	}
        }catch(Exception e){
        	Log.e(TAG, "MusicService not running, caused exception");
        }
        
        try{
        	// MusicService keeps a separate flag for radio playback, and the same STOP action is
        	// sent when that flag is set.
        	if(MusicService.RadioisPlaying){
        		Intent stop_intent = new Intent("com.zendanor.denonclub.music.action.STOP");
            	Log.d(TAG, "STOP - Make sure musicplayer is stopped");
            	startService(stop_intent);
        	}
        }catch(Exception e){
        	Log.e(TAG, "MusicService not running, caused exception");
        }
        
        Intent goToPlayer_intent = new Intent(getParent(), RadioPlayScreenActivity.class);
        // The setters run before startActivity, so the station details are already stored in
        // RadioPlayScreenActivity's static state when the screen opens.
        RadioPlayScreenActivity.SetStationToParse(strURL);
        RadioPlayScreenActivity.SetStationIMAGE(stationIMAGE);
    	RadioPlayScreenActivity.SetStationINFO(stationINFO);
    	RadioPlayScreenActivity.SetStationNAME(stationNAME);
    	RadioPlayScreenActivity.SetStationID(stationID);
    	RadioPlayScreenActivity.SetStationCURRENTTRACK(current_track);
        startActivity(goToPlayer_intent); 
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log.i(TAG, "Detected LongClick");
		String stationtodelete = "duh";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
        // Because the dialog is not cancelable, Back does not dismiss it; only Yes or No closes
        // it.
        builder.setMessage("Are you sure you want to delete \"" + stationtodelete + "\" from your Presets?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   	Log.i(TAG, "LONG CLICK");
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        builder.create();
        builder.show();
		// Returning true consumes the long press, so onListItemClick does not also fire for it.
		return true;
	}

	
   
}
