/*
 * Shows the branded splash, starts analytics, and half a second later opens either the ads
 * activity, when AdsLauncher asks for it, or the home tabs. The hand-off runs on a separate
 * thread. onPause finishes the splash, so once the next screen covers it, going back does not
 * return here.
 */
package com.zendanor.denonclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zendanor.denonclub.ads.AdsLauncher;

public class Splash extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		
		setContentView(R.layout.splash);
		GoogleAnalytics.init(this.getApplicationContext());
		LinearLayout splash=(LinearLayout) findViewById(R.id.bottomLinear);
		// The bottom background is chosen by comparing the app name with the audio, travel and
		// club strings; a name that matches none keeps the layout default.
		if(getString(R.string.app_name).equals(getString(R.string.audio))) splash.setBackgroundResource(R.drawable.splash_background_bottom_mm);
		else if(getString(R.string.app_name).equals(getString(R.string.travel))) splash.setBackgroundResource(R.drawable.splash_background_bottom_gc);
		else if(getString(R.string.app_name).equals(getString(R.string.club))) splash.setBackgroundResource(R.drawable.splash_background_bottom_ur);
		
		Thread timer=new Thread()
		{
			public void run ()
			{
				try
				{
					  sleep(500);
				}
				catch(InterruptedException e)
				{
					  // An interrupted wait only prints the stack trace; the finally block still
					  // opens the next screen.
					  e.printStackTrace();
				}
				finally
				{
					// A splash that was left, and so finished, opens nothing.
					if(!isFinishing()){
						if(AdsLauncher.ads_need_to_show(DenonMobile.getContext())){
							Intent openAds=new Intent("com.zendanor.denonclub.ads.ADSACTIVITY");
							startActivity(openAds);
						}
						else{
							Intent openHome=new Intent("com.zendanor.denonclub.tabs.HOME");
							startActivity(openHome);
						}
					}
				}
			}					
		};
  
		timer.start();
			
	}
	
	  @Override
	  protected void onPause()
	  {
	    super.onPause();
	    finish();
	  }

}
