/*
 * Shows a lyrics web page for the artist and song named in the starting intent, together with a
 * now-playing bar and a share menu. onCreate binds the views and starts DownloadLyricsTask. Its
 * onPreExecute copies the "artist" and "song" extras into static fields and shows a progress
 * dialog, doInBackground turns them into a URL with Lyrics.gotolyricsString and hands the WebView
 * load to the UI thread, and onPostExecute closes the dialog. onStart registers the activity with
 * Nowplayingbar and fills the bar, whose track and artist text the share menu reads later.
 */
package com.zendanor.denonclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.social.AndroidShare;
import com.zendanor.denonclub.social.denon_facebook;

public class LyricsActivity extends Activity 
{
	private static final String TAG = "Lyrics Activity";
	private Dialog dialog;
    /**
     * Filled in onPreExecute before doInBackground reads them; being static, they are shared by
     * every instance of this activity.
     */
    static String artisttext, songtext;
    Context m_context;
	View social_v;
	/**
	 * The position of each label is the item number the share dialog's handler branches on, so
	 * this order and the branches below must stay in step.
	 */
	final CharSequence[] social_list = new CharSequence[5];
	String social_text;
	Nowplayingbar npbar=new Nowplayingbar();
	Context mcontext;
	/**
	 * Static, and reassigned in each onCreate, so these point at the views of the most recently
	 * created instance.
	 */
	static ImageView image;
	static TextView track, artist;
	static Button nowplayingbutton;
	
	@Override
	public void onStart() 
	{
		super.onStart();
		Nowplayingbar.SetNPbar(this);
       	updateNPbar();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.lyrics);	
		
		m_context=this;
		mcontext=this;
		
		social_list[0] = getString(R.string.facebook);
		social_list[1] = getString(R.string.twitter);
		social_list[2] = getString(R.string.google_plus);
		social_list[3] = getString(R.string.email);
		social_list[4] = getString(R.string.text_message);
		
		LinearLayout actionbar = (LinearLayout) findViewById(R.id.linearLayoutTop);
		// The top bar's background is picked by comparing the app name with the audio, travel and
		// club strings; if none matches, the layout's own background stays.
		if(getString(R.string.app_name).equals(getString(R.string.audio))) actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
		else if(getString(R.string.app_name).equals(getString(R.string.travel))) actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue);
		else if(getString(R.string.app_name).equals(getString(R.string.club))) actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);	
		
        image = (ImageView) findViewById(R.id.nowplayingbar_cover);
        artist = (TextView) findViewById(R.id.nowplaying_artist);
        track = (TextView) findViewById(R.id.nowplaying_track);
        
        Button gotoplayer=(Button) findViewById(R.id.gotoplayer_button);	
        gotoplayer.setOnClickListener(new gotoplayer_clicker());

        ImageButton share_button=(ImageButton)findViewById(R.id.share_button);
		share_button.setOnClickListener(new share_button_clicker());	
			
        try
        { 	
        	// Only exceptions thrown while starting the task land here, including a missing extras
        	// bundle, because onPreExecute runs synchronously inside execute(); errors later in
        	// the task never reach this catch.
        	grabLyrics();
    	} 
        catch (Exception e)
    	{
    		ShowToastErrorCustomMessage(getString(R.string.lyrics_fail));
    	}     
	}
	
	public void grabLyrics()
	{ 
    	new DownloadLyricsTask().execute();
	}	   
	
	public class DownloadLyricsTask extends AsyncTask<Void,Void,Void> 
	{
		 @Override
     	protected Void doInBackground(Void... params) 
	     {   
		    // Runs off the UI thread, so only the URL is built here; the WebView may be touched
		    // only on the UI thread.
		    final String lyricsURL = Lyrics.gotolyricsString(artisttext,songtext);
		    // The web view is driven on the UI thread.
		    runOnUiThread(new Runnable() {
		    	public void run() {
					WebView engine = (WebView)findViewById(R.id.web_engine);
				    engine.getSettings().setJavaScriptEnabled(true);
				    engine.loadUrl(lyricsURL);
		    	}
		    });
	     	// The load is posted before this returns, so onPostExecute closes the dialog once the
	     	// load is queued, not when the page has finished.
	     	return null;
	    }
		 
   	@Override
   	protected void onPreExecute() 
   	{
   		artisttext = getIntent().getExtras().getString("artist");
		songtext = getIntent().getExtras().getString("song");

		// Indeterminate dialog; with artist "A" and song "B" its message is the lyrics_search text
		// followed by " A - B".
		dialog = ProgressDialog.show(LyricsActivity.this, 
                null,
                new StringBuilder(String.valueOf(getString(R.string.lyrics_search))).append(" ").append(artisttext).append(" - ").append(songtext).toString(), 
                true);
	}
   	
	@Override
	protected void onPostExecute (Void result)
	{
		Log.i(TAG, "Got Lyrics");	
		dialog.dismiss();
	}
	 }  
	
	class gotoplayer_clicker implements View.OnClickListener 
	{
		public void onClick(View v) 
		{
			// A location of "radio" in any letter case opens the radio player; any other value, or
			// null before anything has played, opens the music player.
			String nplocation=Nowplayingbar.getNPLocation();
		   	if(nplocation!=null)	
		   	{
		   		if(nplocation.equalsIgnoreCase("radio"))
		   		{
		   			Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
			    	startActivityForResult(radio_play_screen_intent,0);
		   		}
		   		else
		   		{
		   			Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
			    	startActivityForResult(music_play_screen_intent,0);
		   		}
		   	}
		   	else 
		   	{
		   		Intent music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
		    	startActivityForResult(music_play_screen_intent,0);
		   	}
		}
	}
	
	class share_button_clicker implements View.OnClickListener 
	{
		public void onClick(final View v) 
		{	
			social_v=v;				
			// Built on each press, so the text carries the track and artist showing on the bar at
			// that moment.
			social_text=getString(R.string.music_social_listening, track.getText(), artist.getText(), getString(R.string.app_name));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		    builder.setTitle(getString(R.string.social_options));
		    builder.setItems(social_list, new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int item) 
		        {
		        	AndroidShare ashare= new AndroidShare();
		        	if(item==0)
		        	{
		        		denon_facebook facebook_share= new denon_facebook();
		        		facebook_share.share(LyricsActivity.this, m_context, social_text);
		        	}	
		        	else if(item==1)
		        	{	
		        		ashare.share(m_context, m_context.getString(R.string.twitter),social_text);
		        	}
		        	else if(item==2)
		        	{	
		        		ashare.share(m_context, m_context.getString(R.string.google_plus),social_text);
		        	}
		        	else if(item==3)
		        	{	
		        		// Email goes through a chooser so the user picks the mail app, with a
		        		// fixed subject and the share text as the body.
		        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        		emailIntent.setType("text/html");
		        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_line_music));
		        		emailIntent.putExtra(Intent.EXTRA_TEXT, social_text);
		        		m_context.startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_share_email)));
		        	}
		        	else if(item==4)
		        	{
		        		// "smsto:" with no number leaves the recipient to the user; the text
		        		// travels in the "sms_body" extra.
		        		Uri uri = Uri.parse("smsto:");  
		                Intent  smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
		                smsIntent.putExtra("sms_body", social_text);
		                startActivity(smsIntent);
		        	}
		        }
		    });
		    builder.show();	
		}
	}
	
	public void ShowToastErrorCustomMessage(String error_message) 
    {
        // dialog is still null when the task never showed it, so a failed dismiss is only logged
        // and the toast still appears.
        try
        {
            dialog.dismiss();
            Log.i(TAG, "dismiss #5");
            
            
        }catch(Exception e){Log.e(TAG, "Unable to dismiss progress dialog.");}
    	
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.bad_station,
                                      (ViewGroup) findViewById(R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.denon_launch);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(error_message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
	
	/**
	 * Copies Nowplayingbar's artist and track onto the bar and loads the cover through the npbar
	 * instance; the views must already be bound by onCreate.
	 */
	public void updateNPbar()
	{
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
        image.setImageBitmap(npbar.getCover(mcontext));
        Log.i(TAG, "UpdatedBar");	
	}	
}
