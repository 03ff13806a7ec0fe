package com.zendanor.denonclub.tabs;

import android.content.Intent;
import android.os.Bundle;

import com.zendanor.denonclub.music.MusicSearchActivity;
import com.zendanor.denonclub.music.Music_main;

/**
 * Root of the music tab: it shows the music main screen, or goes straight to search when a
 * "searchtext" extra is present.
 */
public class MusicGroup1Activity extends TabGroupActivity
{
 private static final String TAG = "MusicGroup1Activity";
 String[] search_string = new String[1];
 boolean musicsearch = false;
/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
        	// A missing extras bundle throws here, and the catch keeps normal browsing.
        	search_string[0] = this.getIntent().getExtras().getString("searchtext");
        }
        catch(Exception e)
        {
        	
        	musicsearch = false;
        }
        if(search_string[0] == null)
		{
        	musicsearch = false;
        	
		}
        else
        {
      	  musicsearch = true;
      	  // Removing the extra stops the search from being repeated if this intent is read again.
      	  this.getIntent().removeExtra("searchtext");
        }
        if (!musicsearch)
        {
        startChildActivity("MusicActivity",
        new Intent(this, Music_main.class));
        }
        else
        {
      	  Intent search_intent = new Intent(this, MusicSearchActivity.class);
      	  // The query is passed on so the search screen opens with it already filled in.
      	  search_intent.putExtra("searchtext", search_string[0]);
      	  startChildActivity("MusicSearchActivity",
      	  search_intent);
      	  musicsearch = false;
        }

    }

    /**
     * The music screens' search buttons and the search key come here: the text asked for is
     * searched in the library, wrapped in % as MusicSearchActivity.displaySearchBox does, so that
     * LIKE matches it anywhere in a name. An empty text stays empty and matches no name.
     */
    @Override
    public boolean onSearchRequested() {
    	return askSearchText("Enter Search Text");
    }

    @Override
    protected void search(String value) {
    	Intent search_intent = new Intent(this, MusicSearchActivity.class);
    	search_intent.putExtra("searchtext", value.length() == 0 ? value : "%" + value + "%");
    	startChildActivity("MusicSearchActivity", search_intent);
    }
}
