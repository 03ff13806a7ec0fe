/*
 * Robolectric tests that reach About through the home menu's "Settings" and the radio settings
 * through About's btnPrefs. They work the settings by clicking rows of the PreferenceActivity list
 * and the dialogs those rows open. Results are checked in the default SharedPreferences and in the
 * request paths that DirectoryServer records. start marks how many requests existed at setUp, so
 * accountCalls and joins see only this test's requests; the login test moves it forward before the
 * second user logs in.
 */
package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.ads.WebViewActivity;
import com.zendanor.denonclub.harness.DirectoryServer;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.radio.RadioPrefsActivity;
import com.zendanor.denonclub.radio.RadioTabActivity;

/** Radio settings, the TuneIn account (RadioPrefsActivity, AccountsActivity), About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	SharedPreferences prefs;
	/**
	 * Index into DirectoryServer.requests() from which account calls are counted.
	 */
	int start;

	@Before
	public void setUp() {
		Harness.setUp();
		prefs = PreferenceManager.getDefaultSharedPreferences(Harness.app());
		start = DirectoryServer.requests().size();
	}

	@Test
	public void radioSettingsAreStoredAndLeavingAboutReloadsTheRadioTabWithThem() {
		Activity home = Harness.home();
		ListView radio = ((RadioTabActivity) Harness.tab(home, 1)).getListView();
		// Waits until the radio tab's first browse has filled at least 4 rows, so the later
		// request check sees the reload and not this first load.
		assertTrue(Harness.waitFor(10000, () -> radio.getCount() >= 4));
		Activity about = about(home);
		PreferenceActivity settings = settings(about);

		// Each list stores the chosen index plus one: index 1 gives "2", and index 2 gives "3".
		choose(settings, "formatList", 1); // MP3 only
		choose(settings, "bitrateList", 2); // 128 kbps and lower
		choose(settings, "radioInfoList", 2); // no song info, no cover
		assertEquals("2", prefs.getString("formatList", null));
		assertEquals("3", prefs.getString("bitrateList", null));
		// The info choice is read back through RadioPrefsActivity's static getter.
		assertEquals("3", RadioPrefsActivity.getRadioInfoSetting());

		// Requests made after this point belong to the reload that leaving About triggers.
		int before = DirectoryServer.requests().size();
		Harness.back(settings);
		Harness.back(about);
		// The reload's Browse request carries the chosen format and bitrate filter.
		assertTrue(Harness.waitFor(10000, () -> calls(before, "/Browse.ashx?").stream()
				.anyMatch(r -> r.contains("formats=mp3&") && r.contains("filter=s:bit128-"))));
	}

	@Test
	public void loadDefaultsSetsTheThreeChoicesBackAndHelpShowsItsDialog() {
		PreferenceActivity settings = settings(about(Harness.home()));
		choose(settings, "formatList", 2);
		choose(settings, "bitrateList", 6);
		choose(settings, "radioInfoList", 1);

		// infobutton opens the help dialog, which the positive button closes.
		click(settings, "infobutton");
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Harness.app().getString(R.string.help_info_message), shadowOf(help).getMessage().toString());
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertFalse(help.isShowing());

		// defaultbutton writes "1" to all three lists, shows a toast and finishes the settings
		// screen.
		click(settings, "defaultbutton");
		assertEquals("1", prefs.getString("formatList", null));
		assertEquals("1", prefs.getString("bitrateList", null));
		assertEquals("1", prefs.getString("radioInfoList", null));
		assertEquals("Settings reset to defaults", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void loginWithAKnownAccountThenLogoutAfterConfirming() {
		PreferenceActivity settings = settings(about(Harness.home()));
		type(settings, "username", "listener");
		type(settings, "password", "secret123");
		// The login row's title and summary show the login state.
		Preference button = settings.findPreference("loginbutton");

		click(settings, "loginbutton");
		// Logging in is asynchronous, so the test waits up to 15 s for the title to change.
		assertTrue(Harness.waitFor(15000, () -> "Log Out".equals(String.valueOf(button.getTitle()))));
		assertEquals("Logged in as listener", button.getSummary());
		assertTrue(prefs.getBoolean("LoginStatus", false));
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		assertTrue(joins().stream().allMatch(r -> r.contains("username=listener&password=secret123")));

		// Logging out asks first; the negative button leaves the user logged in.
		click(settings, "loginbutton");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(prefs.getBoolean("LoginStatus", false));
		click(settings, "loginbutton");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(15000, () -> !prefs.getBoolean("LoginStatus", true)));
		assertEquals("Log In to TuneIn", button.getTitle());
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		// The logout sends a drop call that names the user.
		assertTrue(accountCalls().stream().anyMatch(r -> r.contains("c=drop") && r.contains("username=listener")));

		// a second user's login sends that user's credentials
		start = DirectoryServer.requests().size();
		// The second login is typed over the stored fields.
		type(settings, "username", "clubfan");
		type(settings, "password", "letmein");
		click(settings, "loginbutton");
		assertTrue(Harness.waitFor(15000, () -> "Logged in as clubfan".equals(String.valueOf(button.getSummary()))));
		// allMatch is true on an empty list, so the test first proves that a join was sent.
		assertFalse(joins().isEmpty());
		assertTrue(joins().stream().allMatch(r -> r.contains("username=clubfan&password=letmein")));
	}

	@Test
	public void anUnknownAccountIsRefusedAndAMissingUsernameSendsNothing() {
		PreferenceActivity settings = settings(about(Harness.home()));
		// With no username, a toast appears and no account request is sent.
		click(settings, "loginbutton");
		assertEquals("Please enter a username and password.", ShadowToast.getTextOfLatestToast());
		assertTrue(accountCalls().isEmpty());

		type(settings, "username", "listener");
		type(settings, "password", "wrong");
		click(settings, "loginbutton");
		// The refusal comes from the server, so the test waits longer for it.
		assertTrue(Harness.waitFor(30000, () -> "Invalid username or password.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(prefs.getBoolean("LoginStatus", true));
		assertEquals("Log In to TuneIn", settings.findPreference("loginbutton").getTitle());
	}

	@Test
	public void accountsScreenLogsInWithWhatIsTypedAndLogsOut() {
		// AccountsActivity is launched on its own; it logs in through a dialog with two fields.
		Activity accounts = Harness.launch(new android.content.Intent(Harness.app(), AccountsActivity.class));
		TextView top = accounts.findViewById(R.id.settings_account_username_title);
		TextView button = accounts.findViewById(R.id.loginButton);
		assertEquals("Log In", button.getText().toString());

		button.performClick();
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.settings_account_username_value)).setText("clubfan");
		((EditText) login.findViewById(R.id.settings_account_password_value)).setText("letmein");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(15000, () -> "Log Out".equals(button.getText().toString())));
		assertEquals("Logged in as clubfan", top.getText().toString());
		assertEquals("clubfan", prefs.getString("username", null));
		assertTrue(accountCalls().stream().allMatch(r -> r.contains("username=clubfan&password=letmein")));

		button.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(15000, () -> "Log In".equals(button.getText().toString())));
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("username", null));
	}

	@Test
	public void aboutShowsTheVersionTheSettingsSummaryAndTheHeadphonesPage() {
		// Written before About opens, so the summary reflects these values.
		prefs.edit().putString("username", "listener").putString("password", "se-cret").putBoolean("LoginStatus", true)
				.putString("formatList", "3").putString("bitrateList", "4").putString("radioInfoList", "2").commit();
		Activity about = about(Harness.home());
		assertTrue(Harness.screenText(about).contains("Version: 1.0"));

		about.findViewById(R.id.btnGetPreferences).performClick();
		String summary = ((TextView) about.findViewById(R.id.txtPrefs)).getText().toString();
		// The stored "se-cret" is expected as "**-****": each letter is starred and the dash is
		// kept.
		for (String s : new String[] { ": listener\n", ": **-****\n", ": Logged in\n", ": AAC only\n", ": 64 kbps and higher\n" })
			assertTrue(summary, summary.contains(s));
		// (?s) lets . match newlines; the summary must end with an Enabled line followed by a
		// Disabled line.
		assertTrue(summary, summary.matches("(?s).*: Enabled\n.*: Disabled\n"));
		// A second click empties the summary.
		about.findViewById(R.id.btnGetPreferences).performClick();
		assertEquals("", ((TextView) about.findViewById(R.id.txtPrefs)).getText().toString());

		about.findViewById(R.id.btnBuyHeadphones).performClick();
		Activity web = Harness.follow(3000);
		assertEquals(WebViewActivity.class, web.getClass());
		assertEquals("http://www.example.com/headphones/urban-raver", web.getIntent().getDataString());
	}

	// ---- a user's steps -------------------------------------------------------------------------

	private static Activity about(Activity home) {
		// The home menu's "Settings" item opens About, not the settings list itself.
		Harness.menu(home, "Settings");
		Activity about = Harness.follow(3000);
		assertEquals(AboutActivity.class, about.getClass());
		return about;
	}

	private static PreferenceActivity settings(Activity about) {
		about.findViewById(R.id.btnPrefs).performClick();
		Activity settings = Harness.follow(3000);
		assertEquals(RadioPrefsActivity.class, settings.getClass());
		return (PreferenceActivity) settings;
	}

	@SuppressWarnings("deprecation")
	private static void click(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		// Finds the preference's row by identity among the adapter's items, then taps that row; a
		// key with no row throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				Harness.clickRow(list, i);
				return;
			}
		}
		throw new IllegalStateException("no row " + key);
	}

	/** Taps the list setting and the choice at index in its dialog. */
	private static void choose(PreferenceActivity a, String key, int index) {
		click(a, key);
		Dialog d = ShadowDialog.getLatestDialog();
		// Picks the choice at index in the list dialog; idle(0) lets the value be stored.
		shadowOf((AlertDialog) d).clickOnItem(index);
		Harness.idle(0);
	}

	/** Taps the text setting, types the text and presses OK. */
	@SuppressWarnings("deprecation")
	private static void type(PreferenceActivity a, String key, String text) {
		click(a, key);
		((EditTextPreference) a.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
	}

	/** The stand-in's requests from the index on whose path is the one given. */
	private static List<String> calls(int from, String path) {
		List<String> all = DirectoryServer.requests();
		// Copies the range because removeIf on a subList view would also delete from the list it
		// views.
		all = new java.util.ArrayList<String>(all.subList(from, all.size()));
		all.removeIf(r -> !r.contains(path));
		return all;
	}

	private List<String> accountCalls() {
		return calls(start, "/Account.ashx?");
	}

	private List<String> joins() {
		// Join calls are the account calls whose query starts with c=join.
		return calls(start, "/Account.ashx?c=join");
	}
}
