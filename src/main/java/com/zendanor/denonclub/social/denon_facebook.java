/*
 * Posts a message to a Facebook wall, logging in first when no saved session is valid. Started as
 * a screen, onCreate reads the "facebookMessage" extra; share() runs the same path for a caller
 * that supplies its own activity and context. Both build a Facebook object from APP_ID and restore
 * the saved token and expiry from private shared preferences. With a valid session the post dialog
 * opens at once; otherwise authorize runs, and LoginDialogListener saves the new credentials and
 * then posts. The context and activity are static, so the latest onCreate or share call decides
 * which ones later callbacks and toasts use.
 */
package com.zendanor.denonclub.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zendanor.denonclub.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class denon_facebook extends Activity {
	// Your Facebook Application ID must be set before running this example
	private static Context app_context;
	/**
	 * Static like app_context, so each onCreate or share call replaces it for every instance, and
	 * authorize is handed whichever activity was set last.
	 */
	private static Activity calling_activity;
	
	private static String Denon_Audio = "YOUR_FACEBOOK_APP_ID_AUDIO";
	private static String Denon_Club  = "YOUR_FACEBOOK_APP_ID_CLUB";
	private static String Denon_Travel  = "YOUR_FACEBOOK_APP_ID_TRAVEL";
			
	/**
	 * Read only when a Facebook object is constructed in onCreate or share.
	 */
	private static String APP_ID = Denon_Audio; 
	private static String[] Permissions =  { "publish_stream" };	
	/**
	 * Token and Expires are the entry names, and Key is the preferences file name; saveCredentials
	 * and restoreCredentials must use the same three or a saved session is never found.
	 */
	private static String Token = "access_token";
	private static String Expires = "expires_in";
	private static String Key = "facebook-credentials";

	private Facebook facebook;
	
	/**
	 * Kept in a field because after a login the post happens later, in
	 * LoginDialogListener.onComplete, which only posts when this is not null.
	 */
	private String messageToPost; 
	
	/**
	 * Stores the current token and expiry under the names restoreCredentials reads. commit writes
	 * synchronously and returns false if the write failed. app_context must already be set or this
	 * throws.
	 */
	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor = app_context.getSharedPreferences(Key, Context.MODE_PRIVATE).edit();
		editor.putString(Token, facebook.getAccessToken());
		editor.putLong(Expires, facebook.getAccessExpires());
		return  editor.commit(); 
	}
 
	/**
	 * Missing entries give a null token and an expiry of 0. The returned validity is ignored by
	 * both callers, which ask isSessionValid again themselves.
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = app_context.getSharedPreferences(Key, Context.MODE_PRIVATE);
		facebook.setAccessToken(sharedPreferences.getString(Token, null));
		facebook.setAccessExpires(sharedPreferences.getLong(Expires, 0));
		return facebook.isSessionValid();
	}
	
    @Override
    public void onRestart() {
        super.onRestart();    // Always call the superclass method first

    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

    }

    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first

    }
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

    }
    
    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }
	
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the Facebook Object using the app id.
		facebook = new Facebook(APP_ID);
		// Started as a screen, it is the activity and context that the later callbacks use.
		app_context = getApplicationContext();
		calling_activity = this;
		// Must come after app_context is assigned above, because restoreCredentials reads the
		// preferences through that static context.
		restoreCredentials(facebook);
				
		setContentView(R.layout.facebook_dialog);
		String facebookMessage = getIntent().getStringExtra("facebookMessage");
		// Without the extra, a fixed test text is posted instead.
		messageToPost = (facebookMessage == null)?"Test wall post":facebookMessage;
		
		// A valid restored session posts immediately; otherwise the post waits for the login
		// callback.
		if (!facebook.isSessionValid()) {
			loginAndPostToWall();
		} else
			postToWall(messageToPost);
	}
	
	/**
	 * Lets another screen post without starting this activity. The static context and activity are
	 * set first, because restoreCredentials, postToWall and the toasts all read them.
	 */
	public void share(Activity calling_act, Context app, String message) {
		app_context = app;
		calling_activity = calling_act;
		facebook = new Facebook(APP_ID);
		restoreCredentials(facebook);

		messageToPost = message;
		
		if (!facebook.isSessionValid()) {
			loginAndPostToWall();
		} else
			postToWall(messageToPost);
	}
	
	public void loginAndPostToWall() {
		 	// The login outcome decides what happens next: success saves credentials and posts
		 	// messageToPost, while error or cancel only shows a toast.
		 	facebook.authorize(calling_activity, Permissions, -1, new LoginDialogListener());
	}      
	public void postToWall(String message){
		// The picture URL ends in the app name plus ".png", so an app named X points at X.png.
		String imagelink = "http://assets.example/~mobileapps/" + app_context.getString(R.string.app_name) + ".png";
		Bundle parameters = new Bundle();
		parameters.putString("name", app_context.getString(R.string.social_name, app_context.getString(R.string.app_name)));
		parameters.putString("caption", " ");
		parameters.putString("description", message);
		parameters.putString("link", "http://brand.example");
		parameters.putString("picture", imagelink);
		String actionText = new String();
		try {
			// The actions value is a JSON object string holding a name and a link. If building it
			// throws, the exception is swallowed and the post goes out without actions.
			actionText = new JSONStringer().object().key("name").value(" Get Started").key("link").value("http://brand.example").endObject().toString();
			parameters.putString("actions", actionText);
			
		} catch (JSONException ex) {
		}

		
		try {
			JSONObject jsonObject =  new JSONObject() ;
			jsonObject.put("name", app_context.getString(R.string.social_name, app_context.getString(R.string.app_name)));
			jsonObject.put("caption", " ");
			jsonObject.put("description", message);
			jsonObject.put("link", "http://brand.example");
			jsonObject.put("picture", imagelink);
			try {
				actionText = new JSONStringer().object().key("name").value(" Get Started").key("link").value("http://brand.example").endObject().toString();
				jsonObject.put("actions", actionText);
				
			} catch (JSONException ex) {
			}
		
			Log.d("FACEBOOK", jsonObject.toString());
			Bundle params = new Bundle();
			params.putString("attachment", jsonObject.toString());
			
			facebook.dialog(app_context, "stream.publish", parameters, new newfaceDialogListener());
		} catch (JSONException e) {
			// A JSONException thrown anywhere in this block stops the dialog from opening, and the
			// error is only logged.
			Log.e("FACEBOOK", e.getLocalizedMessage(), e);
		}
	}
	
	/*
	 * Callback for the dialog used to post to the wall. This callback is used to to detect and notify the user if the post has been done or not.
	 * @see BaseDialogListener
	 * @see Facebook#dialog(Context context, String action, Bundle parameters, final DialogListener listener)
	 */
	public class newfaceDialogListener extends BaseDialogListener {
		@Override
		public void onComplete(Bundle values) {
			// The dialog reports a made post through post_id. When it is absent, nothing is shown
			// to the user.
			final String postId = values.getString("post_id");
			if (postId != null) {
				Log.d("FACEBOOK", "Dialog Success! post_id=" + postId);
				Toast.makeText(app_context, app_context.getString(R.string.social_facebook_confirmation), Toast.LENGTH_LONG).show();
			} else {    
				Log.d("FACEBOOK", "No wall post made");
			}
	    }
	}
	private void showToast(final String message) {
		Toast.makeText(app_context, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Receives the authorize result. Only success leads to a post; the three failure callbacks
	 * show a toast and leave messageToPost untouched.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Saved before posting, so the next onCreate or share can restore the session and skip
			// the login.
			saveCredentials(facebook);
			if (messageToPost != null){
				postToWall(messageToPost);
			}
		}
		public void onFacebookError(FacebookError error) {
			showToast("Authentication with Facebook failed!");
		}
		public void onError(DialogError error) {
			showToast("Authentication with Facebook failed!");
		}
		public void onCancel() {
			showToast("Authentication with Facebook cancelled!");
		}
	}

}
