/*
 * Robolectric tests that drive the music and radio players through their screens. They check that
 * the lyrics page replaces the play controls and that back or a button brings the controls back.
 * They check that an unknown song opens a prefilled manual search, and which items the share list
 * offers and what each one sends. Each test starts from Harness.setUp with two songs and goes
 * through playSong or playStation first. The helpers below read Robolectric shadows, such as
 * broadcasts sent, the WebView's last URL, dialog items and started intents, rather than the
 * screen.
 */
package com.zendanor.denonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.NowPlayingQueueActivity;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.radio.RadioPlayTest;
import com.zendanor.denonclub.radio.RadioService;
import com.zendanor.denonclub.social.Facebook;

/** Lyrics from the players and LyricsActivity; sharing what plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsShareTest {

	/**
	 * Every successful lookup must load this page, including the manual searches that type the
	 * artist or title with padding spaces, so the lookup must trim what is typed.
	 */
	static final String PAGE = "http://lyrics.wikia.com/The_Tide:Harbour_Lights";
	/**
	 * Music share text; the radio text expected later also names the station.
	 */
	static final String MUSIC_TEXT = "I'm listening to Harbour Lights by The Tide with Club.";

	/**
	 * Static so a test can return to the music tab after playSong has opened the player on top of
	 * it.
	 */
	static Activity home;

	@Before
	public void setUp() {
		Harness.setUp();
		// The first song has a lyrics page; the second is built so that the lookup reports it as
		// not found.
		Harness.addSong("Harbour Lights", "The Tide", "Harbour Lights", "Pop", 1);
		Harness.addSong("Quiet Song", "Nobody Known", "Unknown Album", "Pop", 1);
	}

	// ---- music ----

	/** Home's music tab → Songs → the song's row → "Play now": the music player, once it shows the song. */
	static PlayScreenActivity playSong(int row, String title) {
		home = Harness.home();
		// Row 2 of the music tab's list opens Songs.
		Harness.clickRow(((ListActivity) Harness.tab(home, 0)).getListView(), 2);
		// Songs runs inside the tab's activity group, so it is reached through the TabActivity's
		// current activity and then that group's current activity.
		Activity songs = ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity();
		Harness.clickRow(((ListActivity) songs).getListView(), row);
		// Item 0 of the song's dialog is "Play now".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PlayScreenActivity player = (PlayScreenActivity) Harness.follow(3000);
		// Waits for the service's play-status broadcast that names this title, so the checks that
		// follow do not race the player's start.
		assertTrue(Harness.waitFor(5000, () -> sent(MusicService.PLAY_STATUS, title)));
		return player;
	}

	@Test
	public void musicPlayerLyricsShowThePageAndBackOrTheBarReturnToThePlayer() {
		PlayScreenActivity player = playSong(1, "Harbour Lights");
		player.findViewById(R.id.lyrics_button).performClick();
		// The lyrics load asynchronously, so the test waits up to 10 s for the web view to appear.
		assertTrue(Harness.waitFor(10000, () -> shown(player, R.id.web_engine)));
		assertEquals(PAGE, loadedUrl(player));
		// While the lyrics show, the now-playing bar takes the place of the play controls.
		assertTrue(shown(player, R.id.thenowplayingbar));
		assertFalse(shown(player, R.id.playcontrolslayout));

		// On the music player, the bar's button is the way back; the radio player uses its lyrics
		// button instead.
		player.findViewById(R.id.gotoplayer_button).performClick();
		assertFalse(shown(player, R.id.web_engine));
		assertTrue(shown(player, R.id.playcontrolslayout));

		player.findViewById(R.id.lyrics_button).performClick();
		assertTrue(Harness.waitFor(10000, () -> shown(player, R.id.web_engine)));
		// Back closes the lyrics page first and does not finish the player.
		player.onBackPressed();
		assertFalse(shown(player, R.id.web_engine));
		assertTrue(shown(player, R.id.playcontrolslayout));
		assertFalse(player.isFinishing());
	}

	@Test
	public void lyricsNotFoundOfferTheManualSearchWhichTriesAgainWithWhatWasTyped() {
		PlayScreenActivity player = playSong(2, "Quiet Song");
		player.findViewById(R.id.lyrics_button).performClick();
		AlertDialog notFound = waitForDialog(player.getString(R.string.lyrics_not_found));
		assertFalse(shown(player, R.id.web_engine));
		// The positive button of the not-found dialog opens the manual search dialog.
		notFound.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so that the search dialog is the latest dialog.
		Harness.idle(0);

		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		EditText artist = search.findViewById(R.id.lyrics_artist_value);
		EditText song = search.findViewById(R.id.lyrics_song_value);
		// The search dialog is prefilled with the artist and title of the song that is playing.
		assertEquals("Nobody Known", artist.getText().toString());
		assertEquals("Quiet Song", song.getText().toString());
		artist.setText(" The Tide ");
		song.setText("Harbour Lights");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.waitFor(10000, () -> shown(player, R.id.web_engine)));
		assertEquals(PAGE, loadedUrl(player));
	}

	@Test
	public void lyricsActivityShowsThePageForItsExtrasTheBarAndSharesByEmail() {
		// Plays a song first, then opens LyricsActivity on its own with the artist and song as
		// extras.
		playSong(1, "Harbour Lights");
		Activity lyrics = Harness.launch(new Intent(Harness.app(), LyricsActivity.class)
				.putExtra("artist", "The Tide").putExtra("song", "Harbour Lights"));
		assertTrue(Harness.waitFor(10000, () -> PAGE.equals(loadedUrl(lyrics))));
		assertEquals("The Tide", text(lyrics, R.id.nowplaying_artist));
		assertEquals("Harbour Lights", text(lyrics, R.id.nowplaying_track));

		// the share list offers SMS here without asking for telephony
		lyrics.findViewById(R.id.share_button).performClick();
		// Index 3 is Email and index 4 is Text Message; the later picks depend on this order.
		assertEquals(Arrays.asList("Facebook", "Twitter", "Google+", "Email", "Text Message"), items());
		// Email goes through a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT.
		Intent email = pick(3);
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals(lyrics.getString(R.string.email_subject_line_music), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(MUSIC_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookLogsInWhenNoSessionIsStoredPostsAndKeepsTheToken() {
		PlayScreenActivity player = playSong(1, "Harbour Lights");
		// Facebook.posts is static and may already hold posts, so the test counts from its current
		// size.
		int posts = Facebook.posts.size();
		player.findViewById(R.id.share_button).performClick();
		pick(0);
		assertEquals(posts + 1, Facebook.posts.size());
		assertEquals(MUSIC_TEXT, Facebook.posts.get(posts).getString("description"));
		assertEquals(player.getString(R.string.social_facebook_confirmation), ShadowToast.getTextOfLatestToast());
		String token = Harness.app().getSharedPreferences("facebook-credentials", 0).getString("access_token", null);
		// The login stores its access token in the "facebook-credentials" preferences.
		assertTrue(token, token.startsWith("standin-token-"));

		// the stored session is used: no new login
		Harness.idle(50);
		player.findViewById(R.id.share_button).performClick();
		pick(0);
		// The second share posts again and keeps the same token, so no new login took place.
		assertEquals(posts + 2, Facebook.posts.size());
		assertEquals(token, Harness.app().getSharedPreferences("facebook-credentials", 0).getString("access_token", null));
	}

	@Test
	public void twitterGetsTheQueueScreensTextWhenInstalled() {
		// Registers an app that takes ACTION_SEND, so AndroidShare can match it by its label.
		ComponentName twitter = installShareApp("com.twitter.android", "Twitter");
		PlayScreenActivity player = playSong(1, "Harbour Lights");
		player.findViewById(R.id.nowPlayingQueue_button).performClick();
		Activity queue = Harness.follow(3000);
		assertEquals(NowPlayingQueueActivity.class, queue.getClass());
		Harness.idle(1500); // the queue screen learns the song from the next status broadcast
		queue.findViewById(R.id.share_button).performClick();
		// Item 1 is Twitter; AndroidShare sets the matched activity's class on the intent, so the
		// component is the installed one.
		Intent sent = pick(1);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(twitter, sent.getComponent());
		assertEquals("text/plain", sent.getType());
		assertEquals(MUSIC_TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsIsOfferedOnlyWithTelephonyAndOpensSmstoWithTheText() {
		// With no telephony feature, the player's list leaves out Text Message.
		shadowOf(Harness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		PlayScreenActivity player = playSong(1, "Harbour Lights");
		player.findViewById(R.id.share_button).performClick();
		assertEquals(Arrays.asList("Facebook", "Twitter", "Google+", "Email"), items());
		// Dismissing the list and pressing back leaves the player and returns to the home screen
		// kept in home.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		player.onBackPressed();

		// the player opened again from the music tab's now-playing bar, on a phone
		shadowOf(Harness.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Turns telephony back on, then reopens the player from the music tab's now-playing bar.
		Harness.tab(home, 0).findViewById(R.id.gotoplayer_button).performClick();
		Activity again = Harness.follow(3000);
		again.findViewById(R.id.share_button).performClick();
		assertEquals("Text Message", items().get(4));
		Intent sms = pick(4);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent has no number after the smsto: scheme; the text travels in the sms_body
		// extra.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(MUSIC_TEXT, sms.getStringExtra("sms_body"));
	}

	// ---- radio ----

	/** Home's radio tab → Local Radio → the station's row: the radio player, once the stream's track is known. */
	static RadioPlayScreenActivity playStation(int station, String artist, String title) {
		// Opens station number station from the first entry of the radio tab.
		RadioPlayScreenActivity player = RadioPlayTest.play(Harness.home(), 0, station);
		// The radio's status names the track as "artist - title".
		assertTrue(Harness.waitFor(10000, () -> sent(RadioService.PLAY_STATUS, artist + " - " + title)));
		return player;
	}

	@Test
	public void radioPlayerLyricsShowThePageForTheStreamsTrackAndTheLyricsButtonReturns() {
		RadioPlayScreenActivity player = playStation(1, "The Tide", "Harbour Lights");
		// The finally block stops the stream, even when an assertion fails.
		try {
			player.findViewById(R.id.lyrics_button).performClick();
			assertTrue(Harness.waitFor(10000, () -> shown(player, R.id.web_engine)));
			assertEquals(PAGE, loadedUrl(player));
			assertTrue(shown(player, R.id.thenowplayingbar));
			assertFalse(shown(player, R.id.playcontrolslayout));

			// On the radio player, a second press of the lyrics button closes the page again.
			player.findViewById(R.id.lyrics_button).performClick();
			assertFalse(shown(player, R.id.web_engine));
			assertTrue(shown(player, R.id.playcontrolslayout));
		} finally {
			RadioPlayTest.stop(player);
		}
	}

	@Test
	public void radioLyricsNotFoundOfferTheManualSearchAndBackReturnsToThePlayer() {
		RadioPlayScreenActivity player = playStation(2, "Neon Avenue", "After Midnight");
		try {
			player.findViewById(R.id.lyrics_button).performClick();
			waitForDialog(player.getString(R.string.lyrics_not_found)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Harness.idle(0);
			AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
			EditText artist = search.findViewById(R.id.lyrics_artist_value);
			EditText song = search.findViewById(R.id.lyrics_song_value);
			// The radio prefills the search with the stream's artist and title in lower case.
			assertEquals("neon avenue", artist.getText().toString());
			assertEquals("after midnight", song.getText().toString());
			artist.setText("The Tide");
			song.setText(" Harbour Lights ");
			search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Harness.waitFor(10000, () -> shown(player, R.id.web_engine)));
			assertEquals(PAGE, loadedUrl(player));

			player.onBackPressed();
			assertFalse(shown(player, R.id.web_engine));
			assertTrue(shown(player, R.id.playcontrolslayout));
			assertFalse(player.isFinishing());
		} finally {
			RadioPlayTest.stop(player);
		}
	}

	@Test
	public void googlePlusIsMissingThenGetsTheRadioTextAndAStoppedStationIsNotShared() {
		RadioPlayScreenActivity player = playStation(1, "The Tide", "Harbour Lights");
		try {
			player.findViewById(R.id.share_button).performClick();
			// Item 2 is Google+; with no such app installed, AndroidShare only shows its
			// not-installed toast.
			pick(2);
			assertEquals(player.getString(R.string.share_app_not_installed), ShadowToast.getTextOfLatestToast());

			ComponentName plus = installShareApp("com.google.android.apps.plus", "Google+");
			player.findViewById(R.id.share_button).performClick();
			Intent sent = pick(2);
			assertEquals(plus, sent.getComponent());
			// The radio text also names the station that is playing.
			assertEquals("I'm listening to Harbour Lights by The Tide on Harbor FM with Club.", sent.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			RadioPlayTest.stop(player);
		}
		// After stop, sharing shows radio_not_playing in the app's custom toast, which toastText
		// reads.
		player.findViewById(R.id.share_button).performClick();
		assertEquals(player.getString(R.string.radio_not_playing), toastText());
	}

	@Test
	public void sharePausedMusicTellsNothingPlays() {
		PlayScreenActivity player = playSong(1, "Harbour Lights");
		// The play button pauses here, and idle(1500) lets the paused status arrive before share
		// is pressed.
		player.findViewById(R.id.play_button).performClick(); // pause
		Harness.idle(1500);
		player.findViewById(R.id.share_button).performClick();
		assertEquals(player.getString(R.string.music_not_playing), toastText());
	}

	// ---- helpers ----

	/** Whether the app has broadcast the play status for the track in this test, which the screens and the bar follow. */
	static boolean sent(String action, String track) {
		// Scans every broadcast sent since the test began, so it also matches a status sent before
		// the wait started.
		return shadowOf(Harness.app()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()) && track.equals(i.getStringExtra("track")));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String loadedUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.web_engine)).getLastLoadedUrl();
	}

	static boolean shown(Activity a, int id) {
		// Checks only the view's visibility flag, not whether a parent hides it.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static AlertDialog waitForDialog(String message) {
		// The result of waitFor is not checked, so the assertion below is what fails the test when
		// the dialog never appears.
		Harness.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	/** The items of the share list that is showing. */
	static List<String> items() {
		List<String> out = new ArrayList<String>();
		for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) out.add(c.toString());
		return out;
	}

	/** Picks item i of the share list; returns the activity intent it started, or null. */
	static Intent pick(int i) {
		// Clears the queue of started activities so that only this click's intent is returned; the
		// result is null when the item only shows a toast.
		shadowOf(Harness.app()).clearNextStartedActivities();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		Harness.idle(0);
		return shadowOf(Harness.app()).getNextStartedActivity();
	}

	/** The text of the app's own error toast (layout bad_station). */
	static String toastText() {
		// The app's toast uses its own layout, so the text is read from that view's R.id.text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Installs another app whose activity, labelled label, takes ACTION_SEND of text/plain. */
	static ComponentName installShareApp(String pkg, String label) {
		// Adds an activity to the shadow package manager and gives it a label, because
		// AndroidShare compares the loaded label.
		ComponentName c = new ComponentName(pkg, pkg + ".ShareActivity");
		ActivityInfo ai = shadowOf(Harness.app().getPackageManager()).addActivityIfNotPresent(c);
		ai.nonLocalizedLabel = label;
		// The filter matches the ACTION_SEND text/plain intent that AndroidShare passes to
		// queryIntentActivities.
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			f.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// Checked exception; "text/plain" is well-formed, so this is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		shadowOf(Harness.app().getPackageManager()).addIntentFilterForActivity(c, f);
		return c;
	}
}
