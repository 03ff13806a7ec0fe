/*
 * Shows a sliding-drawer advertisement, fills its headphone text from the app's name, and records
 * how the user responds in the "adslauncher" preferences that AdsLauncher.ads_need_to_show reads.
 * onContentChanged binds the views and sets whether "No thanks" is visible, and onCreate then
 * wires the button listeners. Closing the ad, tapping the image or "Tell me more" write the
 * current time to "date_remindme", which restarts the launcher's waiting period. "No thanks" sets
 * "dontshowagain" so the launcher stops offering the ad. The two link buttons open WebViewActivity
 * on the URL from IP_Builder, while close and decline go to the home tabs and finish this
 * activity.
 */
package com.zendanor.denonclub.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.IP_Builder;

import java.util.concurrent.TimeUnit;

public class AdsActivity extends Activity {

	private static final String TAG = "AdsActivity";

	/**
	 * The view fields are assigned in onContentChanged, which setContentView calls, so they must
	 * not be used before setContentView runs.
	 */
	MultiDirectionSlidingDrawer mDrawer;
	Button mOpenButton;
	Button mCloseButton;
	Button mStopAddsButton;
	Button mTellMeMoreButton;
	TextView mOurHeadPhoneTextView;
	ImageButton mAdImageButton;
	
	/**
	 * Stays at its initial value when the app name matches none of the three product names.
	 */
	String mOurHeadPhoneType = "";
	String mOurHeadPhoneString = "";
	
	ImageView mHandle;
	
	/**
	 * Supplies the advertisement URL through getOurAdURL.
	 */
	IP_Builder ip_builder = new IP_Builder();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_slider_layout);
		overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
		
		// The build's app name picks the headphone model named in the ad: the audio, travel and
		// club names each map to one model string.
		String AppName = DenonMobile.getContext().getString(R.string.app_name);
	   	 if(AppName.equals( DenonMobile.getContext().getString(R.string.audio))){
	   		mOurHeadPhoneType = DenonMobile.getContext().getString(R.string.Music_Maniac);
	   	}
	   	 else if(AppName.equals(DenonMobile.getContext().getString(R.string.travel))){
	   		mOurHeadPhoneType = DenonMobile.getContext().getString(R.string.Globe_Cruiser);
	   	}
	   	 else if(AppName.equals(DenonMobile.getContext().getString(R.string.club))){
	   		mOurHeadPhoneType = DenonMobile.getContext().getString(R.string.Urban_Raver);
	   	}

	   	if (mOurHeadPhoneType != null && mOurHeadPhoneTextView != null) {
	   		// The model name is formatted into the Feel_the_Music_ad_text resource string.
	   		mOurHeadPhoneTextView.setText(
	   				DenonMobile.getContext().getString(R.string.Feel_the_Music_ad_text,
	   						mOurHeadPhoneType));
	   	}		
		
		// The drawer opens with animation as soon as the screen is created, so the ad shows
		// without a tap.
		mDrawer.animateOpen();
		mCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"got click for mCloseButton");
				
                // The same "adslauncher" file holds the timestamps and flag that AdsLauncher
                // reads.
                SharedPreferences prefs = DenonMobile.getContext().getSharedPreferences("adslauncher", Context.MODE_PRIVATE);
    			Editor editor = prefs.edit();
    			
    			Long date_remindme = prefs.getLong("date_remindme", 0);
    			// The reminder is only restamped when a value is already stored; with the default
    			// 0 nothing is written or committed.
    			if(date_remindme != 0)
    			{	
    				date_remindme = System.currentTimeMillis();
        			editor.putLong("date_remindme", date_remindme);
    				// calculateTime only logs the timestamp split into days, hours, minutes and
    				// seconds; it stores nothing.
    				calculateTime(date_remindme / 1000, "DateRemmindMe");
                    editor.commit();
    			} 
   			
                overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
                Intent openHome = new Intent("com.zendanor.denonclub.tabs.HOME");
				// NEW_TASK with CLEAR_TOP brings the home tab forward, removing activities above
				// it if it is already in the task.
				openHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openHome);
				// Finishing removes the ad from the back stack, so home cannot return to it.
				finish();
			}
		});
		
		mOpenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"got click for mOpenButton");
				
				// Only animates when the drawer is closed, so repeated taps do not restart the
				// animation.
				if (!mDrawer.isOpened()) {
					mDrawer.animateOpen();
				}
			}
		});
		
		mStopAddsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG,"got click for mStopAddsButton");
				
                // The decline is reported to analytics before the flag is saved.
                GoogleAnalytics.trackScreenChange(DenonMobile.getContext(), GoogleAnalytics.userDeclinedAdvertisement_1());

				SharedPreferences prefs = DenonMobile.getContext().getSharedPreferences("adslauncher", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				
				if (editor != null)
				{
					// Once set, ads_need_to_show returns false on every later call, and
					// onContentChanged leaves the "No thanks" button as the layout defines it.
					editor.putBoolean("dontshowagain", true);
					Log.i(TAG,"Stopping ads from being displayed.");
					editor.commit();
					editor = null;
				}	
				
				
				overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
				Intent openHome = new Intent("com.zendanor.denonclub.tabs.HOME");
				openHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openHome);
				finish();
			}
		});
		
		mAdImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Log.i(TAG,"got click for mAdImageButton");
				
				SharedPreferences prefs = DenonMobile.getContext().getSharedPreferences("adslauncher", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Long date_remindme = 0L;
				
				// The stored value is read and then replaced by the current time, so unlike the
				// close button this handler always restamps date_remindme.
				date_remindme = prefs.getLong("date_remindme", date_remindme);
				
				date_remindme = System.currentTimeMillis();
				editor.putLong("date_remindme", date_remindme);
				calculateTime(date_remindme / 1000, "DateRemmindMe");
				editor.commit();
			
				
				GoogleAnalytics.trackScreenChange(DenonMobile.getContext(), GoogleAnalytics.userClickedLinkAdvertisement_1());
                
                overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
				// The ad URL goes to WebViewActivity as the intent's data Uri; this activity is
				// not finished here, but onPause finishes it as the web view comes forward.
				Intent intent = new Intent(AdsActivity.this, WebViewActivity.class);
	            Uri data_url = Uri.parse(getOurAdURL());
				intent.setData(data_url);
	    		startActivity(intent);

			}
		});
		
		mTellMeMoreButton.setOnClickListener(new OnClickListener() {
		
		@Override
			public void onClick(View v) {
				
				Log.i(TAG,"got click for mTellMeMoreButton");
				
				SharedPreferences prefs = DenonMobile.getContext().getSharedPreferences("adslauncher", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				Long date_remindme = 0L;
				
				date_remindme = prefs.getLong("date_remindme", date_remindme);
				
				// Same restamping as the ad image, so both links delay the next ad equally.
				date_remindme = System.currentTimeMillis();
				editor.putLong("date_remindme", date_remindme);
				calculateTime(date_remindme / 1000, "DateRemmindMe");
				editor.commit();
			
            GoogleAnalytics.trackScreenChange(DenonMobile.getContext(), GoogleAnalytics.userClickedLinkAdvertisement_1());
            
            overridePendingTransition(R.anim.mainfadein,R.anim.splashfadeout);
			Intent intent = new Intent(AdsActivity.this, WebViewActivity.class);
            Uri data_url = Uri.parse(getOurAdURL());
			intent.setData(data_url);
    		startActivity(intent);
		}
	});
	}
	
	public String getOurAdURL() {
		return ip_builder.getOurAdURL();
	}

	
	/**
	 * Splits a count of seconds into whole days plus leftover hours, minutes and seconds, and only
	 * logs them. Example: 90061 gives 1 day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 90061 -
	 * 90060 = 1 second.
	 */
	public static void calculateTime(long seconds, String value){
		
		int day = (int)TimeUnit.SECONDS.toDays(seconds);
		// Each remainder subtracts the next larger unit's total, converted down, from this unit's
		// total.
		long hours = TimeUnit.SECONDS.toHours(seconds) - TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds));
		long minute = TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds));
		long second = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds));
		
		Log.e(TAG, "--> "+value+":Day "+ day+" Hour "+hours+ " Minute "+minute+" Seconds "+second);
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Logged on every start, so returning to a visible ad counts as another view.
        GoogleAnalytics.trackScreenChange(DenonMobile.getContext(), GoogleAnalytics.userViewedAdvertisement_1());
	}
	
	@Override  
	public void onBackPressed() { 
		
	} 
	
    @Override
    public void onContentChanged() {
    	super.onContentChanged();
    	
    	// Runs inside setContentView, before onCreate wires any listener.
    	mCloseButton = (Button) findViewById(R.id.button_close);
		mOpenButton = (Button) findViewById(R.id.button_open);
		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		mStopAddsButton = (Button)this.findViewById(R.id.buttonNoThanks);
		mTellMeMoreButton = (Button)findViewById(R.id.button_tellmemore);
		mOurHeadPhoneTextView = (TextView)this.findViewById(R.id.feelMusic);
		mAdImageButton = (ImageButton) this.findViewById(R.id.aboutimageView1);
		
		SharedPreferences prefs = DenonMobile.getContext().getSharedPreferences("adslauncher", Context.MODE_PRIVATE);

		// When the flag is set, the button's visibility is left as the layout defines it.
		if ( !prefs.getBoolean("dontshowagain", false) ) {

			Long date_firstLaunch = 0L;
			// With no stored first-launch time the default 0 makes the check true, so the button
			// shows.
			date_firstLaunch = prefs.getLong("date_firstlaunch", date_firstLaunch);

			// The "No thanks" button only appears 14 days after the first launch
			if (System.currentTimeMillis() >= date_firstLaunch + 1209600000L) { 
				mStopAddsButton.setVisibility(View.VISIBLE);
			}
			else 
			{
				mStopAddsButton.setVisibility(View.GONE);
			}

		}	
    }
    @Override
	protected void onPause() {
		super.onPause();
		
		// Finishing on every pause means the ad is never resumed, and coming back from the web
		// view does not return to it.
		finish();
	}
}
