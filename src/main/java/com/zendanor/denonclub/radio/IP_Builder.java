/*
 * Builds request URLs for an OPML radio directory service: browsing, search, station options,
 * presets, account join and drop, song lookup, and cover-art configuration. The query fragments
 * shared by these builders (credentials, device serial, formats, locale, bitrate filter and
 * lat/lon) are computed once per instance by field initializers. Those initializers read the
 * static application context and preference-backed settings, so a URL reflects the values present
 * when the object was constructed. Each builder joins a base endpoint with these "&name=value"
 * fragments in a fixed order. Cover-art URLs are assembled from values held by
 * RadioCoverArtActivity and a static lookup URL.
 */
package com.zendanor.denonclub.radio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zendanor.denonclub.AccountsActivity;
import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.tabs.Home;

import java.util.Locale;
import java.util.UUID;

/**
 * This class creates the URL to connect to the servers
 *
 */

public class IP_Builder extends Activity {
	private final static String TAG = "IP_Builder";
	
    public static String checkAUTH; //whether or not the user is authenticated to the server

	/**
	 * Set once, when the class is initialised, from the application context; the field
	 * initializers below depend on it, so it must be available before the first instance is
	 * created.
	 */
	static Context context=DenonMobile.getContext();
	//Radio Browse
	String radioBrowse = "http://opml.radiotime.com/Browse.ashx?";
	String radioBrowsePresets = "http://opml.radiotime.com/Browse.ashx?c=presets";

	//Radio Search
	String radioSearch = "http://opml.radiotime.com/Search.ashx?";
	
	//Radio Options
	String radioOptions = "http://opml.radiotime.com/Options.ashx?id=";

	String radioSaveFav ="http://opml.radiotime.com/Preset.ashx?c=add&id=";
	String radioRemoveFav = "http://opml.radiotime.com/Preset.ashx?c=remove&id=";
	String radioGetFav= "http://opml.radiotime.com/Browse.ashx?c=presets";
	String radioDescribe = "http://opml.radiotime.com/Describe.ashx?id=";
	String radioRandom = "http://opml.radiotime.com/Browse.ashx?c=jukebox";
	String tuneinDROP = "https://opml.radiotime.com/Account.ashx?c=drop";
	public String tuneinAUTH = "https://opml.radiotime.com/Account.ashx?c=auth";
	String tuneinJOIN = "https://opml.radiotime.com/Account.ashx?c=join";
	String settings_account_link = "https://tunein.com/account/signup/?";
	String pingURL = "http://opml.radiotime.com/";
	String enableArt = "http://opml.radiotime.com/Config.ashx?c=api";
	

	private String getBitratePref(){
		return RadioPrefsActivity.getBitrate();
	}
	
	
	//creating variables for URLS
	UUID unique_id=getDeviceID();
	/**
	 * Instance field initializers run in declaration order during construction, so unique_id,
	 * credentials, locale and location are read once per object. String.valueOf turns a missing
	 * preference into the text "null" before escaping.
	 */
	String username = "&username="+EscapeChars.forURL(String.valueOf(radio_read_username(context)));
	String password= "&password="+EscapeChars.forURL(String.valueOf(radio_read_password(context)));
	String partnerID = "&partnerID=PARTNER_ID";
	String formats = "&formats="+RadioPrefsActivity.getFormats();
	String serial = "&serial="+unique_id;
	String render = "&render=json";
	String systemlocale = getLocale();
	/**
	 * The preference value is appended directly after "s:bit".
	 */
	String filter = "&filter=s:bit"+ getBitratePref();
	/**
	 * Returns "" until both coordinates are known, in which case the browse and search URLs carry
	 * no location parameter.
	 */
	String location = getLatLon();
	public static String m_tunein_albumartURL = null;
	AccountsActivity accountsActivity;
	
	/**
	 * Static, so a URL set through this method is returned by getLookupURL on every instance.
	 */
	public static void SetLookupURL (String url){
		m_tunein_albumartURL = url;
	}
	
	public String getLookupURL (){
		return m_tunein_albumartURL;
	}
	

	public String getCoverartRegisterURL (){
			
		String reqURL = enableArt + partnerID + serial + render;
		 
		return reqURL;
	}
	
	/**
	 * String built to get tunein based AlbumArt
	 */
	public String getCoverartKeyURL (String artist, String Title){
		
		String reqURL = "http://opml.radiotime.com/songlookup.ashx";
		String arTist = EscapeChars.forURL(artist);
		String TItle = EscapeChars.forURL(Title);
		

		// The base already lacks "?", so one is added here. Each following fragment brings its own
		// leading "&", which gives "songlookup.ashx?&partnerID=…".
		reqURL = reqURL +"?"+ partnerID + serial  + "&artist=" + arTist + "&title=" + TItle + render;
 
		return reqURL;
	}
	
	/**
	 * Coverart URL is built as followed.
	 * 
	 * String returnAlbumArtURL = lookupURL + albumArt + albumArt[medOrLarge]
	 */
	public static String returnAlbumArtURL (){
	    
	    
	    String albumart = "album_art";
	    String artist = "artist_art";
	    String artMedium = "art_medium";
	    String artLarge = "art_large";
	    
	   
	    // Stays null unless an "albumart.url" value is available. Otherwise the key prefers album
	    // art over artist art, and the size prefers large over medium; for example, if album_art
	    // is missing and art_large is present, the result is url + artist_art + art_large.
	    String returnAlbumArtURL = null;
	    String url = RadioCoverArtActivity.GetAlbumArtInfo("albumart.url");
        String AlbumArt = RadioCoverArtActivity.GetAlbumArtInfo(albumart); 
        String artistArt = RadioCoverArtActivity.GetAlbumArtInfo(artist); 
        String albumArtMedium = RadioCoverArtActivity.GetAlbumArtInfo(artMedium);
        String albumArtLarge = RadioCoverArtActivity.GetAlbumArtInfo(artLarge);
        
        if (url != null){
            
        	 String thekey = AlbumArt;
             if (thekey == null){
                 thekey = artistArt;
             }
             
             String theart = albumArtLarge;
             if (theart == null){
                 theart = albumArtMedium;
             }
             
            returnAlbumArtURL = url + thekey + theart;
        }

		return returnAlbumArtURL;
	}
	
	
	
	public String radio_read_username(Context context) {
		SharedPreferences myPrefs;
		String usernameX;
		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		usernameX = myPrefs.getString("username", null);
		

		return usernameX;
	}
	

	public String getOurAdURL ()
	{
		// Picks the ad URL resource whose flavour string matches app_name. If none of the three
		// match, it returns null.
		String ourAdURL = null;
	
		if (context.getString(R.string.app_name).equals(context.getString(R.string.audio))){
			ourAdURL = DenonMobile.getContext().getString(R.string.AD_DROID_URL_MUSIC_MANIAC);
		} else if (context.getString(R.string.app_name).equals(context.getString(R.string.travel))) {
			ourAdURL = DenonMobile.getContext().getString(R.string.AD_DROID_URL_GLOBE_CRUISER);
		} else if (context.getString(R.string.app_name).equals(context.getString(R.string.club))) {
			ourAdURL = DenonMobile.getContext().getString(R.string.AD_DROID_URL_URBAN_RAVER);
		} 
		if (ourAdURL != null && !ourAdURL.startsWith("http://") && !ourAdURL.startsWith("https://"))
			ourAdURL = "http://" + ourAdURL;
		
		return ourAdURL;
	}
	

	public String radio_read_password(Context context) {
		SharedPreferences myPrefs;
		String passwordX;
		myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		passwordX = myPrefs.getString("password", null);

		return passwordX;
	}
	
	/**
	 * Builds a new DeviceUuidFactory on each call, using the static context.
	 */
	public UUID getDeviceID() {
		DeviceUuidFactory uniqueID = new DeviceUuidFactory(context);
		return uniqueID.getDeviceUuid();
	}
	
	public String getMainURL(Context context) {
		// radioBrowse ends in "?", and location has no leading "&", so the lat/lon pair sits right
		// after the "?". When location is empty, the query starts with "&formats=".
		String postURL = radioBrowse + location + formats+ partnerID + serial + render + systemlocale + filter;
		return postURL;
	}
	
	public String getSearchURL(String query) {
		// Escapes the raw query before it gets its "&query=" prefix, so characters in the user's
		// text cannot split the parameter list.
		query = EscapeChars.forURL(query);
		query = "&query=" + query;
		String postURL = radioSearch + location + formats+ query + partnerID + serial + render + systemlocale+filter;

		return postURL;

	}
	

	public String getRandomURL(String stationid) {
		// radioRandom already carries "c=jukebox", so an explicit "&" is needed before location,
		// which has no separator of its own.
		String postURL= radioRandom+"&"+location+formats+partnerID+"&id="+stationid+serial+render+systemlocale+filter;
		

		return postURL;
	}


	/*
	 * Builds the options URL for a station
	 */
	public String getOptions(String stationID) {
		String postURL = "";
		// No bitrate filter or location is appended for options, unlike the browse and search
		// URLs.
		postURL=radioOptions+stationID+formats+partnerID+serial+render+systemlocale; 
		return postURL;
	}
	
	
	/**
	 * @return the locale in which the device language will get properly
	 * mapped to TUNEIN locale formats 
	 */
	public String getLocale(){
		// getDisplayLanguage gives the name of the default language in the default display locale.
		// The chain below compares that name, ignoring case, with a fixed list of names and
		// replaces each match with the service's locale code; for example "Deutsch" becomes
		// "de-DE".
		String locale = Locale.getDefault().getDisplayLanguage();
		Log.i(TAG, "Language Read: "+locale);
		
		if(locale.equalsIgnoreCase("English"))
			locale = "en-US";
		else{
			if(locale.equalsIgnoreCase("français"))
				locale = "fr-FR";
				else{
					if(locale.equalsIgnoreCase("italiano"))
						locale = "it-IT";
					else{
						if(locale.equalsIgnoreCase("עברית"))
							locale = "he";
						else{
							if(locale.equalsIgnoreCase("日本語"))
								locale = "ja-JP";
							else{
								if(locale.equalsIgnoreCase("中文"))
									locale = "zh-TW";
								else{
									if(locale.equalsIgnoreCase("한국어"))
										locale = "ko-KR";
									else{
										if(locale.equalsIgnoreCase("ไทย"))
											locale = "th-TH";
										else{
											if(locale.equalsIgnoreCase("فارسی"))
												locale = "persian";
											else{
												if(locale.equalsIgnoreCase("العربية"))
													locale = "ar-SA";
												else{
													if(locale.equalsIgnoreCase("اردو"))
														locale = "ur";
													else{
														if(locale.equalsIgnoreCase("українська"))
															locale = "uk-UA";
														else{
															if(locale.equalsIgnoreCase("русский"))
																locale = "ru-RU";
															else{
																if(locale.equalsIgnoreCase("български"))
																	locale = "bg-BG";
																else{
																	if(locale.equalsIgnoreCase("Ελληνικά"))
																		locale = "el-GR";
																	else{
																		if(locale.equalsIgnoreCase("Türkçe"))
																			locale = "tr-TR";
																		else{
																			if(locale.equalsIgnoreCase("Tiếng Việt"))
																				locale = "vi-VN";
																			else{
																				if(locale.equalsIgnoreCase("español"))
																					locale = "es-ES";
																				else{
																					if(locale.equalsIgnoreCase("armenian"))
																						locale = "hy";
																					else{
																						if(locale.equalsIgnoreCase("svenska"))
																							locale = "sv-SV";
																						else{
																							if(locale.equalsIgnoreCase("suomi"))
																								locale = "fi-FI";
																							else{
																								if(locale.equalsIgnoreCase("Srpski"))
																									locale = "sr-SP";
																								else{
																									if(locale.equalsIgnoreCase("slovenščina"))
																										locale = "sl-SI";
																									else{
																										if(locale.equalsIgnoreCase("slovenčina"))
																											locale = "sk-SK";
																										else{
																											if(locale.equalsIgnoreCase("română"))
																												locale = "ro-RO";
																											else{
																												if(locale.equalsIgnoreCase("português"))
																													locale = "pt-PT";
																												else{
																													if(locale.equalsIgnoreCase("polski"))
																														locale = "pl-PL";
																													else{
																														if(locale.equalsIgnoreCase("norsk bokmål"))
																															locale = "nb-NO";
																														else{
																															if(locale.equalsIgnoreCase("Nederlands"))
																																locale = "nl-NL";
																															else{
																																if(locale.equalsIgnoreCase("Deutsch"))
																																	locale = "de-DE";
																																else{
																																	if(locale.equalsIgnoreCase("dansk"))
																																		locale = "da-DK";
																																	else{
																																		if(locale.equalsIgnoreCase("čeština"))
																																			locale = "cs-CZ";
																																		else{
																																			if(locale.equalsIgnoreCase("Bahasa Indonesia"))
																																			locale = "en-US";
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}	
														}
													}
												}
											}
										}
									}
								}
							}	
						}
					}
				}
		}
		
		// A name with no match is passed through as is. Spaces become "+", so an unmatched
		// two-word name such as "Bahasa Melayu" yields "&locale=Bahasa+Melayu".
		String newlocale = locale.replaceAll(" ", "+");
		return "&locale="+newlocale;
	}
	
	
	private static double m_lat = -1;
	private static double m_lng = -1;
	/**
	 * Shared by all instances and kept between calls.
	 */
	private static String m_latlon = "";

	public static String getLatLon(){
		m_lat = Home.getLat();
		m_lng = Home.getLng();
		
		// The fragment is rebuilt only when both coordinates are known; otherwise the last built
		// value, or "", is returned. For example, lat 51.5 and lng -0.12 give "latlon=51.5,-0.12".
		if (m_lat != -1 && m_lng != -1) {
			m_latlon = "latlon="+m_lat+","+m_lng;
		}
		
		return m_latlon;
	}
	
// 	TuneIn API for Account Information
	
	/*
	 * Our Ping url.
	 */
	public String getPingURL() {
		String postURL = pingURL;
		return postURL;
	}

	
	public String tuneinJOIN() {
		// username and password were captured at construction, so credentials changed in
		// preferences afterwards only take effect in a new instance.
		String postURL = tuneinJOIN+partnerID+username+password+serial;
		return postURL;
	}
	
	public String tuneinDROP() {
		String postURL = tuneinDROP+formats+partnerID+username+password+serial;
		return postURL;
	}
	
	public String tuneinDESCRIBE(String stationid) {
		// The station id is appended right after "id=" without escaping, so the caller must pass a
		// value that is already URL-ready.
		String postURL=radioDescribe+stationid+partnerID+serial+render+systemlocale;
		return postURL;
	}
	
	public String tuneinREMOVEPRESET(String stationid) {
		String postURL=radioRemoveFav+stationid+partnerID+serial+render+systemlocale;
		
		return postURL;
	}
	
	public String tuneinADDPRESET(String stationid) {
		String postURL=radioSaveFav+stationid+partnerID+serial+render+systemlocale;
		
		return postURL;
	}
	
	public String tuneinBROWSEPRESETS() {
		// Unlike the add and remove preset URLs, browsing presets also applies the bitrate filter.
		String postURL = radioBrowsePresets+partnerID+serial+render+systemlocale+filter;
		return postURL;
	}

    public String getSettingsAccountLink() {
		return settings_account_link;
	}
}
