/*
 * Manages a radio account login: one button opens either a username/password dialog or a logout
 * confirmation, depending on the static LOGGED_IN flag. Logging in saves the credentials to
 * default SharedPreferences; tuneinJOINTask then posts to the join URL off the UI thread, and its
 * onPostExecute maps the returned status string to a toast and a call to setLogInStatus. Logging
 * out runs tuneinDROPTask the same way against the drop URL. setLogInStatus is where the button,
 * header text and link visibility are updated, and a logged-out state also erases the stored
 * credentials. At startup, stored credentials alone decide the initial state.
 */
package com.zendanor.denonclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.radio.IP_Builder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class AccountsActivity extends Activity {

	private static final String TAG = "Accounts Activity";
	ProgressDialog m_progressDialog;
	/**
	 * Set to the current instance in onCreate and used by the tasks and dialogs for toasts,
	 * dialogs and string lookups.
	 */
	static Context m_context;
	/**
	 * Static, so the logged-in state outlives a single activity instance; the login button reads
	 * it to choose between login and logout.
	 */
	private static Boolean LOGGED_IN = false;
	/**
	 * Holds the last status parsed by getTuneInStatusCode; because it is static, all callers share
	 * it.
	 */
	static String thestatus;
	static Boolean authenticated;
	Handler handler;
	HttpClient httpClient;

	HttpPost httpPost;
	Boolean loggedIn;
	BasicHttpContext httpContext;

	/**
	 * Written by both tasks on their background threads and reset to 0 in their onPreExecute; 0
	 * means no response code was received.
	 */
	Integer responseCode = 0;
	IP_Builder ip_builder = new IP_Builder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		setContentView(R.layout.accounts);
		final TextView accounts_top = (TextView) findViewById(R.id.settings_account_username_title);
		final TextView tunein_link = (TextView) findViewById(R.id.tunein_link);

		setAsLink(tunein_link, ip_builder.getSettingsAccountLink());

		tunein_link.setMovementMethod(LinkMovementMethod.getInstance());

		Button tune_login = (Button) findViewById(R.id.loginButton);
		tune_login.setOnClickListener(new tuneLogin_clicker());

		// The initial state comes only from whether both credentials are stored; no request is
		// made here.
		checkLogin();
		Log.i(TAG, "user read: " + ipbuild.radio_read_username(m_context));
	}

	/**
	 * Field initializers run at construction in source order, so this instance exists before
	 * onCreate uses it, even though it is declared below onCreate.
	 */
	IP_Builder ipbuild = new IP_Builder();

	// Handles login action
	class tuneLogin_clicker implements View.OnClickListener {
		public void onClick(View v) {
			if (LOGGED_IN) {
				tuneinLogout();
			} else {
				tuneinLogin();
			}
		}
	}

	public void checkLogin() {
		// Both values must be non-null; if either is missing, setLogInStatus(false) also removes
		// the one that was left.
		if (ipbuild.radio_read_username(m_context) != null
				&& ipbuild.radio_read_password(m_context) != null){
			setLogInStatus(true);
			Log.i(TAG, "Set login to TRUE");
		} else {
			setLogInStatus(false);
			Log.i(TAG, "Set login to FALSE");
		}

	}

	/**
	 * Every login or logout outcome ends here. Logged in: the button reads logout, the signup link
	 * is hidden and the header shows the stored username. Logged out: the reverse, and the stored
	 * username and password are deleted, including credentials just saved by a failed login
	 * attempt.
	 */
	public void setLogInStatus(Boolean login) {
		LOGGED_IN = login;
		Button tune_login = (Button) findViewById(R.id.loginButton);
		TextView accounts_top_text = (TextView) findViewById(R.id.settings_account_username_title);
		TextView tunein_link = (TextView) findViewById(R.id.tunein_link);
		if (LOGGED_IN) {
			Log.i(TAG, "Logged in true");
			authenticated = true;
			tune_login.setText(m_context.getString(R.string.logout));
			tunein_link.setVisibility(View.INVISIBLE);

			accounts_top_text.setText(m_context
					.getString(R.string.settings_account_logged_in_text)
					+ " "
					+ ipbuild.radio_read_username(m_context));
			LOGGED_IN = true;
		} else {
			Log.i(TAG, "Logged in false");
			authenticated = false;
			tune_login.setText(m_context.getString(R.string.login));
			tunein_link.setVisibility(View.VISIBLE);
			accounts_top_text
					.setText(m_context
							.getString(R.string.settings_account_username_title));
			radio_clear_data(m_context);
			LOGGED_IN = false;
		}
	}

	public void dismissProgressDialog() {
		Log.i(TAG, "TorF: " + (m_progressDialog != null));
		Log.i(TAG, "TorF: " + (m_progressDialog.isShowing()));
		// Dismisses only a dialog that is still showing; both tasks make it cancelable, so the
		// user may already have closed it.
		if (null != m_progressDialog && m_progressDialog.isShowing()) {
			m_progressDialog.dismiss();
		}
	}

	public void httpJOIN(Context context, String postURL) {
		// Returns immediately; the outcome arrives later on the UI thread in
		// tuneinJOINTask.onPostExecute.
		new tuneinJOINTask().execute(postURL);
	}

	private void setAsLink(TextView view, String url) {

		// The URL itself is compiled as the Linkify pattern, then the text is set to an HTML
		// anchor labelled with a string resource; clicks work because onCreate sets
		// LinkMovementMethod.
		final Pattern pattern = Pattern.compile(url);
		final String scheme = "http://";
		final String renderText = getString(R.string.settings_account_link_part2);

		Linkify.addLinks(view, pattern, scheme);

		view.setText(Html.fromHtml("<a href='" + url + "'>" + renderText
				+ "</a>"));
	}

	public void httpDROP(Context context, String postURL) {
		new tuneinDROPTask().execute(postURL);
	}

	public class tuneinJOINTask extends AsyncTask<String, Void, String> {
		Handler progresshandler = new Handler();
		Boolean joined = false;
		String responseStatus = "000";

		protected String doInBackground(String... urls) {
			try {
				HttpClient client = new DefaultHttpClient();
				String postURL = urls[0];

				// The form entity is built from an empty parameter list, so the POST carries no
				// form fields.
				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
						"UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();

				if (resEntity != null) {
					Log.i("RESPONSE", EntityUtils.toString(resEntity));
					responseCode = responsePOST.getStatusLine().getStatusCode();
					Log.i(TAG, "NEW STATUS= " + getTuneInStatusCode(urls[0]));
					Log.i("response code", "JOIN Response code= " + responseCode);
					Log.i("response code", "reason: " + responsePOST.getStatusLine().getReasonPhrase());

					// On HTTP 200 the returned value is not taken from this response's body but is
					// the status text that getTuneInStatusCode parses from its own POST to the
					// same URL. A non-200 reply yields "111"; an exception or a null entity leaves
					// "000".
					if (responseCode.equals(200)) {
						responseStatus = getTuneInStatusCode(urls[0]);
						return responseStatus;
					} else {
						joined = false;
						responseStatus = "111";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseStatus;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ipbuild = new IP_Builder();
			String JOINPostURL = ipbuild.tuneinJOIN();
			responseCode = 0;
			// Kept in the activity field so dismissProgressDialog can close it from onPostExecute.
			m_progressDialog = new ProgressDialog(AccountsActivity.this);
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.setMessage(getString(R.string.login_attempt));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();

			// Service status "200" and "400" both count as logged in, "403" means bad credentials,
			// and anything else, including "000" and "111", is a connection error. Example: a
			// reply containing <status>403</status> shows the invalid-account toast and logs out,
			// which clears the saved credentials.
			if (result.equals("200")) {
				joined = true;
				Toast.makeText(m_context, getString(R.string.loggedin),
						Toast.LENGTH_LONG).show();
			}

			else if (result.equals("400")) {
				joined = true;
				Toast.makeText(m_context, getString(R.string.loggedin),
						Toast.LENGTH_LONG).show();
			} else if (result.equals("403")) {
				Toast.makeText(m_context,
						getString(R.string.settings_account_invalid),
						Toast.LENGTH_LONG).show();
				joined = false;
			} else {
				joined = false;
				Toast.makeText(m_context,
						getString(R.string.radio_connection_error),
						Toast.LENGTH_LONG).show();
			}
			if (joined == true) {
				setLogInStatus(true);
			} else {
				setLogInStatus(false);
			}

		}
	}

	public class tuneinDROPTask extends AsyncTask<String, Void, Integer> {
		Handler progresshandler = new Handler();
		Boolean joined = false;
		String responseStatus = "000";

		protected Integer doInBackground(String... urls) {
			try {
				HttpClient client = new DefaultHttpClient();
				String postURL = urls[0];

				HttpPost post = new HttpPost(postURL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,
						"UTF-8");
				post.setEntity(ent);
				HttpResponse responsePOST = client.execute(post);
				HttpEntity resEntity = responsePOST.getEntity();

				// Reset after the request so that a null entity returns 0; if execute throws, the
				// 0 set in onPreExecute is returned instead.
				responseCode = 0;

				if (resEntity != null) {
					Log.i(TAG, "DROP Response Code: " + responsePOST.getStatusLine().getStatusCode());
					responseCode = responsePOST.getStatusLine().getStatusCode();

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
			m_progressDialog = new ProgressDialog(AccountsActivity.this);
			m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressDialog.setMessage(getString(R.string.logout_attempt));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();

			// Only HTTP 200 logs out; any other code, including 0 for no response, keeps the
			// logged-in state and shows a connection error.
			if (result.equals(200)) {
				joined = false;
				Toast.makeText(m_context, getString(R.string.loggedout),
						Toast.LENGTH_LONG).show();
			} else {
				joined = true;
				Toast.makeText(m_context,
						getString(R.string.radio_connection_error),
						Toast.LENGTH_LONG).show();
			}

			if (joined == true) {
				setLogInStatus(true);
			} else {
				setLogInStatus(false);
			}

		}
	}

	/**
	 * The drop request is sent only after the user confirms; No just closes the dialog and changes
	 * nothing.
	 */
	public void tuneinLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		// Not cancelable, so Back cannot dismiss it and the user must pick Yes or No.
		builder.setMessage(getString(R.string.settings_account_log_out_alert))
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String postURL = ipbuild.tuneinDROP();
						httpDROP(m_context, postURL);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancels the dialog
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void tuneinLogin() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.settings_account_username, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.login_to_tunein));

		alert.setMessage(getString(R.string.login_enter));

		// Set a view with username and password fields to get user input
		alert.setView(textEntryView);

		alert.create();

		final EditText tuneUser = (EditText) textEntryView
				.findViewById(R.id.settings_account_username_value);
		final EditText tunePass = (EditText) textEntryView
				.findViewById(R.id.settings_account_password_value);

		alert.setPositiveButton(getString(R.string.login),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						tuneUser.getText().toString();
						tunePass.getText().toString();

						// Input is trimmed first, so whitespace-only entries count as empty;
						// either empty field shows the same toast and sends nothing.
						String userValue = tuneUser.getText().toString().trim();
						String passValue = tunePass.getText().toString().trim();
						if (userValue.equalsIgnoreCase("")) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.settings_account_username_empty),
									Toast.LENGTH_SHORT).show();
						} else if (passValue.equalsIgnoreCase("")) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.settings_account_username_empty),
									Toast.LENGTH_SHORT).show();
						} else {
							// Credentials are committed before the join request starts; if the
							// join then fails, setLogInStatus(false) removes them again.
							radio_save_username_pass(AccountsActivity.this,
									userValue, passValue);

							ipbuild = new IP_Builder();
							String postURL = ipbuild.tuneinJOIN();
							httpJOIN(AccountsActivity.this, postURL);
						}
					}
				});

		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	public void radio_save_username_pass(Context context, String username,
			String password) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// commit() writes synchronously, so the values are stored before this method returns and
		// before the join task is started.
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("username", username);
		editor.putString("password", password);
		// commit to storage
		editor.commit();
	}

	/**
	 * Static so that credentials can be cleared with any context; only the two credential keys are
	 * removed.
	 */
	public static void radio_clear_data(Context ct) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ct);

		SharedPreferences.Editor editor = settings.edit();

		editor.remove("username");
		editor.remove("password");

		// commit to storage
		editor.commit();
	}

	/**
	 * Performs its own POST to the given URL, reads the whole body as UTF-8 and returns the text
	 * between the last <status> and the last </status>. Example: a body ending in
	 * <status>200</status> returns "200". If the connection fails, the stream stays null and the
	 * second block throws, as it also does when the closing tag is missing, so "000" is returned.
	 */
	public static String getTuneInStatusCode(String urltocheck) {
		String url = urltocheck;
		InputStream is = null;
		thestatus = "000";

		// http post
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
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				
				sb.append(line).append("\n");
			}
			is.close();

			String result = sb.toString();

			// Adding 8, the length of "<status>", moves the start index just past the opening tag.
			int beginning = result.lastIndexOf("<status>") + 8;
			int ending = result.lastIndexOf("</status>");
			thestatus = result.substring(beginning, ending);
			Log.d(TAG, thestatus);

		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
		}
		
		return thestatus;
	}
}
