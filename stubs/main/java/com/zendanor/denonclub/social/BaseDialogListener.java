package com.zendanor.denonclub.social;

import android.util.Log;

/**
 * Stand-in for the BaseDialogListener helper shipped with the Facebook Android SDK's samples: a
 * DialogListener that only logs errors and cancel, leaving onComplete to the subclass.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	private static final String TAG = "BaseDialogListener";

	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "Facebook error: " + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.e(TAG, "Dialog error: " + e.getMessage());
	}

	public void onCancel() {
		Log.i(TAG, "Cancelled");
	}
}
