/*
 * Each tracking method writes one info line to the log under the GoogleAnalytics tag and ignores
 * its Context, while each getter returns a fixed string: screen names begin with a slash, and
 * event categories and actions are plain words.
 */
package com.zendanor.denonclub;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracking service (the app's wrapper around the analytics
 * tracker). It sends nothing anywhere: every call is only written to the log. The getters give
 * the screen names, event categories and event actions the app reports.
 */
public class GoogleAnalytics {

	private static final String TAG = "GoogleAnalytics";

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	public static void trackScreenChange(Context context, String screenName) {
		Log.i(TAG, "screen: " + screenName);
	}

	public static void trackEventForAction(Context context, String category, String action) {
		Log.i(TAG, "event: " + category + " / " + action);
	}

	// screen names

	public static String tuneinBrowseScreen() {
		return "/TuneInBrowse";
	}

	public static String travelScreen() {
		return "/Travel";
	}

	public static String musicSearchScreen() {
		return "/MusicSearch";
	}

	public static String playerMusicScreen() {
		return "/PlayerMusic";
	}

	public static String lyricsScreen() {
		return "/Lyrics";
	}

	public static String equalizerMusicScreen() {
		return "/EqualizerMusic";
	}

	public static String playerRadioScreen() {
		return "/PlayerRadio";
	}

	public static String userViewedAdvertisement_1() {
		return "/Advertisement1/Viewed";
	}

	public static String userDeclinedAdvertisement_1() {
		return "/Advertisement1/Declined";
	}

	public static String userClickedLinkAdvertisement_1() {
		return "/Advertisement1/ClickedLink";
	}

	// event categories

	public static String buttonSelected() {
		return "Button Selected";
	}

	public static String travelMenuSelected() {
		return "Travel Menu Selected";
	}

	public static String musicMenuSelected() {
		return "Music Menu Selected";
	}

	public static String musicMenuSearchResultSelected() {
		return "Music Menu Search Result Selected";
	}

	// event actions

	public static String eqBypass() {
		return "EQ Bypass";
	}

	public static String saveEQ() {
		return "Save EQ";
	}

	public static String showEQPresets() {
		return "Show EQ Presets";
	}

	public static String saveQueue() {
		return "Save Queue";
	}

	public static String deleteQueue() {
		return "Delete Queue";
	}

	public static String editQueue() {
		return "Edit Queue";
	}

	public static String sendFacebook() {
		return "Send Facebook";
	}

	public static String sendTwitter() {
		return "Send Twitter";
	}

	public static String sendGooglePlus() {
		return "Send Google+";
	}

	public static String sendEmail() {
		return "Send Email";
	}

	public static String sendMessage() {
		return "Send Message";
	}

	public static String removeTuneInPreset() {
		return "Remove TuneIn Preset";
	}

	public static String addTuneInPreset() {
		return "Add TuneIn Preset";
	}

	public static String travelAppLaunched() {
		return "Travel App Launched";
	}

	public static String travelAppInstall() {
		return "Travel App Install";
	}

	public static String travelAppEdit() {
		return "Travel App Edit";
	}

	public static String radioSearchMusicReferral() {
		return "Radio Search Music Referral";
	}

	public static String musicPlayItemSelected() {
		return "Music Play Item Selected";
	}
}
