/*
 * Tests the radio tab on Robolectric against a local DirectoryServer that records the URL of every
 * request it gets. A test clicks rows to move through pages and uses page() to wait until the
 * tab's list has enough rows. It then checks both the screen text and, through last(), the newest
 * request to a given path. Helpers type into the latest dialog (answer), confirm a dialog (yes),
 * start Harbor FM (play) and open the player's options list (options). Tests that stop the
 * directory restart it in a finally block, so later steps and tests find it running.
 */
package com.zendanor.denonclub.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.harness.DirectoryServer;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.tabs.Home;

/** Browsing the radio directory, searching it, presets and the player's station options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioBrowseTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void browseOpensALinkAsANewPageAndBackReturnsToTheRoot() {
		// The test expects these two settings to show up in the root request as formats=mp3 and
		// filter=s:bit64.
		PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit()
				.putString("formatList", "2").putString("bitrateList", "4").commit();
		Activity home = Harness.home();
		// The root page has at least four rows: Local Radio, Music, Talk and My Presets.
		RadioTabActivity root = page(home, 4);
		String rootUrl = last("/Browse.ashx");
		assertTrue(rootUrl, rootUrl.contains("&formats=mp3&") && rootUrl.contains("&serial=")
				&& rootUrl.contains("&locale=en-US") && rootUrl.contains("&filter=s:bit64"));

		// Row 0 is Local Radio; its page needs at least three rows, and the request for it carries
		// id=c100.
		Harness.clickRow(root.getListView(), 0);
		RadioTabActivity local = page(home, 3);
		Harness.idle(500);
		String text = Harness.screenText(local);
		assertTrue(text, text.startsWith("Local Radio") && text.contains("Harbor FM\nHits from the harbour")
				&& text.contains("City Lights Radio\nLate night city sounds"));
		assertTrue(last("/Browse.ashx").contains("id=c100"));
		// row counts from the first visible position, so this works only while row 1 is on screen.
		ImageView logo = (ImageView) row(local, 1).findViewById(R.id.stationimage);
		// The station logo arrives asynchronously; waitFor polls for up to 5000 ms until the image
		// view has a drawable.
		assertTrue(Harness.waitFor(5000, () -> logo.getDrawable() != null));

		local.onBackPressed();
		RadioTabActivity back = page(home, 4);
		// Back loads the root as a fresh page, not the Local Radio page, which the identity check
		// confirms.
		assertFalse(back == local);
		assertTrue(Harness.screenText(back).contains("Local Radio\nMusic\nTalk"));
	}

	@Test
	public void theErrorRowOfAnUnreachableDirectoryReloadsIt() {
		Activity home = Harness.home();
		// With the server stopped, the page shows a single error row, so page waits for just one
		// row.
		DirectoryServer.stop();
		RadioTabActivity error;
		try {
			error = page(home, 1);
		} finally {
			// Restarts the server even if the wait fails, so the rest of the run finds the
			// directory up.
			startDirectory();
		}
		assertTrue(Harness.screenText(error).contains("Connection Error\nPress to Retry"));
		// Clicking the error row reloads the root, which again has at least four rows.
		Harness.clickRow(error.getListView(), 0);
		RadioTabActivity reloaded = page(home, 4);
		assertTrue(Harness.screenText(reloaded).contains("Local Radio"));
	}

	@Test
	public void searchAsksForTheTextAndShowsTheAnswerInTheRadioTab() {
		Activity home = Harness.home();
		RadioTabActivity radio = page(home, 4);
		radio.findViewById(R.id.search_button).performClick();
		answer("lounge");
		RadioTabActivity results = page(home, 1);
		// The typed text reaches the directory as the query parameter of a /Search.ashx request.
		assertTrue(last("/Search.ashx").contains("query=lounge"));
		String text = Harness.screenText(results);
		assertTrue(text, text.startsWith("Search Results") && text.contains("Blue Note Lounge\nSmooth jazz all day"));
	}

	@Test
	public void searchInternetRadioOnAnArtistsAlbumsOpensTheRadioTabOnThatArtistsSearch() {
		// The artist "Harbor" is the text the radio search should use, and only Harbor FM in the
		// directory matches it.
		Harness.addSong("Dockside", "Harbor", "Quay", "Pop", 1);
		Activity home = Harness.home();
		ListActivity music = (ListActivity) Harness.tab(home, 0);
		Harness.clickRow(music.getListView(), 0); // Artists
		ListActivity artists = (ListActivity) Harness.tab(home, 0);
		Harness.clickRow(artists.getListView(), 1); // Harbor
		ListActivity albums = (ListActivity) Harness.tab(home, 0);
		// The artist's albums page holds All Songs, the album Quay and Search Internet Radio, so
		// row 2 is the radio search.
		assertEquals(3, albums.getListView().getCount());
		Harness.clickRow(albums.getListView(), 2); // Search internet radio

		// The search comes back as the Home activity, with its radio tab showing the results.
		Activity searched = Harness.follow(3000);
		assertEquals(Home.class, searched.getClass());
		RadioTabActivity results = page(searched, 1);
		String url = last("/Search.ashx");
		// The query is the artist's name exactly as stored.
		assertTrue(url, url.contains("query=Harbor&") && url.contains("&serial=3f2a9c1e5b7d4a60&"));
		String text = Harness.screenText(results);
		// City Lights Radio is absent, which shows the results were filtered by the query.
		assertTrue(text, text.contains("Harbor FM\nHits from the harbour") && !text.contains("City Lights Radio"));
	}

	@Test
	public void theSearchKeySearchesTooAndAnEmptyTextGivesAnEmptyList() {
		Activity home = Harness.home();
		RadioTabActivity radio = page(home, 4);
		// the key reaches the window of the tab's page, where the focused list is
		View window = radio.getWindow().getDecorView();
		// A press of the search key, sent down and then up.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// the platform the app was made for tracks the search key from its press (API 35 no longer does)
		window.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH), KeyEvent.FLAG_TRACKING));
		// Lets the key's work run so the search prompt is showing before answer looks for it.
		Harness.idle(0);
		answer("rock");
		RadioTabActivity results = page(home, 3);
		String text = Harness.screenText(results);
		assertTrue(text, text.contains("Garage Rock 101") && text.contains("Static Rock") && text.contains("Rock"));

		results.findViewById(R.id.search_button).performClick();
		answer("");
		// An empty text still sends a request, whose query parameter is empty ("query=&").
		assertTrue(Harness.waitFor(10000, () -> last("/Search.ashx").contains("query=&")));
		Harness.idle(1000);
		// The tab is read again instead of reusing results, because the search shows its answer in
		// the tab's current page.
		RadioTabActivity empty = (RadioTabActivity) Harness.tab(home, 1);
		assertEquals(0, empty.getListView().getCount());
		assertTrue(Harness.screenText(empty).startsWith("Search Results"));
	}

	@Test
	public void aPresetAddedInThePlayerIsListedInMyPresetsAndALongPressRemovesIt() {
		Activity home = Harness.home();
		RadioTabActivity root = page(home, 4);
		Harness.clickRow(root.getListView(), 0);
		RadioTabActivity local = page(home, 3);
		Harness.clickRow(local.getListView(), 1);
		RadioPlayScreenActivity player = (RadioPlayScreenActivity) Harness.follow(3000);
		try {
			// On this screen eq_button carries the favourite icon: the add icon before the preset
			// exists, the remove icon after.
			ImageView favourite = (ImageView) player.findViewById(R.id.eq_button);
			assertEquals(R.drawable.icon_add_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
			favourite.performClick();
			// Confirms the dialog the favourite click opened; the add request then goes out
			// asynchronously.
			yes();
			assertTrue(Harness.waitFor(5000, () -> last("/Preset.ashx") != null));
			// s10001 is Harbor FM, row 1 of the Local Radio page.
			assertTrue(last("/Preset.ashx").contains("c=add&id=s10001"));
			assertEquals(R.drawable.icon_remove_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		} finally {
			// Stops playback inside finally so a failed check does not leave the stream running.
			RadioPlayTest.stop(player);
		}
		player.onBackPressed();
		Harness.idle(0);

		local.onBackPressed();
		RadioTabActivity back = page(home, 4);
		// Row 3 of the root is My Presets.
		Harness.clickRow(back.getListView(), 3);
		RadioTabActivity presets = page(home, 1);
		String text = Harness.screenText(presets);
		assertTrue(text, text.startsWith("My Presets") && text.contains("Harbor FM\nHits from the harbour"));

		// A long press asks for confirmation; yes confirms it and sends a remove request.
		Harness.longClickRow(presets.getListView(), 0);
		yes();
		assertTrue(Harness.waitFor(5000, () -> last("/Preset.ashx").contains("c=remove&id=s10001")));
		Harness.idle(1000);
		RadioTabActivity reloaded = (RadioTabActivity) Harness.tab(home, 1);
		// Removing reloads the presets as a new page, which then asks for c=presets again.
		assertFalse(reloaded == presets);
		Harness.waitFor(5000, () -> last("/Browse.ashx").contains("c=presets"));
		Harness.idle(1000);
		// With the only preset removed, the reloaded list is empty.
		assertEquals(0, reloaded.getListView().getCount());
	}

	@Test
	public void thePlayersOptionsListTheServicesOptionsOpenLinksInPlaceAndPlayOtherStreams() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home);
		// other follows the player the second stream opens, so finally stops whichever player is
		// current.
		RadioPlayScreenActivity other = player;
		try {
			// The options list must be the service's: the same list shows now playing, schedule
			// and other streams.
			ListView options = options(player);
			assertTrue(last("/Options.ashx").contains("id=s10001"));
			String text = rows(options);
			assertTrue(text, text.contains("Now Playing\nThe Tide - Harbour Lights\nYou May Also Like\nCity Lights Radio"));
			assertTrue(text, text.contains("Schedule\nMorning Tide\n06:00 - 09:00\nHarbour Hits\n09:00 - 11:00\nNight Watch\n23:00 - 01:00"));
			assertTrue(text, text.contains("Other Streams\nMP3 128k PLS\nMP3 128k M3U"));

			// Browse Radio loads the directory root into the same list in place; the My Presets
			// row appearing shows the load has finished.
			Harness.clickRow(options, position(options, "Browse Radio"));
			assertTrue(Harness.waitFor(5000, () -> position(options, "My Presets") >= 0));
			assertTrue(rows(options).contains("Local Radio\nMusic\nTalk"));
			// No new player was opened by browsing.
			assertTrue(player == other);

			// Back leaves the browsed directory, and options reopens the station's own list.
			player.onBackPressed();
			ListView again = options(player);
			Harness.clickRow(again, position(again, "MP3 128k PLS"));
			// The row stops the station and opens a new player. On a device the decoding loop, paced
			// by its AudioTrack, has left by then; Robolectric's AudioTrack does not block, so the
			// loop waits on the stream instead and takes up to a second longer.
			Harness.waitFor(3000, () -> !RadioService.isPlaying());
			other = (RadioPlayScreenActivity) Harness.follow(3000);
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying() && last("/playlist/") != null));
			// The PLS row fetched the station's .pls playlist and played the stream it lists.
			assertTrue(last("/playlist/").endsWith("/playlist/s10001.pls"));
		} finally {
			RadioPlayTest.stop(other);
		}
	}

	@Test
	public void theReloadAndPresetsRowsOfThePlayersOptionsOpenTheirPagesInTheRadioTab() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home);
		try {
			ListView options = options(player);
			Harness.clickRow(options, position(options, "Browse Radio"));
			assertTrue(Harness.waitFor(5000, () -> position(options, "My Presets") >= 0));
			// Records the tab's current page so the test can show that My Presets opens a
			// different page.
			RadioTabActivity local = (RadioTabActivity) Harness.tab(home, 1);
			Harness.clickRow(options, position(options, "My Presets"));
			// Waits for zero rows because the presets list may be empty.
			RadioTabActivity presets = page(home, 0);
			assertTrue(presets != local);
			assertTrue(Harness.waitFor(5000, () -> last("/Browse.ashx").contains("c=presets")));

			DirectoryServer.stop();
			try {
				// With the server stopped, the Local Radio row loads into the options list as a
				// Connection Error row.
				Harness.clickRow(options, position(options, "Local Radio"));
				assertTrue(Harness.waitFor(15000, () -> position(options, "Connection Error") >= 0));
			} finally {
				startDirectory();
			}
			// Clicking the error row in the options list reloads the root in the radio tab, not in
			// the player.
			Harness.clickRow(options, position(options, "Connection Error"));
			RadioTabActivity root = page(home, 4);
			assertTrue(root != presets);
			assertTrue(Harness.screenText(root).contains("Local Radio"));
		} finally {
			RadioPlayTest.stop(player);
		}
	}

	// ---- helpers ----

	/** The radio tab's page once its list has at least n rows. */
	private static RadioTabActivity page(Activity home, int n) {
		RadioTabActivity page = (RadioTabActivity) Harness.tab(home, 1);
		// Waits up to 10000 ms for the row count, then idles 300 ms so queued work on the list
		// runs before callers read its rows.
		assertTrue(Harness.waitFor(10000, () -> page.getListView().getCount() >= n));
		Harness.idle(300);
		return page;
	}

	private static View row(RadioTabActivity page, int i) {
		ListView list = page.getListView();
		// ListView children exist only for rows on screen, so the index is shifted by the first
		// visible position; getChildAt gives null for an off-screen row.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** The texts of every row of the list, as each row shows them. */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// Each row is built afresh through the adapter with no view to reuse, so rows scrolled off
		// screen are included too.
		for (int i = 0; i < list.getCount(); i++) texts(list.getAdapter().getView(i, null, list), b);
		return b.toString();
	}

	/**
	 * Walks the view tree depth-first and skips invisible views with all their children. It joins
	 * each non-empty TextView's text with newlines, the same form the tests' expected strings use.
	 */
	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
			b.append(b.length() > 0 ? "\n" : "").append(((android.widget.TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
		}
	}

	/**
	 * The list's items are maps whose "text" entry holds the row's label. The result is -1 when no
	 * row matches, so tests wait for a position of at least 0 before clicking.
	 */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof java.util.Map && text.equals(((java.util.Map<?, ?>) item).get("text"))) return i;
		}
		return -1;
	}

	/** The last request whose path starts with the given one, or null. */
	private static String last(String path) {
		List<String> requests = DirectoryServer.requests();
		for (int i = requests.size() - 1; i >= 0; i--) {
			String r = requests.get(i);
			String p = r.substring(r.indexOf("://") + 3);
			p = p.substring(p.indexOf('/'));
			if (p.toLowerCase().startsWith(path.toLowerCase())) return r;
		}
		return null;
	}

	/** Types the text into the dialog asking for it and confirms. */
	private static void answer(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Unlike the music search's helper, this one checks only that some dialog exists, not its
		// title.
		assertNotNull(d);
		editText(d.getWindow().getDecorView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
	}

	private static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/**
	 * Idles first so the confirmation dialog has been shown, then presses its positive button and
	 * lets the result run.
	 */
	private static void yes() {
		Harness.idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
	}

	/** Plays Harbor FM from the radio tab's Local Radio page and waits until it plays. */
	private static RadioPlayScreenActivity play(Activity home) {
		RadioTabActivity root = page(home, 4);
		Harness.clickRow(root.getListView(), 0);
		RadioTabActivity local = page(home, 3);
		Harness.clickRow(local.getListView(), 1);
		RadioPlayScreenActivity player = (RadioPlayScreenActivity) Harness.follow(3000);
		assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
		return player;
	}

	/** Opens the player's options and waits for the service's list. */
	private static ListView options(RadioPlayScreenActivity player) {
		player.findViewById(R.id.nowPlayingQueue_button).performClick();
		ListView options = player.getListView();
		assertTrue(Harness.waitFor(10000, () -> options.getCount() > 5));
		Harness.idle(1500);
		return options;
	}

	/**
	 * Each file's location can be overridden by a system property; otherwise it falls back to a
	 * relative path.
	 */
	private static void startDirectory() {
		DirectoryServer.start(new File(System.getProperty("stub.data", "stubs/data"), "radio.json"),
				new File(System.getProperty("stub.media", "target/stub-media"), "tone.mp3"),
				new File(System.getProperty("stub.keystore", "target/stub-tls.jks")), "changeit");
	}
}
