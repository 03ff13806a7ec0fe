/*
 * Fetches two JSON documents in the background, stores each element of their "body" arrays as a
 * map of strings in static lists, and answers lookups for cover-art and track fields from those
 * lists. JSONParsingTask fills albumArtRegInfo. JSONParsingTask2 fills albumArtKeyInfo and the
 * m_album_art and m_artist_art fields, then on the UI thread asks IP_Builder for a URL and, when
 * it has changed, flags RadioPlayScreenActivity and RadioService to update. GetAlbumArtInfo reads
 * the first map of a list, so its answers depend on which task has finished. All of this state is
 * static and shared by every instance.
 */
package com.zendanor.denonclub.radio;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioCoverArtActivity extends Activity  {

    private static final String TAG = "RadioCoverArtActivity";

    /**
     * Static so that the static GetAlbumArtInfo can read them and every instance sees the same
     * values; resetData sets all six back to null.
     */
    static String m_guide_id = null;
    static String m_artist_id = null;
    static String m_title = null;
    static String m_artist = null;
    static String m_album_art = null;
    static String m_artist_art = null;

    /**
     * currentResult holds the latest value from IP_Builder.returnAlbumArtURL, and lastResult holds
     * the value that last triggered the update notifications in JSONParsingTask2.onPostExecute.
     */
    static String currentResult = null;
    static String lastResult = null;
    Context m_context;

    IP_Builder ip_builder = new IP_Builder();
    /**
     * Computed once, when the instance is created, from the IP_Builder created on the line above.
     */
    String regForCoverURL = ip_builder.getCoverartRegisterURL();

    /**
     * Each list holds one map per "body" element, in array order. Each list is replaced by a new
     * empty list in its task's onPreExecute, so readers see an empty or partly filled list until
     * doInBackground finishes.
     */
    private static ArrayList<HashMap<String, String>> albumArtRegInfo;
    private static ArrayList<HashMap<String, String>> albumArtKeyInfo;

	/**
	 * Clears only the six track fields; the two lists and currentResult/lastResult keep their
	 * values.
	 */
	public void resetData()
	{
        m_guide_id = null;
        m_artist_id = null;
        m_title = null;
        m_artist = null;
        m_album_art = null;
        m_artist_art = null;
	}

	/**
	 * AsyncTask.execute runs onPreExecute on the calling thread and doInBackground on a background
	 * thread; each call starts a separate task that replaces albumArtRegInfo again.
	 */
	public void startJSONParsingTask(String regForCoverURL) 
	{
		new JSONParsingTask().execute(regForCoverURL);
	}
	
	public void startJSONParsingTask2(String getKeysURL) 
	{
		new JSONParsingTask2().execute(getKeysURL);
	}

	public class JSONParsingTask extends AsyncTask<String, Void, Void> 
	{

		Handler progresshandler = new Handler();

		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before the fetch, so the earlier registration data is gone as
			// soon as a new task starts.
			albumArtRegInfo = new ArrayList<HashMap<String, String>>();
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{

		}

		@Override
		protected Void doInBackground(String... registerURL) 
		{
			try
			{

				JSONObject jsonObject = RadioURLParser.getJSONfromURL(registerURL[0]);
                // optJSONArray returns null when "body" is missing or is not an array;
                // jArray.length() then throws, the catch below logs it, and the list stays empty.
                JSONArray jArray = jsonObject.optJSONArray("body");
                /**
                 * Each Array element is then added to List
                 * */
                for (int i = 0; i < jArray.length(); i++)
                {
                	// "id" is the element's index, so the third element gets "2". Every other key
                	// is added only when the element has it, so map.get returns null for absent
                	// ones.
                	HashMap<String, String> map = new HashMap<String, String>();
                	JSONObject b = jArray.getJSONObject(i);
        			map.put("id", String.valueOf(i));

        			if (b.has("text")) 
                	{
						map.put("text", b.getString("text"));
        			}

        			if (b.has("albumart.lookupurl")) 
                	{
						map.put("albumart.lookupurl", b.getString("albumart.lookupurl"));
                	}
                	
                	if (b.has("albumart.url")) 
                	{
                		map.put("albumart.url", b.getString("albumart.url"));
                	}

        			if (b.has("albumart.extension.default")) 
                	{
                		map.put("albumart.extension.default", b.getString("albumart.extension.default"));
                    }
                	
                	if (b.has("albumart.extension.thumbnail")) 
                	{
                		map.put("albumart.extension.thumbnail", b.getString("albumart.extension.thumbnail"));
                    }

        			if (b.has("albumart.extension.small")) 
                	{
                		map.put("albumart.extension.small", b.getString("albumart.extension.small"));
                    }
                	
                	if (b.has("albumart.extension.medium")) 
                	{
                		map.put("albumart.extension.medium", b.getString("albumart.extension.medium"));
                    }
                	
                	if (b.has("albumart.extension.large")) 
                	{
                		map.put("albumart.extension.large", b.getString("albumart.extension.large"));
                    }
                	
        			// Added in order, so index 0 is the first body element, which is the one
        			// GetAlbumArtInfo reads.
        			albumArtRegInfo.add(map);
                }
			}
			catch (Exception e)
			{
				// An exception part-way through stops the loop; maps added before it stay in the
				// list.
				e.printStackTrace();
                Log.e(TAG, "Error parsing data "+e.toString());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{

		}
	}
	
	public class JSONParsingTask2 extends AsyncTask<String, Void, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			// Clears the list and, through resetData, all six track fields before the fetch, so
			// stale art values are not returned while it runs.
			albumArtKeyInfo = new ArrayList<HashMap<String, String>>();
			m_album_art = null;
            m_artist_art = null;
			resetData();
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{

		}

		@Override
		protected Void doInBackground(String... getKeysURL) 
		{
			try
			{
				JSONObject jsonObject = RadioURLParser.getJSONfromURL(getKeysURL[0]);
                JSONArray jArray = jsonObject.optJSONArray("body");
                /**
                 * Each Array element is then added to List
                 * */
                for (int i = 0; i < jArray.length(); i++)
                {
                	HashMap<String, String> artkeymap = new HashMap<String, String>();
                	JSONObject b = jArray.getJSONObject(i);
                	artkeymap.put("id", String.valueOf(i));

        			if (b.has("text")) 
                	{
                		artkeymap.put("text", b.getString("text"));
                	}

        			if (b.has("guide_id")) 
                	{
                		artkeymap.put("guide_id", b.getString("guide_id"));
        			}

        			if (b.has("artist_id")) 
                	{
                		artkeymap.put("artist_id", b.getString("artist_id"));
                	}

        			if (b.has("title")) 
                	{
                		artkeymap.put("title", b.getString("title"));
                	}
                	
                	if (b.has("artist")) 
                	{
                		artkeymap.put("artist", b.getString("artist"));
                	}
                	
        			if (b.has("album_art")) 
        			{
						artkeymap.put("album_art", b.getString("album_art"));
						// Overwritten on each element that has "album_art", so after the loop it
						// holds the last such value; with three elements where 0 and 2 have it,
						// element 2's value wins, while GetAlbumArtInfo takes "title" and the
						// other track fields from element 0.
						m_album_art = b.getString("album_art");
                    }
                	
                	if (b.has("artist_art")) 
        			{
						artkeymap.put("artist_art", b.getString("artist_art"));
						m_artist_art = b.getString("artist_art");
                    }
                	
        			albumArtKeyInfo.add(artkeymap);
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Error parsing data " + e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Runs on the UI thread after doInBackground, also when parsing failed, since the
			// exception is caught there.
			System.out.println("MAP2: " + String.valueOf(albumArtKeyInfo));
            currentResult = IP_Builder.returnAlbumArtURL();
            // On the first run lastResult is null, so any non-null result triggers both
            // notifications; when both are null nothing is sent.
            if(currentResult != lastResult)
            {
                Log.i(TAG, "Set from RadioCover");
            	RadioPlayScreenActivity.setUpdateRadioCover();
                RadioService.setUpdateRadioINFO();
                // Recorded only after notifying, so the same result does not notify a second time.
                lastResult = currentResult;
            }
		}
	}

	/**
	 * Maps a lookup key to a value: the albumart keys and the art_ size keys read the first map of
	 * albumArtRegInfo, guide_id, artist_id, title and artist read the first map of
	 * albumArtKeyInfo, and album_art and artist_art return the static fields. A null or unmatched
	 * key returns null, as does an empty list through the caught IndexOutOfBoundsException.
	 */
	public static String GetAlbumArtInfo(String reg_key)
	{
		String returnValue = null;
		if(reg_key != null)
		{
			if(reg_key == "albumart.lookupurl")
			{
				// A fixed value that does not depend on any parsed data.
				returnValue = "http://opml.radiotime.com/songlookup.ashx";
			}
			else if(reg_key == "albumart.url")
			{
                try{returnValue = albumArtRegInfo.get(0).get("albumart.url");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "art_default")
			{
                // The caller keys art_default, art_thumb, art_small, art_medium and art_large map
                // to the albumart.extension.* keys stored by JSONParsingTask.
                try{returnValue = albumArtRegInfo.get(0).get("albumart.extension.default");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "art_thumb")
			{
                try{returnValue = albumArtRegInfo.get(0).get("albumart.extension.thumbnail");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "art_small")
			{
                try{returnValue = albumArtRegInfo.get(0).get("albumart.extension.small");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "art_medium")
			{
                try{returnValue = albumArtRegInfo.get(0).get("albumart.extension.medium");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "art_large")
			{
                try{returnValue = albumArtRegInfo.get(0).get("albumart.extension.large");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "guide_id")
			{
                try{returnValue = albumArtKeyInfo.get(0).get("guide_id");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "artist_id")
			{
                try{returnValue = albumArtKeyInfo.get(0).get("artist_id");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "title")
			{
                try{returnValue = albumArtKeyInfo.get(0).get("title");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "artist")
			{
                try{returnValue = albumArtKeyInfo.get(0).get("artist");}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "album_art")
			{
                // Set by JSONParsingTask2 from the last element carrying the field, not from the
                // first map.
                try{returnValue = m_album_art;}
                catch (IndexOutOfBoundsException e) { }
			}
			else if(reg_key == "artist_art")
			{
                try{returnValue = m_artist_art;}
                catch (IndexOutOfBoundsException e) { }
			}
		}
		return returnValue;
	}

    /**
     * Builds a toast with a custom view from the bad_station layout: the image is set to
     * denon_launch and the text to the radio_error_toast string.
     */
    public void ShowToastError()
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.bad_station, (ViewGroup) findViewById(R.id.toast_layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.denon_launch);
        TextView text = (TextView) layout.findViewById(R.id.text);
        // m_context is set in onCreate, so this must only be called after the activity has been
        // created.
        text.setText(m_context.getString(R.string.radio_error_toast));
        Toast toast = new Toast(getApplicationContext());
        // Shown centred vertically, with the long duration.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for ShowToastError, which reads its string resource through this context.
        m_context = this;
    }
}
