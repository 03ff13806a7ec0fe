/*
 * Shows an about screen with the app version, a flavor-specific bottom background and three
 * buttons that share one click listener. One button logs an analytics event and opens the ad URL
 * in WebViewActivity, one opens RadioPrefsActivity, and one toggles a text summary of the stored
 * login and radio preferences. The toggle state lives in prefsAreShowing: displaySharedPreferences
 * builds the summary from the default SharedPreferences and sets it true, while
 * clearSharedPreferences empties the text and sets it false. Whenever the screen stops, the radio
 * is restarted through Home.
 */
package com.zendanor.denonclub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendanor.denonclub.ads.AdsActivity;
import com.zendanor.denonclub.ads.WebViewActivity;
import com.zendanor.denonclub.radio.IP_Builder;
import com.zendanor.denonclub.radio.RadioPrefsActivity;
import com.zendanor.denonclub.tabs.Home;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";

	TextView textView;
	/**
	 * True while the preference summary is in textView; the third button reads it to decide
	 * between showing and hiding the summary.
	 */
	boolean prefsAreShowing = false;
	SharedPreferences prefs;
	StringBuilder builder;

	AdsActivity adsactiv = new AdsActivity();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Button btnBuyHeadphones = (Button) findViewById(R.id.btnBuyHeadphones);

		Button btnPrefs = (Button) findViewById(R.id.btnPrefs);
		Button btnGetPrefs = (Button) findViewById(R.id.btnGetPreferences);
		final ImageView headPhoneImage = (ImageView) findViewById(R.id.aboutimageView1);
		textView = (TextView) findViewById(R.id.txtPrefs);
		final TextView version = (TextView) findViewById(R.id.aboutversion);
		// Supplies the ad URL for the first button; it is created once here and captured by the
		// listener below.
		final IP_Builder ip_builder = new IP_Builder();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three buttons share this listener, so the branch is chosen by the id of the
				// clicked view.
				switch (v.getId()) {

				case R.id.btnBuyHeadphones:
					GoogleAnalytics.trackScreenChange(DenonMobile.getContext(),
							GoogleAnalytics.userClickedLinkAdvertisement_1());
					overridePendingTransition(R.anim.mainfadein,
							R.anim.splashfadeout);
					Intent adintent = new Intent(AboutActivity.this,
							WebViewActivity.class);
					adintent.setData(Uri.parse(ip_builder.getOurAdURL()));
					startActivity(adintent);
					break;

				case R.id.btnPrefs:
					Intent intent = new Intent(AboutActivity.this,
							RadioPrefsActivity.class);

					// The summary is emptied before the preference screen opens, so a summary
					// built from the old values is not still showing on return; the image and
					// version are made visible again to match the cleared state.
					clearSharedPreferences();
					headPhoneImage.setVisibility(View.VISIBLE);
					version.setVisibility(View.VISIBLE);
					startActivity(intent);
					break;

				case R.id.btnGetPreferences:
					// First press: the flag is false, so the image and version are hidden and the
					// summary is built. Second press: the flag is true, so the text is emptied and
					// both reappear.
					if (prefsAreShowing) {
						clearSharedPreferences();
						headPhoneImage.setVisibility(View.VISIBLE);
						version.setVisibility(View.VISIBLE);
					} else {
						headPhoneImage.setVisibility(View.INVISIBLE);
						version.setVisibility(View.INVISIBLE);
						displaySharedPreferences();
					}
					break;
				}
			}
		};

		btnBuyHeadphones.setOnClickListener(listener);
		btnPrefs.setOnClickListener(listener);
		btnGetPrefs.setOnClickListener(listener);

		// If app_name matches none of the three flavor strings, no background is set here and the
		// layout's own background stays.
		LinearLayout splash = (LinearLayout) findViewById(R.id.aboutbottomLinear);

		// Pick the bottom splash background matching the app flavor
		if (this.getString(R.string.app_name).equals(
				this.getString(R.string.audio))) {
			splash.setBackgroundResource(R.drawable.splash_background_bottom_mm);
		} else if (this.getString(R.string.app_name).equals(
				this.getString(R.string.travel))) {
			splash.setBackgroundResource(R.drawable.splash_background_bottom_gc);
		} else if (this.getString(R.string.app_name).equals(
				this.getString(R.string.club))) {
			splash.setBackgroundResource(R.drawable.splash_background_bottom_ur);
		}

		version.setText("Version: " + this.getString(R.string.app_version));

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop>>>>>>>>>>>>>>.");
		// Runs on every stop, including when this screen is covered by the ad page, the preference
		// screen or any other activity it starts.
		Home.RestartRadio();
	}

	/**
	 * Opens AccountsActivity with request code 0 when attached to a view.
	 */
	class tuneLogin_clicker implements View.OnClickListener {
		public void onClick(View v) {
			Intent accounts_screen_intent = new Intent(
					DenonMobile.getContext(), AccountsActivity.class);
			startActivityForResult(accounts_screen_intent, 0);
		}
	}

	/**
	 * Only the on-screen text and the toggle flag are reset; nothing is removed from
	 * SharedPreferences despite the method name.
	 */
	private void clearSharedPreferences() {
		builder = new StringBuilder();
		builder.append("");
		textView.setText(builder.toString());
		prefsAreShowing = false;
	}

	private void displaySharedPreferences() {
		prefs = PreferenceManager
				.getDefaultSharedPreferences(DenonMobile.getContext());
		String username = prefs.getString("username", null);
		if (username == null) {
			username = "<" + getString(R.string.blank) + ">";
		}

		String passw = prefs.getString("password", null);
		String hiddenText = null;

		if (passw == null) {
			hiddenText = "<" + getString(R.string.blank) + ">";
		} else {
			// Only ASCII letters and digits are masked, one asterisk each, so "ab#1" displays as
			// "**#*" and the length stays visible.
			Pattern p = Pattern.compile("[a-zA-Z0-9]");
			Matcher m = p.matcher(passw);
			hiddenText = m.replaceAll("*");

		}

		String coverartEnabled = getString(R.string.enabled);
		String metadataEnabled = getString(R.string.enabled);
		String yes = getString(R.string.enabled);
		String no = getString(R.string.disabled);
		// Stored as its own boolean key; a missing key counts as logged out.
		Boolean LoginStatus = prefs.getBoolean("LoginStatus", false);
		String loginStatusString;

		if (LoginStatus == true) {
			loginStatusString = getString(R.string.loggedin);
		} else {
			loginStatusString = getString(R.string.loggedout);
		}

		// ** Info Prefs
		String infoList = prefs.getString("radioInfoList", "1");
		// A missing key defaults to "1", and any unrecognized value also falls back to full info,
		// so only "2" and "3" turn anything off.
		if (infoList.equals("1")) {
			// full info
			coverartEnabled = yes;
			metadataEnabled = yes;
		} else if (infoList.equals("2")) {
			// metadataEnabled ON ONLY
			coverartEnabled = no;
			metadataEnabled = yes;
		} else if (infoList.equals("3")) {
			// no info
			coverartEnabled = no;
			metadataEnabled = no;
		} else {
			// default full info
			coverartEnabled = yes;
			metadataEnabled = yes;
		}

		// ** Format Prefs
		String currentFormats = getString(R.string.mp3_and_aac);
		String formatPref = prefs.getString("formatList", "1");
		// Missing and unknown values both resolve to the MP3-and-AAC label.
		if (formatPref.equals("1")) {
			// mp3 and aac
			currentFormats = getString(R.string.mp3_and_aac);
		} else if (formatPref.equals("2")) {
			// mp3 only
			currentFormats = getString(R.string.mp3_only);
		} else if (formatPref.equals("3")) {
			// aac only
			currentFormats = getString(R.string.aac_only);
		} else {
			// default mp3 and aac
			currentFormats = getString(R.string.mp3_and_aac);
		}

		// ** Bitrate Prefs (unknown values are shown as stored)
		String bitrateListPrefs = prefs.getString("bitrateList", "1");
		// The stored code is overwritten in place with its display label; a missing key reads as
		// "1" and is shown as the no-filter label.
		if (bitrateListPrefs.equals("1")) {
			// no filter
			bitrateListPrefs = getString(R.string.no_filter_all);
		} else if (bitrateListPrefs.equals("2")) {
			// 128 kilobits per second high
			bitrateListPrefs = getString(R.string.bit128high);
		} else if (bitrateListPrefs.equals("3")) {
			// 128 kilobits per second low
			bitrateListPrefs = getString(R.string.bit128low);
		} else if (bitrateListPrefs.equals("4")) {
			// 64 kilobits per second high
			bitrateListPrefs = getString(R.string.bit64high);
		} else if (bitrateListPrefs.equals("5")) {
			// 64 kilobits per second low
			bitrateListPrefs = getString(R.string.bit64low);
		} else if (bitrateListPrefs.equals("6")) {
			// 32 kilobits per second high
			bitrateListPrefs = getString(R.string.bit32high);
		} else if (bitrateListPrefs.equals("7")) {
			// 32 kilobits per second low
			bitrateListPrefs = getString(R.string.bit32low);
		}

		// Two titled sections, login and then station settings, are separated by a blank line, and
		// each entry is "label: value" on its own line.
		builder = new StringBuilder();
		builder.append(getString(R.string.login_settings)
				+ " " + "\n"); // Add a title
		builder.append(getString(R.string.settings_account_username)
				+ ": " + username + "\n");
		builder.append(getString(R.string.settings_account_password)
				+ ": " + hiddenText + "\n");
		builder.append(getString(R.string.tunein_login_status) + ": "
				+ loginStatusString + "\n");
		builder.append("\n"); // New line
		builder.append(getString(R.string.station_settings) + " " + "\n"); // Add a title
		builder.append(getString(R.string.station_format) + ": "
				+ currentFormats + "\n");
		builder.append(getString(R.string.station_bitrate) + ": "
				+ bitrateListPrefs + "\n");
		builder.append(getString(R.string.coverart_metadata) + ": "
				+ metadataEnabled + "\n");
		builder.append(getString(R.string.station_coverart) + ": "
				+ coverartEnabled + "\n");

		textView.setText(builder.toString());
		prefsAreShowing = true;
	}

}
