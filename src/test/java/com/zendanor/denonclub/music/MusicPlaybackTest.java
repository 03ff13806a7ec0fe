/*
 * Plays songs through MusicService from the Songs list. It checks the player screen, the play
 * queue, the queue screen, the list screens' now-playing bar and the notification. Each test adds
 * three songs, reaches the Songs list through Home's music tab, and uses the dialog that a row tap
 * opens. The queue is read back as the members of the media store's queue playlist. The song being
 * played is found by matching the service player's data source with each row's file. Playback
 * moves on by itself, so checks poll with Harness.waitFor and a timeout instead of asserting at
 * once.
 */
package com.zendanor.denonclub.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.EditText;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.harness.MediaStoreStub;
import com.zendanor.denonclub.tabs.Home;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackTest {

	/**
	 * Set by songs() and read by shown(). A test that moves to another Home must assign it before
	 * calling shown() again, as the queue-clearing test does.
	 */
	private Activity home;
	/**
	 * Id of Neap, used to read its file path and to attach a cover to its album.
	 */
	private long neap;

	@Before
	public void setUp() {
		Harness.setUp();
		// Songs in title order: Feedback Loop, Harbour Lights, Neap.
		Harness.addSong("Harbour Lights", "The Tide", "Low Water", "Pop", 1);
		neap = Harness.addSong("Neap", "The Tide", "Low Water", "Pop", 2);
		Harness.addSong("Feedback Loop", "The Amplifiers", "Loud", "Rock", 1);
	}

	/** Home's music tab, then its Songs row. */
	private SongsList songs() {
		home = Harness.home();
		Music_main main = (Music_main) Harness.tab(home, 0);
		Harness.clickRow(main.getListView(), 2);
		return (SongsList) shown();
	}

	private Activity shown() {
		return ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity();
	}

	/** Taps row i of the list and picks item of the queue dialog it opens. */
	private static void queue(ListView list, int row, int item) {
		// The dialog items, as the tests use them: 0 Play now, 1 Play next, 2 Add to queue, 3
		// Replace queue, 4 Cancel.
		Harness.clickRow(list, row);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		Harness.idle(0);
	}

	private static List<String> queueTitles() {
		// The queue is a media store playlist whose id comes from getQueueId, and its members are
		// read in playlist order.
		Cursor c = Harness.app().getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", PlaylistManagement.getQueueId(Harness.app())),
				new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The title of the song the service's player plays. */
	private static String playing() {
		DataSource ds = shadowOf(MusicService.getMediaPlayer()).getDataSource();
		Cursor c = Harness.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null, null);
		String title = null;
		while (c.moveToNext()) if (DataSource.toDataSource(c.getString(1)).equals(ds)) title = c.getString(0);
		c.close();
		return title;
	}

	/** Waits until the service plays the song and the player screen shows its title. */
	private static boolean showsTitle(Activity player, String title) {
		// All three conditions must hold together: the service is playing, its data source is that
		// song, and the title field shows that song.
		return Harness.waitFor(8000, () -> MusicService.isPlaying() && title.equals(playing())
				&& title.equals(text(player, R.id.titlefield)));
	}

	@Test
	public void queueDialogPlaysNowQueuesNextAddsReplacesAndCancels() {
		ListView list = songs().getListView();

		// Row 0 is the all-songs row and titles follow in order, so row 3 is Neap.
		queue(list, 3, 0); // Neap: Play now
		Activity player = Harness.follow(2000);
		assertTrue(player instanceof PlayScreenActivity);
		assertTrue(showsTitle(player, "Neap"));
		assertEquals("Playing", MusicService.getPStatus());

		queue(list, 1, 2); // Feedback Loop: Add to queue
		queue(list, 2, 1); // Harbour Lights: Play next
		queue(list, 2, 4); // Cancel
		// Cancel starts no screen, so follow returns null.
		assertNull(Harness.follow(300));
		// Play next puts Harbour Lights right after the playing Neap, ahead of Feedback Loop,
		// which was added to the end earlier.
		assertEquals(List.of("Neap", "Harbour Lights", "Feedback Loop"), queueTitles());

		// Replace queue on the all-songs row queues the three songs in title order and starts on
		// the first.
		queue(list, 0, 3); // all songs: Replace queue
		player = Harness.follow(2000);
		assertEquals(List.of("Feedback Loop", "Harbour Lights", "Neap"), queueTitles());
		assertTrue(showsTitle(player, "Feedback Loop"));
	}

	@Test
	public void playNowOnAnEmptyQueueStartsOnTheFirstSongOfTheList() {
		queue(songs().getListView(), 0, 0); // all songs: Play now
		Activity player = Harness.follow(2000);
		assertEquals(List.of("Feedback Loop", "Harbour Lights", "Neap"), queueTitles());
		assertTrue(text(player, R.id.titlefield), showsTitle(player, "Feedback Loop"));
	}

	@Test
	public void aSongMissingFromTheMediaStoreOrAReleaseBreaksNothing() {
		queue(songs().getListView(), 0, 3); // all songs: Replace queue
		Activity player = Harness.follow(2000);
		assertTrue(showsTitle(player, "Feedback Loop"));
		// A play-status broadcast naming song id 999, which no song has, is sent to the player
		// screen and then to the queue screen. Neither screen may fail on it.
		Intent gone = new Intent(MusicService.PLAY_STATUS).putExtra("songid", "999").putExtra("status", "Playing")
				.putExtra("time", 1);
		Harness.app().sendBroadcast(gone);
		Harness.idle(0);
		player.findViewById(R.id.nowPlayingQueue_button).performClick();
		assertTrue(Harness.follow(2000) instanceof NowPlayingQueueActivity);
		Harness.app().sendBroadcast(gone);
		Harness.idle(0);

		Cursor c = Harness.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + " = " + neap, null, null);
		c.moveToFirst();
		String file = c.getString(0);
		c.close();
		// ACTION_PLAY with a file name and no song id must still play Neap.
		Harness.app().startService(new Intent(MusicService.ACTION_PLAY).putExtra("filename", file)); // no song id
		assertTrue(Harness.waitFor(8000, () -> MusicService.isPlaying() && "Neap".equals(playing())));

		Harness.app().startService(new Intent(MusicService.ACTION_RELEASE));
		Harness.idle(0);
		// After ACTION_RELEASE, a new ACTION_PLAY with both extras must start playback again.
		Harness.app().startService(new Intent(MusicService.ACTION_PLAY).putExtra("filename", file)
				.putExtra("songid", Long.toString(neap)));
		assertTrue(Harness.waitFor(8000, () -> MusicService.isPlaying() && "Neap".equals(playing())));
	}

	@Test
	public void playerShowsTheSongAndItsButtonsActOnTheService() {
		queue(songs().getListView(), 0, 3); // all songs: Replace queue
		Activity player = Harness.follow(2000);
		assertTrue(showsTitle(player, "Feedback Loop"));
		assertEquals("The Amplifiers", text(player, R.id.artistfield));
		assertEquals("Loud", text(player, R.id.albumfield));
		// Feedback Loop's length reads 0:05 in minutes and seconds.
		assertEquals("0:05", text(player, R.id.totaltime));

		// play_button toggles between pause and playing.
		player.findViewById(R.id.play_button).performClick();
		Harness.idle(200);
		assertEquals("Paused", MusicService.getPStatus());
		assertTrue(!MusicService.isPlaying());
		player.findViewById(R.id.play_button).performClick();
		Harness.idle(200);
		assertTrue(MusicService.isPlaying());

		// A touch at the middle of the progress bar seeks. Half of 0:05 is about 2500 ms, so the
		// position must reach at least 1000.
		Harness.touch(player.findViewById(R.id.progress_bar), 0.5f, 0.5f);
		assertTrue(MusicService.getMediaPlayer().getCurrentPosition() >= 1000);

		player.findViewById(R.id.trackforward_button).performClick();
		assertTrue(showsTitle(player, "Harbour Lights"));
		player.findViewById(R.id.trackback_button).performClick();
		assertTrue(showsTitle(player, "Feedback Loop"));
	}

	@Test
	public void atTheEndOfASongTheNextPlaysAsRepeatSays() {
		queue(songs().getListView(), 0, 3); // all songs: Replace queue
		Activity player = Harness.follow(2000);
		player.findViewById(R.id.trackforward_button).performClick();
		player.findViewById(R.id.trackforward_button).performClick();
		assertTrue(showsTitle(player, "Neap"));

		// repeat off: the end of the last song stops playback
		assertEquals(0, PlaylistManagement.getRepeatMode());
		// With repeat off, the test waits for the last song to end, then idles so that the status
		// settles on Stopped.
		Harness.waitFor(8000, () -> !MusicService.isPlaying());
		Harness.idle(500);
		assertEquals("Stopped", MusicService.getPStatus());

		// repeat all: the end of the last song goes on with the first
		player.findViewById(R.id.play_button).performClick(); // plays the queue's first song
		assertTrue(showsTitle(player, "Feedback Loop"));
		// repeat_button toggles the repeat mode between 0 and 1.
		player.findViewById(R.id.repeat_button).performClick();
		assertEquals(1, PlaylistManagement.getRepeatMode());
		player.findViewById(R.id.trackback_button).performClick(); // wraps to the last song
		assertTrue(showsTitle(player, "Neap"));
		// With repeat on, Neap plays to its end and playback goes on with Feedback Loop, the first
		// song in the queue.
		assertTrue(showsTitle(player, "Feedback Loop"));
		player.findViewById(R.id.repeat_button).performClick();
		assertEquals(0, PlaylistManagement.getRepeatMode());
	}

	/** The queue screen, from the player's queue button, with the three songs queued in title order. */
	private Activity queueScreen() {
		queue(songs().getListView(), 0, 3); // all songs: Replace queue
		Activity player = Harness.follow(2000);
		assertTrue(showsTitle(player, "Feedback Loop"));
		player.findViewById(R.id.nowPlayingQueue_button).performClick();
		Activity q = Harness.follow(2000);
		assertTrue(q instanceof NowPlayingQueueActivity);
		Harness.idle(300);
		return q;
	}

	private static View row(ListView list, int i) {
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
	}

	@Test
	public void queueScreenMarksPlaysDeletesAndReorders() {
		Activity q = queueScreen();
		ListView list = ((NowPlayingQueueActivity) q).getListView();
		assertEquals(3, list.getCount());
		// np_queue_activetrack marks the row of the playing song.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.np_queue_activetrack).getVisibility());
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.np_queue_activetrack).getVisibility());

		// Tapping a queue row plays that song.
		Harness.clickRow(list, 2);
		assertTrue(Harness.waitFor(4000, () -> "Neap".equals(playing())));

		// np_queue_edit_save is clicked before and after each edit, turning on the mode in which
		// delete buttons and drag handles are used, and off again.
		q.findViewById(R.id.np_queue_edit_save).performClick();
		Harness.idle(100);
		row(list, 1).findViewById(R.id.np_queue_row_delete).performClick();
		yes();
		assertEquals(List.of("Feedback Loop", "Neap"), queueTitles());
		assertEquals(2, list.getCount());
		q.findViewById(R.id.np_queue_edit_save).performClick();
		Harness.idle(100);
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.np_queue_activetrack).getVisibility());
		// With Harbour Lights gone, the mark follows Neap to row 1.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.np_queue_activetrack).getVisibility());

		// drag the second row's handle onto the first row
		q.findViewById(R.id.np_queue_edit_save).performClick();
		Harness.idle(100);
		View handle = row(list, 1).findViewById(R.id.np_queue_draghandle);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(handle, r);
		// Builds the drag by hand. The finger goes down at the handle's centre, in list
		// coordinates, then moves to 5 px below the top of row 0 and lifts there. All three events
		// share the same down time t.
		long t = SystemClock.uptimeMillis();
		int y0 = row(list, 0).getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.centerX(), y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.centerX(), y0, 0));
		Harness.idle(100);
		// The drag moves Neap ahead of Feedback Loop in the stored queue.
		assertEquals(List.of("Neap", "Feedback Loop"), queueTitles());
		q.findViewById(R.id.np_queue_edit_save).performClick();
		Harness.idle(100);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.np_queue_activetrack).getVisibility());
		// the end of the playing song goes on with the one after it
		assertTrue(Harness.waitFor(8000, () -> MusicService.isPlaying() && "Feedback Loop".equals(playing())));
	}

	@Test
	public void queueScreenSavesAPlaylistAndClearsTheQueue() {
		Activity q = queueScreen();
		q.findViewById(R.id.np_queue_saveplaylist).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Road Trip");
		// Confirming with the name typed in saves the three queued songs as "Road Trip".
		yes();
		Cursor c = q.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
				PlaylistManagement.getPlaylistId(q, "Road Trip")), new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
		assertEquals(3, c.getCount());
		c.close();

		// Clearing the queue asks for confirmation. It then leads to Home, empties the queue,
		// stops playback and removes notification 1.
		q.findViewById(R.id.np_queue_clear).performClick();
		yes();
		Activity next = Harness.follow(2000);
		assertTrue(next instanceof Home);
		assertEquals(List.of(), queueTitles());
		assertEquals("Stopped", MusicService.getPStatus());
		assertFalse(MusicService.isPlaying());
		assertNull(shadowOf((NotificationManager) q.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		// the now-playing bar of the next screen no longer shows the song
		Harness.idle(1500);
		home = next;
		// Opens Artists on the new Home; its now-playing bar must show empty texts.
		Harness.clickRow(((Music_main) Harness.tab(next, 0)).getListView(), 0);
		assertEquals("", text(shown(), R.id.nowplaying_artist));
		assertEquals("", text(shown(), R.id.nowplaying_track));
	}

	@Test
	public void shuffleAfterARemovedRowStaysInsideTheQueue() {
		Activity q = queueScreen();
		// shuffle until the shuffled order begins with the queue's last row, which is then removed
		do {
			q.findViewById(R.id.random_button).performClick();
		} while (PlaylistManagement.getRandomMode() == 0 || PlaylistManagement.therandomlist[0] != 2);
		q.findViewById(R.id.np_queue_edit_save).performClick();
		Harness.idle(100);
		ListView list = ((NowPlayingQueueActivity) q).getListView();
		row(list, 2).findViewById(R.id.np_queue_row_delete).performClick();
		yes();
		try {
			// With the current track's row deleted, track-back must still play one of the two
			// remaining songs, never anything outside the queue.
			q.findViewById(R.id.trackback_button).performClick(); // at the first track: plays it again
			Harness.idle(300);
			assertTrue(List.of("Feedback Loop", "Harbour Lights").contains(playing()));
		} finally {
			// The loop ended with shuffle on, so one more click turns it off, even when an
			// assertion above fails.
			q.findViewById(R.id.random_button).performClick();
		}
		assertEquals(0, PlaylistManagement.getRandomMode());
	}

	@Test
	public void listScreensBarShowsThePlayingSongAndGoesToThePlayer() throws Exception {
		File art = new File(Harness.app().getFilesDir(), "lowwater.png");
		FileOutputStream out = new FileOutputStream(art);
		Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Neap's album gets a 12-pixel-wide cover, which the now-playing bar on Artists must show.
		MediaStoreStub.setAlbumArt(Harness.app(), MediaStoreStub.albumIdOf(Harness.app(), neap), art);
		queue(songs().getListView(), 3, 0); // Neap: Play now
		Activity player = Harness.follow(2000);
		assertTrue(showsTitle(player, "Neap"));
		Harness.idle(1000);

		// Goes back from Songs to the music list, whose bar must already name the playing song.
		shown().onBackPressed(); // from the songs back to the music list
		Harness.idle(100);
		Music_main main = (Music_main) shown();
		assertEquals("The Tide", text(main, R.id.nowplaying_artist));
		assertEquals("Neap", text(main, R.id.nowplaying_track));
		Harness.clickRow(main.getListView(), 0);
		Activity artists = shown();
		assertTrue(artists instanceof ArtistList);
		assertEquals("The Tide", text(artists, R.id.nowplaying_artist));
		assertEquals("Neap", text(artists, R.id.nowplaying_track));
		assertEquals(12, MusicBrowseTest.pictureWidth(artists.findViewById(R.id.nowplayingbar_cover)));

		// The bar's button opens the player screen.
		artists.findViewById(R.id.gotoplayer_button).performClick();
		assertTrue(Harness.follow(2000) instanceof PlayScreenActivity);
	}

	@Test
	public void notificationShowsTheSongOpensThePlayerAndGoesOnStopAndExit() {
		queue(songs().getListView(), 2, 3); // Harbour Lights: Replace queue
		Activity player = Harness.follow(2000);
		assertTrue(showsTitle(player, "Harbour Lights"));
		NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		assertEquals("The Tide", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Harbour Lights", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent opens PlayScreenActivity with the extra "notify" set
		// to true.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PlayScreenActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("notify", false));

		// Builds the player's options menu on a RoboMenu and finds the exit item by its title.
		RoboMenu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		MenuItem exit = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(player.getString(R.string.exit))) exit = menu.getItem(i);
		// Exit must remove notification 1 and finish the player. The exiting flag is set back in
		// finally, so it is reset even when an assertion fails.
		try {
			player.onOptionsItemSelected(exit);
			assertNull(shadowOf(nm).getNotification(1));
			assertTrue(player.isFinishing());
		} finally {
			// the exit ends the process on a device; the next test is a new process
			PlaylistManagement.setexiting(false);
		}
	}
}
