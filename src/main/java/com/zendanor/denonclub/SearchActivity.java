package com.zendanor.denonclub;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.zendanor.denonclub.tabs.Home;

/**
 * The searchable activity of the platform's search (the player screens' search buttons): the
 * query is handed on to Home as its "searchtext", which opens the music search with it, wrapped
 * in % as the music tab's own search does.
 */
public class SearchActivity extends Activity 
{
	protected void onCreate(Bundle icicle) 
	{          
		super.onCreate(icicle); 
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		Intent home = new Intent(this, Home.class);
		home.putExtra("searchtext", "%" + query + "%");
		startActivity(home);
		finish();
	}
}
