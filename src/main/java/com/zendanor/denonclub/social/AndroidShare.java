package com.zendanor.denonclub.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import com.zendanor.denonclub.R;

import java.util.List;

/**
 * Shares a text through another installed app (Twitter, Google+), chosen by the name shown in the
 * share list.
 */
public class AndroidShare {

	private static final String TAG = "AndroidShare";

	/**
	 * Sends text with ACTION_SEND (text/plain) to the installed app whose share activity is labelled
	 * appLabel, or whose package name contains it. Tells the user when no such app is installed.
	 */
	public void share(Context context, String appLabel, String text) {
		// Without a type the query below would not match apps that accept plain text.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
		String wanted = appLabel.toLowerCase();
		for (ResolveInfo app : activities) {
			String label = String.valueOf(app.loadLabel(pm));
			String packageName = app.activityInfo.packageName;
			if (label.equalsIgnoreCase(appLabel) || packageName.toLowerCase().contains(wanted)) {
				// Naming the class makes the intent explicit, so the chosen app opens directly
				// instead of a chooser.
				shareIntent.setClassName(packageName, app.activityInfo.name);
				// The context may not be an Activity, and the platform requires a new task to
				// start an activity from any other context.
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(shareIntent);
					return;
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Could not start " + app.activityInfo.name + ": " + e);
				}
				// Only the first match is tried. If it cannot start, the user gets the
				// not-installed toast below.
				break;
			}
		}

		Log.i(TAG, appLabel + " is not installed");
		Toast.makeText(context, context.getString(R.string.share_app_not_installed), Toast.LENGTH_LONG).show();
	}
}
