package com.zendanor.denonclub.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK's Facebook class (sign-in and the wall-post dialog), with
 * only the members social/denon_facebook uses. It calls no network: authorize signs in at once
 * with a local token, and dialog keeps the post in the static list posts and reports a post id.
 */
public class Facebook {

	private static final String TAG = "Facebook";

	/**
	 * Token lifetime given by authorize: 60 days in seconds.
	 */
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60;

	/**
	 * Every post made through dialog("stream.publish", ...), oldest first.
	 */
	public static final List<Bundle> posts = new ArrayList<Bundle>();

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	/**
	 * Callbacks of authorize and dialog.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in at once: sets a new token and its expiry, and reports them as access_token and
	 * expires_in.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// No login screen is shown and the permissions are ignored here, whereas the SDK's
		// authorize opens a login dialog.
		Log.i(TAG, "authorize " + mAppId);
		mAccessToken = "standin-token-" + System.currentTimeMillis();
		mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	/**
	 * "stream.publish" keeps the parameters as a post and reports its post_id; any other action is
	 * reported as cancelled.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i(TAG, "dialog " + action);
		// The SDK shows a web dialog for any action, but this stub cancels every action other than
		// stream.publish.
		if (!"stream.publish".equals(action)) {
			listener.onCancel();
			return;
		}
		String postId;
		synchronized (posts) {
			posts.add(parameters);
			postId = mAppId + "_" + posts.size();
		}
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return (mAccessToken != null) && ((mAccessExpires == 0) || (System.currentTimeMillis() < mAccessExpires));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
