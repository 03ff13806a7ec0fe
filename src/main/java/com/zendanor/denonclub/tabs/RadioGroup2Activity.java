/*
 * Hosts the radio tab's child screens. On creation it opens either a search result passed in the
 * launching intent or the home page for the user's location. Both paths set static URL, title and
 * location values on RadioTabActivity, then start it as the "RadioActivity" child. Later searches
 * go through onSearchRequested and search, which follow the same pattern with a search URL built
 * by IP_Builder. The history lists, context, last-created instance and location string are static,
 * so every instance shares them. The class also loads the avjni native library when it is first
 * loaded.
 */
package com.zendanor.denonclub.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.IP_Builder;
import com.zendanor.denonclub.radio.RadioTabActivity;

import java.util.ArrayList;

public class RadioGroup2Activity extends TabGroupActivity
{
	private final static String TAG = "RadioGroupActivity";
	Context m_context;
	String radiosearch;
	String []radio_search_string = new String[1];
	boolean isradiosearch = false;
	public static RadioGroup2Activity self;
	/**
	 * history and radionavhistory are emptied together, on the home-page path and by ClearHistory,
	 * while radiohistory is only ever appended to here.
	 */
	public static ArrayList<String> history = new ArrayList<String>();
	public static ArrayList<String> radiohistory = new ArrayList<String>();
	public static ArrayList<String> radionavhistory = new ArrayList<String>();
	Boolean haveSearched = false;
	IP_Builder ip_builder = new IP_Builder();
	static String mainURL;
	static String searchURL;
	private static double m_lat = -1;
	private static double m_lng = -1;
	private static String m_latlon = "";
	private static Context context = null;
	public static void setContext(Context c)
	{
		context=c;
	}
	public static void SetURL(String s)
	{
		searchURL = s;
	}
	public String getMainURL()
	{
		IP_Builder ip_builder = new IP_Builder();
		return ip_builder.getMainURL(m_context);
	}
    public void startRadioFromSearch(String s)
    {
	    	    // The URL must be stored on RadioTabActivity before the child starts, and every
	    	    // path in this class sets it first.
	    	    RadioTabActivity.SetURL(s);
	    	    startChildActivity("RadioActivity", new Intent(this,RadioTabActivity.class));
    }

	/**
	 * The radio tab's search button and the search key come here (RadioTabActivity hands them to
	 * its parent): ask for the text, then show the service's answer for it in this tab.
	 */
	@Override
	public boolean onSearchRequested()
	{
		return askSearchText(getString(R.string.continue_search));
	}

	@Override
	protected void search(String text)
	{
		RadioTabActivity.SetNavigationBar(getString(R.string.radio_search));
		startRadioFromSearch(ip_builder.getSearchURL(text));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContext(this);
		self = this;
        String tuneinBrowseTitle = GoogleAnalytics.tuneinBrowseScreen();
        GoogleAnalytics.trackScreenChange(getApplicationContext(), tuneinBrowseTitle);
		radio_search_string = new String[1];
		boolean isradiosearch = false;
		m_context = this;
		if ((getIntent().getStringExtra("radiosearchtext") != null))
		{
            radio_search_string[0] = getIntent().getStringExtra("radiosearchtext");
            isradiosearch = true;
            // Removing the extra means a later onCreate that reads this same intent takes the
            // home-page branch instead of repeating the search.
            getIntent().removeExtra("radiosearchtext");
		}
		
		if (isradiosearch)
		{
			Log.i(TAG,"OK, here we go...");
    	    RadioTabActivity.SetURL(radio_search_string[0]);
    	    radiohistory.add(getString(R.string.radio_search));
    	    RadioTabActivity.SetNavigationBar(getString(R.string.radio_search));

    	    startChildActivity("RadioActivity", new Intent(this,RadioTabActivity.class));
    	    					
		}
		
		else
		{
			// No search text: open the home page for the user's location
			m_latlon = IP_Builder.getLatLon(); 
	        // This uses the static context that setContext(this) filled in at the start of
	        // onCreate, so that call must stay ahead of this one.
	        mainURL=ip_builder.getMainURL(context);
			history.clear();
			radionavhistory.clear();
			RadioTabActivity.SetNavigationBar(getString(R.string.home));
			RadioTabActivity.SetURL(mainURL);
			RadioTabActivity.SetLatLon(m_latlon);
			startChildActivity("RadioActivity", new Intent(this, RadioTabActivity.class));
		}
	
	}
	public static  String getLatLon()
	{
		return m_latlon;
	}

	/**
	 * radiohistory is left untouched.
	 */
	public static void ClearHistory()
	{
		history.clear();
		radionavhistory.clear();
	}
	
	 static {
	        System.loadLibrary("avjni");
	 
	 }
}
