/*
 * Tests playing radio stations on Robolectric. A ShadowAudioTrack listener, added in setUp and
 * removed in tearDown, watches every write of decoded PCM and records the byte total, the format
 * and the loudest sample. Tests check playback through these figures, RadioService.isPlaying, the
 * player's texts and drawables, and the requests DirectoryServer recorded. Each test that starts a
 * station stops it in finally through stop, which presses the player's own button and waits for
 * decoding to end; RadioBrowseTest uses stop as well.
 */
package com.zendanor.denonclub.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.harness.DirectoryServer;
import com.zendanor.denonclub.harness.Harness;

/** Playing a station, its metadata and cover, stop and resume, the bar and the notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioPlayTest {

	/**
	 * Bytes written to any AudioTrack since this test instance was made; a test may reset it to
	 * measure one station alone.
	 */
	private final AtomicLong pcmBytes = new AtomicLong();
	private final AtomicReference<AudioFormat> pcmFormat = new AtomicReference<AudioFormat>();
	private final AtomicLong loudest = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> {
		pcmFormat.set(format);
		pcmBytes.addAndGet(data.length);
		// Reads the data as little-endian 16-bit samples. The low byte is masked and the high byte
		// keeps its sign through the shift, so the bytes 0x18, 0xFC give 0xFC18, which is -1000,
		// an absolute value of 1000. A trailing odd byte is skipped.
		for (int i = 0; i + 1 < data.length; i += 2) {
			loudest.accumulateAndGet(Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)), Math::max);
		}
	};

	@Before
	public void setUp() {
		Harness.setUp();
		ShadowAudioTrack.addAudioDataListener(pcm);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(pcm);
	}

	@Test
	public void aStationTappedInTheRadioTabPlaysItsDecodedStream() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		try {
			// 44100 * 4 = 176400 bytes is one second of 16-bit stereo audio at 44.1 kHz.
			assertTrue(Harness.waitFor(5000, () -> pcmBytes.get() > 44100 * 4));
			assertEquals(44100, pcmFormat.get().getSampleRate());
			assertEquals(2, pcmFormat.get().getChannelCount());
			// A peak above 1000 shows the decoded audio is not silence.
			assertTrue(loudest.get() > 1000);
			assertTrue(last("/Tune.ashx").contains("id=s10001"));
			assertTrue(last("/Describe.ashx").contains("id=s10001"));

			assertTrue(Harness.waitFor(5000, () -> text(player, R.id.progresstime).equals("0:03")));
			assertEquals("Harbor FM", text(player, R.id.titlefield).trim());
			// Tag 0 goes with the pause icon while the station plays; stop reads this tag to
			// decide whether to click.
			assertEquals(Integer.valueOf(0), player.findViewById(R.id.play_button).getTag());
			assertEquals(R.drawable.playcontrols_pause, resource(player, R.id.play_button));
		} finally {
			stop(player);
		}
		// stopped, the screen tells what the station is (Describe's description)
		assertTrue(Harness.waitFor(5000, () -> "Pop hits and local news from the harbour district.".equals(text(player, R.id.artistfield))));
	}

	@Test
	public void aStreamStartedWithoutAStationIdPlaysAndReportsItsTime() {
		Harness.tab(Harness.home(), 1); // the radio tab loads the decoder
		List<Integer> times = new ArrayList<Integer>();
		// Collects the "time" extra of every play-status broadcast, or 0 when the extra is absent.
		Harness.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				times.add(intent.getIntExtra("time", 0));
			}
		}, new IntentFilter("com.zendanor.denonclub.radio.spam.PLAY_STATUS"));
		// Starts the service directly with only a stream URL, without a player screen.
		Harness.app().startService(new Intent(RadioService.ACTION_STREAMFFMPEG).putExtra("stationurl", "http://127.0.0.1/stream/s10001"));
		try {
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
			assertTrue(Harness.waitFor(5000, () -> times.contains(2)));
		} finally {
			// There is no player screen here, so the service is stopped directly; the test then
			// waits for decoding to end.
			RadioService.handleStop();
			Harness.waitFor(10000, () -> !RadioService.isPlaying());
			Harness.idle(500);
		}
	}

	@Test
	public void stationsBehindAPlsOrM3uPlaylistPlayTheirListedStream() {
		Activity home = Harness.home();
		RadioPlayScreenActivity pls = play(home, 0, 2);
		try {
			// The second Local Radio station is reached through a .pls playlist, and its stream is
			// then fetched from the playlist's entry.
			assertTrue(last("/playlist/").endsWith("/playlist/s10002.pls"));
			assertTrue(Harness.waitFor(5000, () -> last("/stream/") != null && last("/stream/").endsWith("/stream/s10002")));
			assertTrue(Harness.waitFor(5000, () -> pcmBytes.get() > 0));
		} finally {
			stop(pls);
		}
		pls.onBackPressed();
		RadioTabActivity local = (RadioTabActivity) Harness.tab(home, 1);
		// Goes back to the root so the next row path starts there.
		local.onBackPressed();
		// Resets the byte count so the second check measures only the M3U station's audio.
		pcmBytes.set(0);
		RadioPlayScreenActivity m3u = play(home, 1, 1, 1);
		try {
			assertTrue(last("/playlist/").endsWith("/playlist/s10003.m3u"));
			assertTrue(Harness.waitFor(5000, () -> last("/stream/").endsWith("/stream/s10003")));
			assertTrue(Harness.waitFor(5000, () -> pcmBytes.get() > 0));
		} finally {
			stop(m3u);
		}
	}

	@Test
	public void aStationWhoseStreamCannotBeOpenedEndsInTheErrorToast() {
		Activity home = Harness.home();
		// open is used instead of play because this station never starts playing.
		RadioPlayScreenActivity player = open(home, 1, 2, 2);
		// Waits up to 20000 ms, as the failure shows up only after the stream cannot be opened.
		assertTrue(Harness.waitFor(20000, () -> ShadowToast.getLatestToast() != null));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(player.getString(R.string.radio_play_error), ((TextView) toast.findViewById(R.id.text)).getText().toString());
		assertFalse(RadioService.isPlaying());
		assertEquals(R.drawable.playcontrols_play, resource(player, R.id.play_button));
		// Nothing was decoded, so no audio reached the AudioTrack.
		assertEquals(0, pcmBytes.get());
	}

	@Test
	public void theStreamTitleShowsAsArtistAndTrackAndTheCoverComesFromTheSongLookup() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		try {
			// The stream title splits into artist (The Tide) and track (Harbour Lights), shown in
			// the artist and album fields.
			assertTrue(Harness.waitFor(10000, () -> text(player, R.id.artistfield).equals("The Tide")));
			assertEquals("Harbour Lights", text(player, R.id.albumfield));
			assertTrue(Harness.waitFor(5000, () -> last("/songlookup.ashx") != null));
			// The song lookup sends artist and title URL-encoded, with "+" for spaces.
			assertTrue(last("/songlookup.ashx").contains("artist=The+Tide&title=Harbour+Lights"));
			assertTrue(Harness.waitFor(5000, () -> last("/art/") != null));
			assertTrue(last("/art/").endsWith("/art/a2001l.png"));
			// 0xffd04040 is the opaque colour at the centre of the fetched cover art.
			assertTrue(Harness.waitFor(5000, () -> cover(player) == 0xffd04040));
		} finally {
			stop(player);
		}
	}

	@Test
	public void theInfoSettingChoosesSongInfoWithTheStationImageOrNothing() {
		// Setting 2 keeps the song info but shows the station image: the centre colour is the
		// station's, and no /art/ request is made.
		PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit().putString("radioInfoList", "2").commit();
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		try {
			assertTrue(Harness.waitFor(10000, () -> text(player, R.id.artistfield).equals("The Tide")));
			Harness.idle(2000);
			assertEquals(0xff1e6fd9, cover(player));
			assertEquals(null, last("/art/"));
		} finally {
			stop(player);
		}

		PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit().putString("radioInfoList", "3").commit();
		// After a stop, the play button starts the station again with setting 3 in force.
		player.findViewById(R.id.play_button).performClick();
		assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
		int streams = count("/stream/");
		try {
			Harness.idle(5000);
			// The /stream/ count stays the same over five seconds, and the song's artist never
			// shows.
			assertEquals(streams, count("/stream/"));
			assertFalse(text(player, R.id.artistfield).equals("The Tide"));
		} finally {
			stop(player);
		}
	}

	@Test
	public void thePlayButtonStopsTheStationAndPlaysItAgain() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		stop(player);
		assertEquals(R.drawable.playcontrols_play, resource(player, R.id.play_button));
		// Once stopped, the byte count stays unchanged for a second, which shows decoding has
		// ended.
		long written = pcmBytes.get();
		Harness.idle(1000);
		assertEquals(written, pcmBytes.get());

		// Playing again sends exactly one more /Tune.ashx request.
		int tunes = count("/Tune.ashx");
		player.findViewById(R.id.play_button).performClick();
		try {
			assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
			assertEquals(tunes + 1, count("/Tune.ashx"));
			assertTrue(Harness.waitFor(5000, () -> pcmBytes.get() > written));
			assertEquals(R.drawable.playcontrols_pause, resource(player, R.id.play_button));
		} finally {
			stop(player);
		}
	}

	@Test
	public void aSongStartedInTheMusicTabStopsTheRadioAndAStationStopsTheSong() {
		// Adds a song so the music tab has something to start.
		Harness.addSong("Harbour Lights", "The Tide", "Harbour", "Pop", 1);
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		try {
			player.onBackPressed();
			android.app.ListActivity music = (android.app.ListActivity) Harness.tab(home, 0);
			Harness.clickRow(music.getListView(), 2);
			android.app.ListActivity songs = (android.app.ListActivity) Harness.tab(home, 0);
			assertTrue(Harness.waitFor(5000, () -> songs.getListView().getCount() > 0));
			// The last row of the song list is the one played.
			int row = songs.getListView().getCount() - 1;
			Harness.clickRow(songs.getListView(), row);
			// Item 0 of the song's dialog is Play Now.
			shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(Harness.waitFor(10000, () -> com.zendanor.denonclub.music.MusicService.isPlaying()));
			assertTrue(Harness.waitFor(10000, () -> !RadioService.isPlaying()));
			// the music player screen the song opened is not this test's business
			Harness.idle(0);
			// Takes the record of the started activity and checks it was the music player screen.
			assertEquals(com.zendanor.denonclub.music.PlayScreenActivity.class.getName(),
					shadowOf(Harness.app()).getNextStartedActivity().getComponent().getClassName());

			// back on the radio tab, which opens at the directory's root again
			player = play(home, 0, 1);
			assertFalse(com.zendanor.denonclub.music.MusicService.isPlaying());
		} finally {
			stop(player);
		}
	}

	@Test
	public void theBarAndTheNotificationShowTheStationAndOpenThePlayer() {
		Activity home = Harness.home();
		RadioPlayScreenActivity player = play(home, 0, 1);
		try {
			assertTrue(Harness.waitFor(10000, () -> text(player, R.id.artistfield).equals("The Tide")));
			NotificationManager nm = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
			StatusBarNotification[] active = shadowOf(nm).getActiveNotifications();
			// While the station plays there is exactly one notification, titled Radio and showing
			// the station's name.
			assertEquals(1, active.length);
			Notification n = active[0].getNotification();
			assertEquals("Radio", shadowOf(n).getContentTitle().toString());
			assertEquals("Harbor FM", shadowOf(n).getContentText().toString());

			player.onBackPressed();
			RadioTabActivity local = (RadioTabActivity) Harness.tab(home, 1);
			Harness.idle(1500);
			// The now-playing bar on the radio tab shows the artist and track from the stream
			// title.
			assertEquals("The Tide", text(local, R.id.nowplaying_artist));
			assertEquals("Harbour Lights", text(local, R.id.nowplaying_track));
			local.findViewById(R.id.gotoplayer_button).performClick();
			assertTrue(Harness.follow(3000) instanceof RadioPlayScreenActivity);

			// Sending the notification's intent opens the player again; a cancelled intent becomes
			// an AssertionError.
			n.contentIntent.send();
			assertTrue(Harness.follow(3000) instanceof RadioPlayScreenActivity);
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		} finally {
			stop(player);
		}
		NotificationManager nm = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Stopping the station removes its notification.
		assertEquals(0, shadowOf(nm).getActiveNotifications().length);
	}

	// ---- helpers ----

	/** Taps the rows given through the radio tab's pages; the last one opens the radio player. */
	public static RadioPlayScreenActivity open(Activity home, int... rows) {
		// Each row is clicked on whatever page the radio tab shows at that moment, after waiting
		// until the list has more rows than the index.
		for (int i = 0; i < rows.length; i++) {
			RadioTabActivity page = (RadioTabActivity) Harness.tab(home, 1);
			int row = rows[i];
			assertTrue(Harness.waitFor(10000, () -> page.getListView().getCount() > row));
			Harness.idle(300);
			Harness.clickRow(page.getListView(), row);
		}
		// The last click is expected to open the player, which follow waits up to 3000 ms for.
		return (RadioPlayScreenActivity) Harness.follow(3000);
	}

	public static RadioPlayScreenActivity play(Activity home, int... rows) {
		RadioPlayScreenActivity player = open(home, rows);
		// Waits up to 15000 ms, since the stream has to be fetched and decoding started first.
		assertTrue(Harness.waitFor(15000, () -> RadioService.isPlaying()));
		return player;
	}

	/** Stops the station with the player's own button, and waits until its decoding has ended. */
	public static void stop(RadioPlayScreenActivity player) {
		View play = player.findViewById(R.id.play_button);
		// Clicks only while the service plays and the tag says playing, because a click on a
		// stopped player starts the station again.
		if (RadioService.isPlaying() && ((Integer) play.getTag()) == 0) play.performClick();
		// The wait's result is not checked, so a slow stop does not fail the test here.
		Harness.waitFor(10000, () -> !RadioService.isPlaying());
		Harness.idle(500);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int resource(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The colour in the middle of the player's cover. */
	private static int cover(Activity a) {
		ImageView iv = (ImageView) a.findViewById(R.id.coverart);
		if (!(iv.getDrawable() instanceof BitmapDrawable)) return 0;
		Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Unlike RadioBrowseTest's last, this one lowercases the path and the prefix, so matching
	 * ignores case the same way.
	 */
	static String last(String path) {
		List<String> requests = DirectoryServer.requests();
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (path(requests.get(i)).startsWith(path.toLowerCase())) return requests.get(i);
		}
		return null;
	}

	/**
	 * Counts every recorded request whose lowercased path starts with the given prefix.
	 */
	static int count(String path) {
		int n = 0;
		for (String r : DirectoryServer.requests()) if (path(r).startsWith(path.toLowerCase())) n++;
		return n;
	}

	private static String path(String request) {
		String p = request.substring(request.indexOf("://") + 3);
		return p.substring(p.indexOf('/')).toLowerCase();
	}
}
