package com.zendanor.denonclub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user to rate the app in the store once it has been started often enough over enough
 * days. Counts are kept in its own preferences file, "apprater".
 */
public class AppRater {

	private static final String TAG = "AppRater";

	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	private final static String PREFS = "apprater";

	/**
	 * Called on every start of Home, with Home itself: counts the launch and shows the rating
	 * dialog when both the launch count and the days since the first launch are reached.
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the user has rated or declined, launches are no longer counted.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		Editor editor = prefs.edit();

		// The current launch is counted before the check below, so the seventh launch is the first
		// that can show the dialog.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch is stored yet, so the first call records the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		// Saved before the dialog can show, so the count is kept even if the activity goes away
		// before a button is pressed.
		editor.commit();

		// Both limits must hold: at least 7 launches and 3 days since the first launch (3 ×
		// 86400000L = 259200000 ms, long arithmetic). Until a button is pressed, every later
		// launch asks again.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 86400000L)) {
			Log.i(TAG, "Asking for a rating after " + launch_count + " launches");
			showRateDialog(mContext, prefs);
		}
	}

	/**
	 * The dialog is built on the activity passed to app_launched.
	 */
	private static void showRateDialog(final Context mContext, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.app_name));
		builder.setMessage(mContext.getString(R.string.app_rater_description));
		builder.setPositiveButton(mContext.getString(R.string.app_rater_rate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Rated (or at least sent to the store): never ask again.
				Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				// The flag is already saved, so a device with nothing to open market: addresses is
				// still never asked again.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "No store to open: " + e);
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(mContext.getString(R.string.app_rater_remind), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Start counting again, so the question comes back after the same wait.
				Editor editor = prefs.edit();
				editor.putLong("launch_count", 0);
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				dialog.dismiss();
			}
		});
		// Declining is stored in the same way as rating, so the dialog never comes back.
		builder.setNegativeButton(mContext.getString(R.string.app_rater_nothanks), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
