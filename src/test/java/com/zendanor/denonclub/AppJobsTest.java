package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendanor.denonclub.ads.AdsActivity;
import com.zendanor.denonclub.ads.WebViewActivity;
import com.zendanor.denonclub.eq.EqMainActivity;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.music.PlaylistManagement;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.radio.RadioPlayTest;
import com.zendanor.denonclub.radio.RadioPresets;
import com.zendanor.denonclub.radio.RadioService;
import com.zendanor.denonclub.tabs.Home;

/** Ads, widget, phone calls, media buttons, rate prompt, exit, orphan screens. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	static final long DAY = 86400000L;
	static final String AD = "http://www.example.com/headphones/urban-raver";

	@Before
	public void setUp() {
		Harness.setUp();
		Harness.addSong("Harbour Lights", "The Tide", "Low Water", "Pop", 1);
		Harness.addSong("Neap", "The Tide", "Low Water", "Pop", 2);
	}

	// ---- 1. splash and ads (SplashTest: first launch → ads, next → Home) -------------------------

	@Test
	public void adsOpenTheirDrawerTheAdLinksOpenTheAdPageAndCloseGoesHome() {
		Harness.launchApp();
		AdsActivity ads = (AdsActivity) Harness.follow(3000);
		assertTrue(((android.widget.SlidingDrawer) ads.findViewById(R.id.drawer)).isOpened());
		assertEquals(View.GONE, ads.findViewById(R.id.buttonNoThanks).getVisibility());

		// Setting the reminder to 1 ms past the epoch before each click lets the check after it
		// prove that the click set it to about now.
		adsPrefs().edit().putLong("date_remindme", 1).commit();
		ads.findViewById(R.id.button_tellmemore).performClick();
		assertAdPage(Harness.follow(3000));
		assertTrue(adsPrefs().getLong("date_remindme", 0) > System.currentTimeMillis() - 60000);
		adsPrefs().edit().putLong("date_remindme", 1).commit();
		ads.findViewById(R.id.aboutimageView1).performClick();
		assertAdPage(Harness.follow(3000));
		assertTrue(adsPrefs().getLong("date_remindme", 0) > System.currentTimeMillis() - 60000);

		adsPrefs().edit().putLong("date_remindme", 1).commit();
		ads.findViewById(R.id.button_close).performClick();
		assertEquals(Home.class, Harness.follow(3000).getClass());
		assertTrue(adsPrefs().getLong("date_remindme", 0) > System.currentTimeMillis() - 60000);
		// Close only sets a reminder. It never stops the ads for good.
		assertFalse(adsPrefs().getBoolean("dontshowagain", false));
	}

	@Test
	public void adsComeBackAWeekAfterTheReminderAndNoThanksAfterTwoWeeksStopsThem() {
		Harness.launchApp();
		Harness.follow(3000).findViewById(R.id.button_close).performClick();
		Harness.follow(3000);
		long now = System.currentTimeMillis();
		// The reminder was six days ago, less than a week, so the launch goes straight to Home.
		adsPrefs().edit().putLong("date_firstlaunch", now - 8 * DAY).putLong("date_remindme", now - 6 * DAY).commit();
		Harness.launchApp();
		assertEquals(Home.class, Harness.follow(3000).getClass());

		// The reminder is over a week old, so the ads return. The first launch is over two weeks
		// back, so No Thanks is offered.
		adsPrefs().edit().putLong("date_firstlaunch", now - 15 * DAY).putLong("date_remindme", now - 8 * DAY).commit();
		Harness.launchApp();
		Activity ads = Harness.follow(3000);
		assertEquals(AdsActivity.class, ads.getClass());
		assertEquals(View.VISIBLE, ads.findViewById(R.id.buttonNoThanks).getVisibility());
		ads.findViewById(R.id.buttonNoThanks).performClick();
		assertEquals(Home.class, Harness.follow(3000).getClass());
		assertTrue(adsPrefs().getBoolean("dontshowagain", false));

		// A reminder this old would bring the ads back; dontshowagain must win over it.
		adsPrefs().edit().putLong("date_remindme", now - 30 * DAY).commit();
		Harness.launchApp();
		assertEquals(Home.class, Harness.follow(3000).getClass());
	}

	// ---- 2. widget ------------------------------------------------------------------------------

	@Test
	public void theWidgetFollowsTheMusicAndTheRadioAndItsButtonsActOnWhatPlays() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(Harness.app());
		int id = shadowOf(widgets).createWidget(Denonwidget.class, R.layout.widgetclub);
		Activity home = Harness.home();
		play(home, 0); // all songs: Harbour Lights, Neap
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals("The Tide", text(widget, R.id.widget_artist));
		assertEquals("Harbour Lights", text(widget, R.id.widget_track));
		widget.findViewById(R.id.widget_nexttrack).performClick();
		// The widget view is fetched again inside the wait, so the check sees the latest update
		// rather than the view taken before the click.
		assertTrue(Harness.waitFor(5000, () -> "Neap".equals(text(shadowOf(widgets).getViewFor(id), R.id.widget_track))));
		widget = shadowOf(widgets).getViewFor(id);

		widget.findViewById(R.id.widget_playpause).performClick();
		Harness.idle(500);
		assertFalse(MusicService.isPlaying());
		assertEquals("Paused", MusicService.getPStatus());
		widget.findViewById(R.id.widget_playpause).performClick();
		Harness.idle(500);
		assertTrue(MusicService.isPlaying());

		// Clearing first makes getNextStartedActivity return the activity this click starts.
		shadowOf(Harness.app()).clearNextStartedActivities();
		shadowOf(widgets).getViewFor(id).findViewById(R.id.launch_button).performClick();
		assertEquals(Splash.class.getName(), shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());

		RadioPlayScreenActivity player = radio(home);
		try {
			// Once the radio plays, the widget shows the station in the artist field and the
			// stream's text in the track field.
			assertTrue(Harness.waitFor(5000, () -> "Harbor FM".equals(text(shadowOf(widgets).getViewFor(id), R.id.widget_artist))));
			assertEquals("Hits from the harbour", text(shadowOf(widgets).getViewFor(id), R.id.widget_track));
			// on the radio the button stops and resumes the station, and leaves the music alone
			shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_playpause).performClick();
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
			Harness.idle(500);
			assertFalse(MusicService.isPlaying());
			shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_playpause).performClick();
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
			assertFalse(MusicService.isPlaying());
			// a station resumed while music plays stops the music
			shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_playpause).performClick();
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
			// The music starts while the station is stopped, so the resume below has music to
			// stop.
			Harness.app().startService(new Intent(MusicService.ACTION_PLAYPAUSE));
			assertTrue(Harness.waitFor(5000, () -> MusicService.isPlaying()));
			RadioService.resumePlayback();
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
			assertFalse(MusicService.isPlaying());
			// stopped with the widget, as it was resumed
			shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_playpause).performClick();
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
		} finally {
			// The station is stopped even when an assertion fails, so later tests do not find it
			// playing.
			RadioPlayTest.stop(player);
		}
	}

	// ---- 3. phone calls -------------------------------------------------------------------------

	@Test
	public void aCallPausesTheSongAndItsEndResumesIt() {
		Activity home = Harness.home();
		play(home, 1);
		// The first phone-state broadcast registers the listener. The second one must reuse it.
		Harness.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Harness.idle(0);
		TelephonyManager phone = (TelephonyManager) Harness.app().getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = shadowOf(phone).getListener();
		Harness.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Harness.idle(0);
		assertSame(listener, shadowOf(phone).getListener()); // one listener, not one more a broadcast

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Harness.idle(0);
		assertFalse(MusicService.isPlaying());
		assertEquals("Paused", MusicService.getPStatus());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Harness.idle(0);
		assertFalse(MusicService.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Harness.idle(0);
		assertTrue(MusicService.isPlaying());

		RadioPlayScreenActivity player = radio(home);
		try {
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
			// After a call the station stays stopped, and the music stopped by the radio does not
			// come back.
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			Harness.idle(1000);
			assertFalse(RadioService.isPlaying());
			assertFalse(MusicService.isPlaying());
		} finally {
			RadioPlayTest.stop(player);
		}
	}

	// ---- 4. media buttons -----------------------------------------------------------------------

	@Test
	public void mediaButtonsPauseResumeAndSkipTheLoadedMusicAndStopAndResumeTheRadio() {
		Activity home = Harness.home();
		play(home, 0); // all songs: Harbour Lights, Neap
		// The now-playing location decides whether media buttons act on the music or on the radio.
		assertEquals("music", Nowplayingbar.getNPLocation());

		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(MusicService.isPlaying());
		assertEquals("Bluetooth: PAUSE Music", ShadowToast.getTextOfLatestToast());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(MusicService.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(Harness.waitFor(5000, () -> MusicService.isPlaying() && "Neap".equals(Nowplayingbar.getTrack())));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(Harness.waitFor(5000, () -> MusicService.isPlaying() && "Harbour Lights".equals(Nowplayingbar.getTrack())));

		RadioPlayScreenActivity player = radio(home);
		try {
			assertTrue(Harness.waitFor(5000, () -> "radio".equals(Nowplayingbar.getNPLocation())));
			press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
			Harness.idle(500);
			press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
		} finally {
			RadioPlayTest.stop(player);
		}
	}

	/**
	 * After a fresh start nothing is loaded, so play/pause opens the app and starts the music
	 * service.
	 */
	@Test
	public void withNothingLoadedTheButtonStartsTheAppAndAsksTheMusicToPlay() {
		// a new process: nothing has played (Robolectric keeps the class from the last test)
		org.robolectric.util.ReflectionHelpers.setStaticField(Nowplayingbar.class, "nplocation", null);
		Harness.home();
		shadowOf(Harness.app()).clearNextStartedActivities();
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		Harness.app().sendOrderedBroadcast(i, null);
		Harness.idle(0);
		assertEquals(Splash.class.getName(), shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Harness.service(MusicService.class));
	}

	// ---- 6. rate prompt -------------------------------------------------------------------------

	@Test
	public void theRatePromptComesAfterSevenLaunchesAndThreeDaysAndEachAnswerDoesWhatItSays() {
		SharedPreferences rater = Harness.app().getSharedPreferences("apprater", 0);
		// The count stands at 5 and the first launch was 4 days ago. The next home() is launch 6,
		// with no prompt; launch 7 brings it.
		rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		home();
		assertNull(rateDialog()); // sixth launch
		home();
		AlertDialog ask = rateDialog();
		assertEquals("Remind Me Later", ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Harness.idle(0);
		// Remind Me Later restarts the count from 0.
		assertEquals(0, rater.getLong("launch_count", -1));

		// The count goes to 7, but only two days have passed, so there is no prompt. At three days
		// the next launch, the 8th, shows it.
		rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
		home();
		assertNull(rateDialog()); // seven launches, but two days
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
		home();
		shadowOf(Harness.app()).clearNextStartedActivities();
		rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertTrue(rater.getBoolean("dontshowagain", false));
		Intent store = shadowOf(Harness.app()).getNextStartedActivity();
		assertEquals("market://details?id=com.zendanor.denonclub", store.getDataString());

		// Clearing drops dontshowagain. A first launch 1 ms past the epoch is long enough ago.
		rater.edit().clear().putLong("launch_count", 9).commit();
		rater.edit().putLong("date_firstlaunch", 1).commit();
		home();
		// No Thanks must set dontshowagain just as Rate does, so the next launch shows nothing.
		rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idle(0);
		assertTrue(rater.getBoolean("dontshowagain", false));
		home();
		assertNull(rateDialog());
	}

	// ---- 7. exit --------------------------------------------------------------------------------

	@Test
	public void exitFromHomesMenuClearsUpAndEndsTheProcess() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(Harness.app());
		int id = shadowOf(widgets).createWidget(Denonwidget.class, R.layout.widgetclub);
		Activity home = Harness.home();
		play(home, 1);
		NotificationManager nm = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// A file in the radio image cache that Exit is expected to delete.
		File cached = new File(new File(Environment.getExternalStorageDirectory(), "RadioImageCache"), "12345");
		cached.getParentFile().mkdirs();
		// createNewFile returns false when an earlier run left the file, which is fine too.
		assertTrue(cached.createNewFile() || cached.exists());

		// Exit should end the process with status 0, after the notification, the widget's track
		// text and the image cache are cleared.
		Integer status = Harness.exitStatus(() -> {
			Harness.menu(home, "Exit");
			// A condition that never holds makes waitFor a plain pause, giving the exit time to
			// happen.
			Harness.waitFor(5000, () -> false);
		});
		assertEquals(Integer.valueOf(0), status);
		assertEquals(0, shadowOf(nm).size());
		assertEquals("", text(shadowOf(widgets).getViewFor(id), R.id.widget_track));
		assertFalse(cached.exists());
	}

	@Test
	public void afterThePlayersExitTheNextTabScreenEndsTheProcess() {
		Activity home = Harness.home();
		play(home, 1);
		Activity player = Harness.follow(3000);
		assertEquals(PlayScreenActivity.class, player.getClass());
		try {
			Harness.menu(player, "Exit");
			assertTrue(player.isFinishing());
			NotificationManager nm = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(0, shadowOf(nm).size());
			// The player's Exit only finishes it; the process ends at the next tab screen.
			assertEquals(Integer.valueOf(0), Harness.exitStatus(() -> Harness.tab(home, 1)));
		} finally {
			// a new process starts with it unset (Robolectric keeps the class for the next test)
			PlaylistManagement.setexiting(false);
		}
	}

	// ---- 8. screens nothing starts --------------------------------------------------------------

	@Test
	public void theEqualizerPageShowsItsToast() {
		Harness.launch(new Intent(Harness.app(), EqMainActivity.class));
		assertEquals("EQ Page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRadioPresetsScreenOpensOnItsOwn() {
		Harness.app().getSharedPreferences("Denon_Radio_Presets", 0).edit()
				.putString("presets", "s10001[,]Harbor FM[,]null[,]http://opml.radiotime.com/Tune.ashx?id=s10001[;]").commit();
		Activity presets = Harness.launch(new Intent(Harness.app(), RadioPresets.class));
		assertEquals("Presets", text(presets.getWindow().getDecorView(), R.id.navigation));
	}

	// ---- a user's steps -------------------------------------------------------------------------

	private static SharedPreferences adsPrefs() {
		return Harness.app().getSharedPreferences("adslauncher", 0);
	}

	private static void assertAdPage(Activity web) {
		assertEquals(WebViewActivity.class, web.getClass());
		assertEquals(AD, web.getIntent().getDataString());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Activity top(Activity home) {
		// The tab host's current activity is the tab group, and its current activity is the screen
		// shown in the tab.
		return ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity();
	}

	/** Music tab, Songs, the song at row (1 = first), "Play now"; the music service plays it. */
	private static void play(Activity home, int row) {
		Activity main = Harness.tab(home, 0);
		// Row 2 of the music tab's list is Songs.
		Harness.clickRow(((ListActivity) main).getListView(), 2);
		Harness.clickRow(((ListActivity) top(home)).getListView(), row);
		// Item 0 of the song's dialog is "Play now".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Harness.idle(0);
		// Idling inside the condition lets the main looper deliver the service's work while the
		// test waits.
		assertTrue(Harness.waitFor(5000, () -> { Harness.idle(0); return MusicService.isPlaying(); }));
		// Lets the first play-status broadcasts go out before the test goes on.
		Harness.waitFor(1500, () -> false);
	}

	/** Radio tab, Local Radio, Harbor FM: the station plays in the radio player. */
	private static RadioPlayScreenActivity radio(Activity home) {
		shadowOf(Harness.app()).clearNextStartedActivities();
		return RadioPlayTest.play(home, 0, 1);
	}

	/** A media button press (down and up), as the platform broadcasts it. */
	private static void press(int key) {
		// The app may act on either action, so both are sent, each as an ordered broadcast as the
		// platform sends them.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
			Harness.app().sendOrderedBroadcast(i, null);
			Harness.idle(0);
		}
		Harness.idle(300);
	}

	private static void home() {
		// Resetting makes rateDialog see only the dialogs of this launch.
		ShadowDialog.reset();
		Harness.launch(new Intent("com.zendanor.denonclub.tabs.HOME"));
	}

	/** The showing rate prompt; the radio tab's loading dialog shows too when a page takes over 750 ms. */
	private static AlertDialog rateDialog() {
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first and skips ProgressDialog, a subclass of AlertDialog, so the radio
		// tab's loading dialog is never taken for the prompt.
		for (int i = shown.size() - 1; i >= 0; i--) {
			android.app.Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}
}
