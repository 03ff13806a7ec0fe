/*
 * Tests the music search on Robolectric. Each test reaches the "Enter Search Text" prompt by a
 * different route: the music tab's search button, the home activity's search request, the artist
 * list's button, or the radio player's search through SearchActivity. Each then types text with
 * answer and compares the result rows through MusicBrowseTest's helpers. setUp loads a fixed
 * five-song library, and every expected row and count follows from it. queue reads the play
 * queue's playlist back so a test can check what a result row's dialog added.
 */
package com.zendanor.denonclub.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.SearchActivity;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;
import com.zendanor.denonclub.harness.Harness;

@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {

	@Before
	public void setUp() {
		Harness.setUp();
		// With this library, "static" matches one artist name (Cold Static), one album (Static
		// Hour) and one song title (Static Line), and "gull" matches only the song Gulls.
		Harness.addSong("Harbour Lights", "The Tide", "Harbour Lights", "Rock", 1);
		Harness.addSong("Gulls", "The Tide", "Open Sea", "Folk", 1);
		Harness.addSong("Neon Road", "Cold Static", "Night Drive", "Rock", 1);
		Harness.addSong("Static Line", "Amber Fields", "Static Hour", "Folk", 1);
		// Static Hour holds two songs, so its album page lists both even though only Static Line
		// matched the search.
		Harness.addSong("Morning Song", "Amber Fields", "Static Hour", "Folk", 2);
	}

	/** Types the text into the search prompt the app shows and presses Ok. */
	static void answer(String text) {
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The first line of the dialog's text must be the prompt's title, so the test fails here
		// if the latest dialog is some other one.
		assertEquals("Enter Search Text", MusicBrowseTest.text(prompt.getWindow().getDecorView()).split("\n")[0]);
		// editText returns null when the dialog has no text field, and this line would then throw
		// a NullPointerException.
		editText(prompt.getWindow().getDecorView()).setText(text);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the Ok click run before the caller looks for the results page.
		Harness.idle(0);
	}

	/**
	 * Searches the view tree depth-first and returns the first EditText in child order, or null
	 * when there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	/** The songs in the play queue, by id. */
	static String queue() {
		// Only the AUDIO_ID column is read, with no sort order, so the ids come in the provider's
		// default order.
		Cursor c = Harness.app().getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", PlaylistManagement.getQueueId(Harness.app())),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, null);
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) ids.add(c.getLong(0));
		c.close();
		// List.toString gives the form "[4]" that the test compares against.
		return ids.toString();
	}

	@Test
	public void searchButtonFindsArtistsAlbumsAndSongsAndOpensThem() {
		Activity home = Harness.home();
		Harness.tab(home, 0).findViewById(R.id.search_button).performClick();
		answer("static");
		Activity results = MusicBrowseTest.top(home);
		assertEquals(MusicSearchActivity.class, results.getClass());
		// The results list a header row with its count before each group, so the three matches sit
		// at positions 1, 3 and 5.
		assertEquals("[Artists (1 Found), Cold Static / 1 album, Albums (1 Found), Static Hour / Amber Fields, "
				+ "Songs (1 Found), Static Line / Amber Fields]", MusicBrowseTest.rows(results).toString());

		Activity albums = MusicBrowseTest.click(home, 1);
		assertEquals(AlbumsForArtistListActivity.class, albums.getClass());
		// The artist's albums page surrounds its one album with an "All Songs" row and a "Search
		// Internet Radio" row.
		assertEquals("[All Songs, Night Drive / 1 song, Search Internet Radio]", MusicBrowseTest.rows(albums).toString());
		MusicBrowseTest.back(home);

		Activity songs = MusicBrowseTest.click(home, 3);
		assertEquals(SongsForAlbumListActivity.class, songs.getClass());
		assertEquals("[Static Line / Amber Fields, Morning Song / Amber Fields]", MusicBrowseTest.rows(songs).toString());
		MusicBrowseTest.back(home);

		MusicBrowseTest.click(home, 5);
		AlertDialog queueDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Static Line\nPlay Now\nPlay Next\nAdd to Queue\nReplace Queue\nCancel",
				MusicBrowseTest.text(queueDialog.getWindow().getDecorView()));
		// Item 2 is "Add to Queue" in the order checked above; Play Now is 0.
		shadowOf(queueDialog).clickOnItem(2);
		assertEquals("[4]", queue());
	}

	@Test
	public void theSearchKeyOnHomeSearchesInTheMusicTab() {
		Activity home = Harness.home();
		// The music tab is opened first so the search request that follows searches music.
		Harness.tab(home, 0);
		home.onSearchRequested();
		answer("gull");
		// Groups with no match still show their header, with "0 Found".
		assertEquals("[Artists (0 Found), Albums (0 Found), Songs (1 Found), Gulls / The Tide]",
				MusicBrowseTest.rows(MusicBrowseTest.top(home)).toString());
	}

	@Test
	public void aCancelledOrEmptySearchIsHarmlessAndBackReturnsToTheList() {
		Activity home = Harness.home();
		Activity artists = MusicBrowseTest.click(home, 0);
		artists.findViewById(R.id.search_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(ArtistList.class, MusicBrowseTest.top(home).getClass());

		artists.findViewById(R.id.search_button).performClick();
		// An empty text still opens a results page, with the three headers and no rows.
		answer("");
		assertEquals("[Artists (0 Found), Albums (0 Found), Songs (0 Found)]",
				MusicBrowseTest.rows(MusicBrowseTest.top(home)).toString());
		assertEquals(ArtistList.class, MusicBrowseTest.back(home).getClass());
	}

	@Test
	public void thePlayersSearchGoesThroughThePlatformsSearchToTheSameResults() throws Exception {
		// a new process: nothing has played (Robolectric keeps the class from the last test)
		ReflectionHelpers.setStaticField(Nowplayingbar.class, "nplocation", null);
		Activity home = Harness.home();
		// Tab 1 is the radio tab; its button leads to the radio player, which has its own search
		// button.
		Harness.tab(home, 1).findViewById(R.id.gotoplayer_button).performClick();
		Activity player = Harness.follow(3000);
		assertEquals(RadioPlayScreenActivity.class, player.getClass());
		player.findViewById(R.id.search_button).performClick();
		assertEquals(SearchActivity.class, Harness.typeSearch("harbour").getClass());
		Activity results = Harness.follow(3000);
		assertEquals(Home.class, results.getClass());
		// "harbour" matches the album and the song Harbour Lights but no artist name.
		assertEquals("[Artists (0 Found), Albums (1 Found), Harbour Lights / The Tide, Songs (1 Found), Harbour Lights / The Tide]",
				MusicBrowseTest.rows(MusicBrowseTest.top(results)).toString());
	}
}
