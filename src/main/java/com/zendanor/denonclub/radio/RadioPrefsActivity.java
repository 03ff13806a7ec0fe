/*
 * Shows the radio settings screen, lets the user log in to or out of a radio account, and offers
 * static getters that turn stored list choices into request values. onCreate loads the preference
 * XML, reads the username, password and login flag from the default shared preferences, and wires
 * three preference clicks. Logging in runs tuneinJOINTask, and logging out runs tuneinDROPTask
 * after a confirm dialog. Both tasks post to a URL from IP_Builder on a background thread, show a
 * spinner, retry through the static retry counter, and end in setLogInStatus, which stores the
 * flag and relabels the login preference.
 */
package com.zendanor.denonclub.radio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RadioPrefsActivity extends PreferenceActivity {

	private static final String TAG = "RadioPrefsActivity";
	/**
	 * The opening tag that getTuneInStatusCode searches for; its length of 8 is written out there,
	 * so changing this string means changing that offset too.
	 */
	private static final String RadioStatus = "<status>";
	ProgressDialog m_progressDialog;
	String username;
	String passw;
	IP_Builder ipbuild;
	Preference loginbutton, defaultbutton, infobutton;
	/**
	 * HTTP status of the last reply, shared by both tasks; it is written on background threads and
	 * reset to 0 in each onPreExecute.
	 */
	Integer responseCode = 0;
	/**
	 * Static so the static getTuneInStatusCode can write it; each call starts it at "000".
	 */
	static String thestatus;
	/**
	 * Attempt counter shared by the join and drop tasks. Being static, it outlives this activity
	 * instance. Every final outcome resets it to 0, but a retry leaves it as it is.
	 */
	static Integer retry = 0;
	/**
	 * Static because the static getters reassign it on every call; onCreate and the login click
	 * also reassign it.
	 */
	static SharedPreferences prefs;
	/**
	 * In-memory copy of the "LoginStatus" preference; it decides whether a login click joins or
	 * drops.
	 */
	boolean LoginStatus;

	/**
	 * findPreference only finds the three keys after addPreferencesFromResource has inflated the
	 * XML, so that call must come first.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);

		ipbuild = new IP_Builder();
		prefs = PreferenceManager
				.getDefaultSharedPreferences(DenonMobile.getContext());
		username = prefs.getString("username", null);
		passw = prefs.getString("password", null);
		LoginStatus = prefs.getBoolean("LoginStatus", false);

		loginbutton = findPreference("loginbutton");
		defaultbutton = findPreference("defaultbutton");
		infobutton = findPreference("infobutton");

		if (LoginStatus) {
			loginbutton.setTitle(getString(R.string.logout));
			loginbutton.setSummary(getString(R.string.settings_account_logged_in_text) + " "+ username);
			
		} else {
			loginbutton.setTitle(getString(R.string.login_to_tunein));
			loginbutton.setSummary("");
		}

		loginbutton
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Not logged in: the credentials are read again so values saved since
						// onCreate are used.
						if (!LoginStatus) {
							
							prefs = PreferenceManager.getDefaultSharedPreferences(DenonMobile.getContext());
							Editor editor = prefs.edit();
							editor.commit();	
							
							username = prefs.getString("username", null);
							passw = prefs.getString("password", null);
							LoginStatus = prefs.getBoolean("LoginStatus", false);
							// Only null is rejected; an empty string goes on to the join request.
							if (username == null) {
								Toast.makeText(getApplicationContext(),getString(R.string.settings_account_username_empty), Toast.LENGTH_SHORT).show(); 
							} 
							else if(passw == null){
								Toast.makeText(getApplicationContext(),getString(R.string.settings_account_username_empty), Toast.LENGTH_SHORT).show(); 	
							}
							else {
								// The JOIN URL from IP_Builder is posted with an empty form body.
								ipbuild = new IP_Builder();
								String postURL = ipbuild.tuneinJOIN();
								Log.i(TAG, "RADIOJOIN: " + postURL);
								httpJOIN(RadioPrefsActivity.this, postURL);
							}
						} else {
							// Logged in: the click asks for confirmation before anything is sent.
							tuneinLogout();
						}

						return true;
					}
				});

		defaultbutton
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {

						// Resets the three lists to "1", which the getters map to their defaults:
						// "mp3,aac" formats, an empty bitrate and radio info "1". The toast uses
						// the application context, so it still shows after onBackPressed leaves
						// the screen.
						Editor editor = prefs.edit();
						editor.putString("formatList", "1");
						editor.putString("radioInfoList", "1");
						editor.putString("bitrateList", "1");
						editor.commit();
						onBackPressed();
						Toast.makeText(getApplicationContext(), getString(R.string.reset),
								Toast.LENGTH_SHORT).show();
						return true;
					}
				});

		infobutton
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {

						// The dialog is not cancelable, so only the OK button closes it.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								RadioPrefsActivity.this);

						// set title
						alertDialogBuilder.setTitle(getString(R.string.help_info));

						// set dialog message
						alertDialogBuilder
								.setMessage(
										getString(R.string.help_info_message))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						return true;
					}
				});

	}

	/**
	 * Returns the stored "radioInfoList" string as it is; a missing key or any exception gives
	 * "1".
	 */
	public static String getRadioInfoSetting() {
		String ourSetting = "1";
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(DenonMobile.getContext());
			ourSetting = prefs.getString("radioInfoList", "1");

		} catch (Exception e) {
		}

		return ourSetting;
	}

	/**
	 * Maps the stored choice "1" to "7" to a filter string. For example, "4" becomes "64*", and
	 * the later checks no longer match it. "1" or a missing key gives "", and any other value is
	 * returned unchanged. There is no try/catch, so exceptions reach the caller.
	 */
	public static String getBitrate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(DenonMobile.getContext());
		String bitrate = prefs.getString("bitrateList", "1");
		if (bitrate.equalsIgnoreCase("1")) {
			bitrate = ""; // No setting
		}
		if (bitrate.equalsIgnoreCase("2")) {
			bitrate = "128*";
		}
		if (bitrate.equalsIgnoreCase("3")) {
			bitrate = "128-";
		}
		if (bitrate.equalsIgnoreCase("4")) {
			bitrate = "64*";
		}
		if (bitrate.equalsIgnoreCase("5")) {
			bitrate = "64-";
		}
		if (bitrate.equalsIgnoreCase("6")) {
			bitrate = "32*";
		}
		if (bitrate.equalsIgnoreCase("7")) {
			bitrate = "32-";
		}
		return bitrate;
	}

	/**
	 * "1" gives "mp3,aac", "2" gives "mp3" and "3" gives "aac"; any other value or an exception
	 * keeps "mp3,aac".
	 */
	public static String getFormats() {
		String currentFormats = "mp3,aac"; // Default Formats
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(DenonMobile.getContext());
			String prefFormats = prefs.getString("formatList", "1");
			if (prefFormats.equalsIgnoreCase("1")) {
				currentFormats = "mp3,aac";
			}
			if (prefFormats.equalsIgnoreCase("2")) {
				currentFormats = "mp3";
			}
			if (prefFormats.equalsIgnoreCase("3")) {
				currentFormats = "aac";
			}

		} catch (Exception e) {
		}

		return currentFormats;
	}
	/**
	 * Only "Yes" starts the drop request, using the ipbuild instance that onCreate or a task's
	 * onPreExecute last set.
	 */
	public void tuneinLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.settings_account_log_out_alert));
		builder.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String postURL = ipbuild
										.tuneinDROP();
								httpDROP(RadioPrefsActivity.this,
										postURL);
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * A new task is created on each call because an AsyncTask instance can run only once; retries
	 * come back through here.
	 */
	public void httpJOIN(Context context, String postURL) {
		// Async Task: JOIN

		new tuneinJOINTask().execute(postURL);
	}

	public void httpDROP(Context context, String postURL) {
		// Async Task: DROP

		new tuneinDROPTask().execute(postURL);
	}
	
	/**
	 * Commits the flag, then updates the preference views and the LoginStatus field. It is called
	 * from onPostExecute on the UI thread, which these view changes need.
	 */
	private void setLogInStatus(Boolean stat) {
		if (stat) {
			Editor editor = prefs.edit();
			editor.putBoolean("LoginStatus", true);
			editor.commit();
			loginbutton.setTitle(getString(R.string.logout));
			loginbutton.setSummary(getString(R.string.settings_account_logged_in_text) + " "+ username);
			Boolean status = prefs.getBoolean("LoginStatus", false);
			Log.e("RadioPrefsActivity", "Logged in = " + status);
			LoginStatus = true;
		} else {
			Editor editor = prefs.edit();
			editor.putBoolean("LoginStatus", false);
			editor.commit();
			Boolean status = prefs.getBoolean("LoginStatus", false);
			loginbutton.setTitle(getString(R.string.login_to_tunein));
			loginbutton.setSummary("");
			Log.e("RadioPrefsActivity", "Logged in = " + status);
			LoginStatus = false;
		}
	}

	/**
	 * The result is a status string: "000" when the connection or parsing failed, "111" for a
	 * non-200 HTTP reply, otherwise the text of the reply's status element.
	 */
	public class tuneinJOINTask extends AsyncTask<String, Void, String> {

		Handler progresshandler = new Handler();
		Boolean joined = false;
		String responseStatus = "000";

		@Override
		protected String doInBackground(String... urls) {
			// Counted on each attempt, so the first attempt makes it 1. A 403 retries while it is
			// at most 3, which allows four attempts before the invalid-account message.
			retry++;

			try {

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urls[0]);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();

				if (resEntity != null) {
					// The body is read here only for logging; the entity's content can be read
					// only once.
					Log.i("RESPONSE", EntityUtils.toString(resEntity));
					responseCode = responsePOST.getStatusLine().getStatusCode();

					// getTuneInStatusCode posts to the same URL again, so a 200 reply leads to two
					// more posts: one for this log line and one for the returned value.
					Log.i(TAG,
							"NEW STATUS= "
									+ getTuneInStatusCode(urls[0]));
					Log.i("response code", "JOIN Response code= " + responseCode);
					Log.i("response code", "reason: "
							+ responsePOST.getStatusLine().getReasonPhrase());

					if (responseCode.equals(200)) {
						return getTuneInStatusCode(urls[0]);

					} else {
						joined = false;
						return responseStatus = "111";   //Generic error 
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when the entity is null or an exception was thrown, giving "000".
			return responseStatus;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared ipbuild, so retries from onPostExecute use this instance.
			ipbuild = new IP_Builder();
			ipbuild.tuneinJOIN();
			responseCode = 0;
			m_progressDialog = new ProgressDialog(RadioPrefsActivity.this);
			m_progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.setMessage(getString(R.string.login_attempt));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can touch the dialog, toasts and preference views.
			dismissProgressDialog();
			// Both "200" and "400" count as logged in.
			if (result.equals("200")){
				joined = true;
				Toast.makeText(RadioPrefsActivity.this,
						getString(R.string.loggedin), Toast.LENGTH_LONG)
						.show();
			}else if(result.equals("400")){
				joined = true;
				Toast.makeText(RadioPrefsActivity.this,
						getString(R.string.loggedin), Toast.LENGTH_LONG)
						.show();
			}
			else if (result.equals("403")) {
				// On 403, the early return skips the reset below, so the count carries into the
				// next attempt. That attempt's onPreExecute opens a new spinner.
				if (retry <= 3) {
					String postURL = ipbuild.tuneinJOIN();
					Log.i(TAG, "RETRYING: " + retry);
					httpJOIN(RadioPrefsActivity.this, postURL);
					return; // Returning so that it doesn't overwrite retry =
							// reset below
				} else {
					Toast.makeText(
							RadioPrefsActivity.this,
							getString(R.string.settings_account_invalid),
							Toast.LENGTH_LONG).show();
					joined = false;
				}
			}

			else {
				joined = false;
				Toast.makeText(RadioPrefsActivity.this,getString(R.string.radio_connection_error), Toast.LENGTH_LONG).show();
			}

			// Every non-retry path resets the counter and stores the outcome, so the next join or
			// drop starts from zero.
			if (joined) {
				retry = 0;
				setLogInStatus(true);
			} else {
				retry = 0;
				setLogInStatus(false);
			}

		}
	}// END JOIN TASK

	/**
	 * The result is the HTTP status code as an Integer, or 0 when there was no entity or an
	 * exception was thrown.
	 */
	public class tuneinDROPTask extends AsyncTask<String, Void, Integer> {

		Handler progresshandler = new Handler();
		Boolean joined = false;
		String responseStatus = "000";

		@Override
		protected Integer doInBackground(String... urls) {

			try {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(urls[0]);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();
				// Reset after execute, so a reply without an entity returns 0 and not an earlier
				// code.
				responseCode = 0;
				if (resEntity != null) {
					Log.i(TAG, "DROP Response Code: "
							+ responsePOST.getStatusLine()
									.getStatusCode());
					responseCode = responsePOST.getStatusLine()
							.getStatusCode();

					return responseCode;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ipbuild = new IP_Builder();
			responseCode = 0;
			m_progressDialog = new ProgressDialog(RadioPrefsActivity.this);
			m_progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.setMessage(getString(R.string.logout_attempt));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			// Only 200 counts as logged out. Any other code, including 0, raises the counter; the
			// fourth failure makes it 4, ending the retries and keeping the logged-in state.
			if (result.equals(200)) {
				joined = false;
				Toast.makeText(RadioPrefsActivity.this,
						getString(R.string.loggedout), Toast.LENGTH_LONG)
						.show();
			} else {
				retry++;
				if (retry <= 3) {
					String postURL = ipbuild.tuneinDROP();
					Log.i(TAG, "RETRYING: " + postURL);
					httpDROP(RadioPrefsActivity.this, postURL);
					return; // Returning so that it doesn't overwrite retry =
							// reset below

				} else {

					joined = true;   //Logout failed, so the session is probably still active
					Toast.makeText(RadioPrefsActivity.this,
							getString(R.string.radio_connection_error), Toast.LENGTH_LONG).show();
				}

			}
			if (joined) {
				retry = 0;
				setLogInStatus(true);

			} else {
				retry = 0;
				setLogInStatus(false);

			}

		}
	}// End DROP

	

	/**
	 * Closes the spinner opened in onPreExecute; each onPreExecute overwrites m_progressDialog, so
	 * only the latest one is dismissed.
	 */
	public void dismissProgressDialog() {
		Log.i(TAG, "TorF: " + (m_progressDialog != null));
		Log.i(TAG, "TorF: " + m_progressDialog.isShowing());
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
	}

	/**
	 * Posts to the given URL without a body and returns the text inside the last <status> element
	 * of the response. On a failed connection "is" stays null, the read below throws and is
	 * caught, and the returned value is "000", the connection error.
	 */
	public static String getTuneInStatusCode(String urltocheck) {
		String url = urltocheck;
		InputStream is = null;
		thestatus = "000";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e(TAG, "Error in http connection " + e.toString());
		}

		// convert response to string
		try {
			// Each line is appended with "\n", so the whole body is kept and lastIndexOf below
			// finds the last status element anywhere in it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"), 8);
			StringBuilder builder = new StringBuilder();

			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			is.close();
			String result = builder.toString();
			// The added 8 is the length of "<status>", so the substring starts just after the
			// opening tag. For example, in "<status>200</status>" the tag starts at 0, so
			// beginning is 8 and ending is 11, giving "200". If either tag is missing, substring
			// throws, the exception is only logged, and thestatus stays "000".
			int beginning = result.lastIndexOf(RadioStatus) + 8;
			int ending = result.lastIndexOf("</status>");
			thestatus = result.substring(beginning, ending); // "should" be
																// isolated
																// status code
			Log.d(TAG, thestatus);
		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
		}

		return thestatus;
	}

}
