/*
 * Drives the equalizer panel of the player screen. Each test adds one song, opens the Songs list
 * from the music tab, and through eq() plays that song and shows the EQ controls. Touches on the
 * band bars and effect bars are compared with what AudioEqualizer reports. Presets are picked,
 * saved under a name, refused or confirmed for deletion, and brought back by a new player screen.
 * Saved and manual preset names show with a leading space while built-in names do not, and the
 * assertions match them that way.
 */
package com.zendanor.denonclub.eq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.harness.Harness;
import com.zendanor.denonclub.music.Music_main;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.music.SongsList;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	/**
	 * Kept from setUp so every eq() call can tap row 1, the single added song, in the same list.
	 */
	private ListView songs;

	@Before
	public void setUp() {
		Harness.setUp();
		Harness.addSong("Harbour Lights", "The Tide", "Low Water", "Pop", 1);
		Activity home = Harness.home();
		Music_main main = (Music_main) Harness.tab(home, 0);
		// Row 2 of the music list opens Songs. The list sits two levels deep: Home's current tab
		// content is an ActivityGroup whose current child is the SongsList.
		Harness.clickRow(main.getListView(), 2);
		songs = ((SongsList) ((ActivityGroup) ((TabActivity) home).getCurrentActivity()).getCurrentActivity()).getListView();
	}

	/** Plays the song from the songs list and flips the player screen to its EQ controls. */
	private Activity eq() {
		Harness.clickRow(songs, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Play now
		Activity player = Harness.follow(2000);
		assertTrue(player instanceof PlayScreenActivity);
		player.findViewById(R.id.eq_button).performClick();
		// The panel's visibility is read only after 1500 ms of idle time on the player.
		Harness.idle(1500);
		assertEquals(View.VISIBLE, player.findViewById(R.id.audioeq_controls).getVisibility());
		return player;
	}

	private static String preset(Activity player) {
		return ((Button) player.findViewById(R.id.eq_presets)).getText().toString();
	}

	private static void pickPreset(Activity player, String name) {
		player.findViewById(R.id.eq_presets).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		int i = Arrays.asList(items).indexOf(name);
		assertTrue(Arrays.toString(items), i >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		Harness.idle(0);
	}

	private static void save(Activity player, String name) {
		player.findViewById(R.id.eq_save).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
	}

	private static int[] levels() {
		return AudioEqualizer.getBandLevels();
	}

	@Test
	public void barsSetBandsAndEffectsAndReopeningKeepsThem() {
		Activity player = eq();
		VerticalSeekBar band2 = player.findViewById(R.id.eq_band2);
		Harness.touch(band2, 0.5f, 0.25f); // the upper part of the bar: a boost
		int level = band2.getProgress() - 1500;
		assertTrue(level > 0);
		assertEquals(level, levels()[1]);
		// Moving a bar by hand switches the preset button to the manual label, with its leading
		// space.
		assertEquals(" " + player.getString(R.string.manual), preset(player));

		player.findViewById(R.id.eq_page).performClick();
		Harness.idle(100);
		assertEquals(View.VISIBLE, player.findViewById(R.id.eq_page2).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.eq_page1).getVisibility());
		Harness.touch(player.findViewById(R.id.bass_boost), 0.5f, 0.5f);
		Harness.touch(player.findViewById(R.id.virtualizer), 0.25f, 0.5f);
		Harness.touch(player.findViewById(R.id.reverb), 0.99f, 0.5f);
		int bass = ((SeekBar) player.findViewById(R.id.bass_boost)).getProgress();
		int virt = ((SeekBar) player.findViewById(R.id.virtualizer)).getProgress();
		// Bass is touched at the middle and virtualizer at a quarter, so both are positive and
		// virtualizer is the smaller.
		assertTrue(bass > 0 && virt > 0 && virt < bass);
		assertEquals(bass, AudioEqualizer.getBassStrength());
		assertEquals(virt, AudioEqualizer.getVirtualizerStrength());
		// A touch near the right end of the reverb bar must leave the stored reverb value at 6.
		assertEquals(6, AudioEqualizer.getReverb_value());

		// eq_enable toggles the effect: the first click disables it and shows the eq_disabled
		// toast, and the second click enables it again.
		player.findViewById(R.id.eq_enable).performClick();
		assertFalse(AudioEqualizer.m_equalizer.getEnabled());
		assertEquals(player.getString(R.string.eq_disabled), ShadowToast.getTextOfLatestToast());
		player.findViewById(R.id.eq_enable).performClick();
		assertTrue(AudioEqualizer.m_equalizer.getEnabled());

		// the controls opened again show, and keep, the levels in force
		player.finish();
		// A new player screen must load its bars from the levels in force, not reset them, and
		// must keep showing the manual label.
		Activity again = eq();
		assertEquals(level, levels()[1]);
		assertEquals(level + 1500, ((VerticalSeekBar) again.findViewById(R.id.eq_band2)).getProgress());
		assertEquals(bass, ((SeekBar) again.findViewById(R.id.bass_boost)).getProgress());
		assertEquals(" " + player.getString(R.string.manual), preset(again));
	}

	@Test
	public void presetsAreListedAppliedSavedDeletedAndRestored() {
		Activity player = eq();
		pickPreset(player, "Rock");
		// Picking Rock sets these five band levels, which are in the same units as a bar's
		// progress minus 1500.
		assertArrayEquals(new int[] { 500, 300, -100, 300, 500 }, levels());
		assertEquals("Rock", preset(player));

		// A touch low on the first band moves its level away from Rock, so the saved preset
		// differs from every built-in one.
		Harness.touch(player.findViewById(R.id.eq_band1), 0.5f, 0.75f);
		int[] mine = levels();
		save(player, "Mine");
		assertEquals(" Mine", preset(player));
		player.findViewById(R.id.eq_presets).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// The preset list must come back already sorted as strings. A leading space sorts before
		// letters, so saved names and Manual come ahead of the built-in names.
		CharSequence[] sorted = items.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, items);
		assertTrue(Arrays.asList(items).containsAll(Arrays.asList(" Mine", " Manual", "Normal", "Jazz", "Rock")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pickPreset(player, "Jazz");
		// Deleting a built-in preset is refused with the factory error toast, and the levels stay
		// put.
		player.findViewById(R.id.eq_delete).performClick(); // built-in: refused
		assertEquals(player.getString(R.string.eq_delete_factory_error), ShadowToast.getTextOfLatestToast());
		pickPreset(player, " Mine");
		assertArrayEquals(mine, levels());

		// the last choice comes back with the next player screen
		player.finish();
		player = eq();
		// The new player screen reopens on the last preset chosen, with its stored levels.
		assertEquals(" Mine", preset(player));
		assertArrayEquals(mine, levels());

		// Deleting a saved preset asks for confirmation first, and the positive button removes the
		// preset from the list.
		player.findViewById(R.id.eq_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		player.findViewById(R.id.eq_presets).performClick();
		items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertFalse(Arrays.asList(items).contains(" Mine"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// the deleted preset does not come back as the default
		player.finish();
		// Once the remembered preset is deleted, a new screen falls back to Normal.
		assertEquals("Normal", preset(eq()));
	}

	@Test
	public void anEmptyPresetNameIsRefusedAndAOneLetterNameWorks() {
		Activity player = eq();
		save(player, "");
		assertEquals(player.getString(R.string.audio_eq_preset_error), ShadowToast.getTextOfLatestToast());
		// Reading with a default of "null" shows that the empty name wrote nothing under
		// eq_preset_list.
		assertEquals("null", player.getSharedPreferences("Denon_Audio_Settings", 0).getString("eq_preset_list", "null"));

		pickPreset(player, "Pop");
		int[] pop = levels();
		pickPreset(player, "Classical");
		// "a" stores Classical's levels, which were in force when it was saved.
		save(player, "a");
		// Picking Pop in between proves that " a" restores its stored levels rather than whatever
		// is current.
		pickPreset(player, "Pop");
		assertArrayEquals(pop, levels());
		pickPreset(player, " a");
		assertArrayEquals(new int[] { 500, 300, -200, 400, 400 }, levels());
		// The delete button is shown for a saved preset.
		assertEquals(View.VISIBLE, player.findViewById(R.id.eq_delete).getVisibility());
	}
}
