/*
 * Decides whether the ad screen is due, using the "adslauncher" preferences shared with
 * AdsActivity. On the first call it stores the current time as both first-launch and reminder time
 * and shows the ad at once. Later calls show it only once seven days have passed since both
 * timestamps, and never once "dontshowagain" is set.
 */
package com.zendanor.denonclub.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

public class AdsLauncher extends Activity {
	
	private static final String TAG = "AdsLauncher";
	
	/**
	 * Multiplied by 86400000 ms per day, 7 gives 604800000 ms that must pass after both stored
	 * timestamps.
	 */
	private final static int DAYS_UNTIL_PROMPT = 7;
	
	
	public static Boolean ads_need_to_show(Context mContext) {
		Boolean ads_show_ads = false;
		
		SharedPreferences prefs = mContext.getSharedPreferences("adslauncher", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) { 
	          
			ads_show_ads = false;
		}
		else
		{
			Long date_firstLaunch = 0L;
			Long date_remindme = 0L;
			
			Editor editor = prefs.edit();
			 
			date_firstLaunch = prefs.getLong("date_firstlaunch", date_firstLaunch);
			date_remindme = prefs.getLong("date_remindme", date_remindme);
			
			// A zero first-launch time means no earlier call has stored one.
			if (date_firstLaunch == 0)
			{
				date_firstLaunch = System.currentTimeMillis();
				date_remindme = System.currentTimeMillis();
				
				editor.putLong("date_firstlaunch", date_firstLaunch);
				editor.putLong("date_remindme", date_remindme);
				
				editor.commit();
				
				ads_show_ads = true;
			}	
			else {
				
				AdsActivity.calculateTime(date_firstLaunch, "DateFirstlaunch");
				AdsActivity.calculateTime(date_remindme, "DateRemindMe");
				
				Log.e(TAG, "DATEFIRSTLAUNCH = "+date_firstLaunch);
				Log.e(TAG, "DATEREMINDME = "+date_remindme);
				// Example: both stamped at time T gives true from T + 604800000 ms on; a later
				// reminder stamp at T plus 10 days moves the next ad to T plus 17 days.
				if(System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 86400000L) 
						&& System.currentTimeMillis() >= date_remindme + (DAYS_UNTIL_PROMPT * 86400000L)){
				
					ads_show_ads = true;
				}
				else
				{
					editor.commit();
					ads_show_ads = false;
				}
			}
		}
		return ads_show_ads;
	}

}
