/*
 * Fills the stubbed media store with six songs by three artists, on four albums in two genres, and
 * gives one album a 12-pixel-wide cover. The tests then walk the music tab's lists through Home
 * (artists, albums, songs, genres and playlists), drilling down and backing out. The static
 * helpers read each row by asking the adapter for a fresh view and joining its visible texts, so
 * the assertions compare whole lists as shown. Other tests check that an extra screen, once
 * closed, leaves the earlier screen's rows intact, and that an album row opens the radio tab with
 * a search.
 */
package com.zendanor.denonclub.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ListActivity;
import android.app.TabActivity;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.RadioTabActivity;
import com.zendanor.denonclub.harness.DirectoryServer;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.harness.MediaStoreStub;

@RunWith(RobolectricTestRunner.class)
public class MusicBrowseTest {

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// addSong returns the new song's id. The id is used below to find the song's album and
		// attach the cover file to it.
		long song = Harness.addSong("Harbour Lights", "The Tide", "Harbour Lights", "Rock", 1);
		Harness.addSong("Low Water", "The Tide", "Harbour Lights", "Rock", 2);
		Harness.addSong("Gulls", "The Tide", "Open Sea", "Folk", 1);
		Harness.addSong("Morning Song", "Amber Fields", "Golden Hour", "Folk", 1);
		Harness.addSong("Evening Song", "Amber Fields", "Golden Hour", "Folk", 2);
		Harness.addSong("Neon Road", "Cold Static", "Night Drive", "Rock", 1);
		File art = new File(Harness.app().getFilesDir(), "harbour.png");
		FileOutputStream out = new FileOutputStream(art);
		// A width of 12 lets pictureWidth tell this cover apart from any other picture a row might
		// show.
		Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MediaStoreStub.setAlbumArt(Harness.app(), MediaStoreStub.albumIdOf(Harness.app(), song), art);
	}

	/** The child shown in Home's current tab. */
	static Activity top(Activity home) {
		// Idles first so that pending clicks and back presses have taken effect before the tab's
		// current child is read.
		Harness.idle(0);
		return ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity();
	}

	/** Each row of the list as the app draws it: its texts joined by " / ". */
	static List<String> rows(Activity a) {
		ListView list = ((ListActivity) a).getListView();
		List<String> out = new ArrayList<String>();
		// Uses the adapter's count and getView with no recycled view, so rows outside the visible
		// area are included as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<String>();
			texts(row(a, i), t);
			out.add(String.join(" / ", t));
		}
		return out;
	}

	static View row(Activity a, int i) {
		ListView list = ((ListActivity) a).getListView();
		return list.getAdapter().getView(i, null, list);
	}

	/** The texts shown in the view, one per line. */
	static String text(View v) {
		List<String> t = new ArrayList<String>();
		texts(v, t);
		return String.join("\n", t);
	}

	private static void texts(View v, List<String> out) {
		// Views that are not VISIBLE are skipped along with all their children, and empty texts
		// are dropped. Texts are collected depth first in child order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Width of the picture an image view shows, -1 when it shows none. */
	static int pictureWidth(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// Only a BitmapDrawable counts as a picture; any other drawable, or none at all, yields
		// -1.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	static Activity click(Activity home, int row) {
		Harness.clickRow(((ListActivity) top(home)).getListView(), row);
		// Returns the screen shown after the tap, which is the newly opened child when the row
		// opens one.
		return top(home);
	}

	static Activity back(Activity home) {
		top(home).onBackPressed();
		return top(home);
	}

	@Test
	public void artistsDrillDownToAnAlbumsSongsAndBackOutOfTheTab() {
		Activity home = Harness.home();
		Activity main = Harness.tab(home, 0);
		assertEquals("[Artists, Albums, Songs, Genres, Playlists]", rows(main).toString());

		Activity artists = click(home, 0);
		assertEquals(ArtistList.class, artists.getClass());
		// Artists are listed by name after an "All Albums" row. Counts read "1 album" or "2
		// Albums". Row 3, The Tide, shows the 12-pixel cover of its Harbour Lights album.
		assertEquals("[All Albums, Amber Fields / 1 album, Cold Static / 1 album, The Tide / 2 Albums]", rows(artists).toString());
		assertEquals(12, pictureWidth(row(artists, 3).findViewById(R.id.musicmainicon)));

		Activity albums = click(home, 3);
		assertEquals(AlbumsForArtistListActivity.class, albums.getClass());
		// The artist's albums end with a "Search Internet Radio" row.
		assertEquals("[All Songs, Harbour Lights / 2 Songs, Open Sea / 1 song, Search Internet Radio]", rows(albums).toString());
		assertEquals(12, pictureWidth(row(albums, 1).findViewById(R.id.musicmainicon)));

		Activity songs = click(home, 1);
		assertEquals(SongsForAlbumListActivity.class, songs.getClass());
		assertEquals("[Harbour Lights / The Tide, Low Water / The Tide]", rows(songs).toString());
		assertTrue(Harness.screenText(songs).contains("Harbour Lights\nThe Tide"));
		// The album header shows a picture 150 wide, not the 12-pixel file itself.
		assertEquals(150, pictureWidth(songs.findViewById(R.id.selectedAlbum_cover)));

		assertEquals(AlbumsForArtistListActivity.class, back(home).getClass());
		Activity all = click(home, 0);
		assertEquals(SongsForArtistListActivity.class, all.getClass());
		// The artist's all-songs screen starts with "Add All Songs" and orders the songs by title
		// across both albums.
		assertEquals("[Add All Songs, Gulls / The Tide, Harbour Lights / The Tide, Low Water / The Tide]", rows(all).toString());

		back(home);
		assertEquals(ArtistList.class, back(home).getClass());
		assertEquals(Music_main.class, back(home).getClass());
		// Back on Music_main still leaves Home open, while one more back press finishes Home
		// itself.
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	/** The album id and the artist id of the song with this title. */
	private static int[] ids(String title) {
		Cursor c = Harness.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID },
				MediaStore.Audio.Media.TITLE + " = ?", new String[] { title }, null);
		// The result of moveToFirst is not checked, so the title must exist in the store.
		c.moveToFirst();
		int[] ids = { c.getInt(0), c.getInt(1) };
		c.close();
		return ids;
	}

	@Test
	public void aSecondAlbumOrArtistScreenClosedLeavesTheFirstItsOwnSongs() {
		Harness.home();
		int[] tide = ids("Low Water"), amber = ids("Morning Song");
		Activity album = Harness.launch(new Intent(Harness.app(), SongsForAlbumListActivity.class).putExtra("albumid", tide[0]));
		// A second album screen for another album runs through its full lifecycle and is
		// destroyed. The first screen must still list its own album's songs afterwards.
		Robolectric.buildActivity(SongsForAlbumListActivity.class, new Intent().putExtra("albumid", amber[0]))
				.setup().pause().stop().destroy();
		assertEquals("[Harbour Lights / The Tide, Low Water / The Tide]", rows(album).toString());

		Activity artist = Harness.launch(new Intent(Harness.app(), SongsForArtistListActivity.class)
				.putExtra("selectedartist", "The Tide").putExtra("selectedartistid", tide[1]));
		// Same check for the artist screen: closing a screen for Amber Fields must leave the first
		// one listing The Tide's songs.
		Robolectric.buildActivity(SongsForArtistListActivity.class, new Intent().putExtra("selectedartist", "Amber Fields")
				.putExtra("selectedartistid", amber[1])).setup().pause().stop().destroy();
		assertEquals("[Add All Songs, Gulls / The Tide, Harbour Lights / The Tide, Low Water / The Tide]", rows(artist).toString());
	}

	@Test
	public void albumsListTheirSongsByTrackAndSongsListAToZ() {
		Activity home = Harness.home();
		Harness.tab(home, 0);
		Activity albums = click(home, 1);
		assertEquals(AlbumList.class, albums.getClass());
		// Albums are listed by name, each with its artist.
		assertEquals("[All Songs, Golden Hour / Amber Fields, Harbour Lights / The Tide, Night Drive / Cold Static, "
				+ "Open Sea / The Tide]", rows(albums).toString());
		// Row 1 is Golden Hour. Its songs come in track order (Morning Song is track 1), not title
		// order.
		assertEquals("[Morning Song / Amber Fields, Evening Song / Amber Fields]", rows(click(home, 1)).toString());
		back(home);
		assertEquals(SongsList.class, click(home, 0).getClass());
		back(home);
		// Two back presses leave the Songs list and the album list, returning to Music_main.
		back(home);

		Activity songs = click(home, 2);
		assertEquals(SongsList.class, songs.getClass());
		assertEquals("[Add All Songs, Evening Song / Amber Fields, Gulls / The Tide, Harbour Lights / The Tide, "
				+ "Low Water / The Tide, Morning Song / Amber Fields, Neon Road / Cold Static]", rows(songs).toString());
	}

	@Test
	public void genresDrillDownByArtistByAlbumAndToAllTheirSongs() {
		Activity home = Harness.home();
		Harness.tab(home, 0);
		Activity genres = click(home, 3);
		// Each genre counts its distinct artists: Folk has The Tide and Amber Fields, and Rock has
		// The Tide and Cold Static.
		assertEquals("[Folk / 2 Artists, Rock / 2 Artists]", rows(genres).toString());

		Activity artists = click(home, 1);
		assertEquals(ArtistForGenreListActivity.class, artists.getClass());
		// Within Rock, The Tide counts only its Rock album, although it has two albums in all.
		assertEquals("[All Albums, The Tide / 1 album, Cold Static / 1 album]", rows(artists).toString());
		Activity artistAlbums = click(home, 1);
		assertEquals(AlbumForArtistGenreListActivity.class, artistAlbums.getClass());
		assertEquals("[All Songs, Harbour Lights / 2 Songs]", rows(artistAlbums).toString());
		assertEquals("[Harbour Lights / The Tide, Low Water / The Tide]", rows(click(home, 1)).toString());
		back(home);
		assertEquals(SongsForArtistListActivity.class, click(home, 0).getClass());
		back(home);
		back(home);

		Activity genreAlbums = click(home, 0);
		assertEquals(AlbumsForGenreActivity.class, genreAlbums.getClass());
		// Rock's albums. Row 2, Night Drive, holds the single Rock song by Cold Static.
		assertEquals("[All Songs, Harbour Lights / The Tide, Night Drive / Cold Static]", rows(genreAlbums).toString());
		assertEquals("[Neon Road / Cold Static]", rows(click(home, 2)).toString());
		back(home);
		Activity genreSongs = click(home, 0);
		assertEquals(SongsForGenreListActivity.class, genreSongs.getClass());
		assertEquals("[Add All Songs, Harbour Lights / The Tide, Low Water / The Tide, Neon Road / Cold Static]",
				rows(genreSongs).toString());

		// an artist's albums within a genre count that album's songs
		back(home);
		back(home);
		back(home);
		click(home, 0); // Folk
		assertEquals("[All Albums, The Tide / 1 album, Amber Fields / 1 album]", rows(top(home)).toString());
		// In Folk, The Tide's only album is Open Sea with one song, so the count is scoped to the
		// genre.
		assertEquals("[All Songs, Open Sea / 1 song]", rows(click(home, 1)).toString());
	}

	@Test
	public void playlistsListWithCountsOpenAndDeleteOnALongPress() {
		int queue = PlaylistManagement.getQueueId(Harness.app());
		// Songs are queued by id 3, 6 and 1. The playlist rows show these to be Gulls, Neon Road
		// and Harbour Lights, in that order.
		PlaylistManagement.addToPlaylist(Harness.app(), new long[] { 3, 6, 1 }, queue);
		// queue_options with option 1 and a name leaves a "Road Trip" playlist holding the same
		// three songs.
		PlaylistManagement.queue_options(Harness.app(), 1, "Road Trip");
		Activity home = Harness.home();
		Harness.tab(home, 0);
		Activity playlists = click(home, 4);
		assertEquals(PlaylistActivity.class, playlists.getClass());
		assertEquals("[Play Queue / 3, Road Trip / 3]", rows(playlists).toString());
		assertEquals(12, pictureWidth(row(playlists, 1).findViewById(R.id.musicmainicon)));

		Activity songs = click(home, 1);
		assertEquals(SongsForPlaylistActivity.class, songs.getClass());
		// Playlist songs keep the playlist's order, not title order.
		assertEquals("[Add All Songs, Gulls / The Tide, Neon Road / Cold Static, Harbour Lights / The Tide]",
				rows(songs).toString());
		assertTrue(Harness.screenText(songs).contains("Road Trip"));

		playlists = back(home);
		Harness.longClickRow(((ListActivity) playlists).getListView(), 1);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// A long press asks for confirmation. The negative button keeps the playlist, and the
		// positive one removes it.
		assertEquals("Delete this playlist?\nYes\nNo", text(ask.getWindow().getDecorView()));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("[Play Queue / 3, Road Trip / 3]", rows(top(home)).toString());
		Harness.longClickRow(((ListActivity) playlists).getListView(), 1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertEquals("[Play Queue / 3]", rows(top(home)).toString());
		// getPlaylistId returns -1 once no playlist has that name.
		assertEquals(-1, PlaylistManagement.getPlaylistId(Harness.app(), "Road Trip"));
	}

	@Test
	public void searchInternetRadioOpensTheRadioTabOnTheArtistsSearch() {
		Activity home = Harness.home();
		Harness.tab(home, 0);
		click(home, 0);
		Activity albums = click(home, 2);
		// The albums of Cold Static, row 2 of the artists list, with "Search Internet Radio" at
		// row 2.
		assertEquals("[All Songs, Night Drive / 1 song, Search Internet Radio]", rows(albums).toString());
		click(home, 2);
		// The search row starts a new Home on its second tab, the radio tab.
		Activity radioHome = Harness.follow(3000);
		assertEquals(1, ((TabActivity) radioHome).getTabHost().getCurrentTab());
		assertEquals(RadioTabActivity.class, top(radioHome).getClass());
		// DirectoryServer records the requests it receives. The search request must carry the
		// artist's name form-encoded, with "+" for the space.
		assertTrue(Harness.waitFor(10000, () -> DirectoryServer.requests().stream()
				.anyMatch(r -> r.contains("/Search.ashx?formats=mp3,aac&query=Cold+Static&"))));
	}
}
