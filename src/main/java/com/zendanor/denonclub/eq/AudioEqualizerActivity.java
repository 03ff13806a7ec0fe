/*
 * Drives an on-screen audio equalizer: initialize binds five vertical band sliders, virtualizer,
 * bass boost and reverb sliders, a playback position bar and several buttons from the given
 * activity, then loads the current values from AudioEqualizer. Each slider the user moves pushes
 * its value into AudioEqualizer, and set_manual then stores the whole state as the user preset
 * named by R.string.manual and makes it the saved default. Presets come in two kinds, told apart
 * by a leading space: built-in names are applied by index and user names by name, and only user
 * presets show the trash button. The chosen name is kept in currentPreset and in SharedPreferences
 * so that get_default_preset can restore it.
 */
package com.zendanor.denonclub.eq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendanor.denonclub.GoogleAnalytics;
import com.zendanor.denonclub.R;

import java.util.Arrays;

/**
 * The activity's own onCreate only inflates the layout. All view fields stay null until initialize
 * runs on whichever activity is passed in.
 */
public class AudioEqualizerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	protected static final String TAG = "::AudioEqualizerActivity::";

	/* EQ UI */
	VerticalSeekBar eq_band1;
	VerticalSeekBar eq_band2;
	VerticalSeekBar eq_band3;
	VerticalSeekBar eq_band4;
	VerticalSeekBar eq_band5;
	TextView eq_band1Freq;
	TextView eq_band2Freq;
	TextView eq_band3Freq;
	TextView eq_band4Freq;
	TextView eq_band5Freq;
	TextView virtualizer_text;
	TextView bass_boost_text;
	TextView reverb_text;
	ImageButton enable_disable;
	ImageButton eq_save;
	ImageButton eq_trash;
	ImageButton eq_page_toggle;
	Button eq_preset;
	RelativeLayout eq_page1;
	RelativeLayout eq_page2;
	ImageView eq_divider;

	boolean presetrefresh = true;
	SeekBar virtualizer;
	SeekBar bass_boost; 
	SeekBar reverb;
	/**
	 * Built-in names in AudioEqualizer order, so a position in this array is the index passed to
	 * SetEqualizerPreset.
	 */
	String[] presetlist;
	/**
	 * Built-in and user names merged and sorted for the picker. It is a field because the item
	 * callback indexes into it after the click handler returns.
	 */
	String[] combined;
	String[] user_presetlist;
	/**
	 * Name of the active preset, with a leading space for user presets, and empty until
	 * get_default_preset runs.
	 */
	String currentPreset = "";
	/**
	 * Either 1 or 2 once initialize succeeds. It stays 0 if the equalizer fails to start.
	 */
	int eq_pagenumber;

	/**
	 * The last clicked view, kept so that dialog callbacks running later still have a context.
	 */
	View vv;

	Activity currentActivity;

	/**
	 * The playback position bar. It shares onProgressChanged with the three effect sliders.
	 */
	SeekBar m_progress_bar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioequalizer);
	}

	

	/**
	 * Must be called with an activity whose layout holds all these ids, because a missing id
	 * leaves a field null and the listener setup that follows throws. Returns what
	 * AudioEqualizer.initEqualizer returns. Ranges, positions, labels and the saved preset are
	 * loaded only when that is true; otherwise the views are wired but keep their layout defaults.
	 */
	public boolean initialize(Activity act) {
		currentActivity = act;

		eq_band1 = (VerticalSeekBar)act.findViewById(R.id.eq_band1);
		eq_band2 = (VerticalSeekBar)act.findViewById(R.id.eq_band2);
		eq_band3 = (VerticalSeekBar)act.findViewById(R.id.eq_band3);
		eq_band4 = (VerticalSeekBar)act.findViewById(R.id.eq_band4);
		eq_band5 = (VerticalSeekBar)act.findViewById(R.id.eq_band5);

		// The five band listeners are identical. Each works out its band from which slider fired,
		// with eq_band1 to eq_band5 mapping to bands 0 to 4.
		eq_band1.setOnSeekBarChangeListener(
				new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(
							VerticalSeekBar seekBar, int progress, boolean fromUser) {

						// Slider position is shifted by a fixed 1500: progress 0 gives level
						// -1500, 1500 gives 0, and 1800 gives 300.
						short level = (short)(progress - 1500);
						short band = 0;

						if (seekBar == eq_band1) {
							band = 0;
						}
						else if (seekBar == eq_band2) {
							band = 1;
						}
						else if (seekBar == eq_band3) {
							band = 2;
						}
						else if (seekBar == eq_band4) {
							band = 3;
						}
						else if (seekBar == eq_band5) {
							band = 4;
						}

						// The level is sent on every change, including the setProgress calls made
						// in initialize and refresh_audio.
						AudioEqualizer.setBandLevels(band, level);

						// Only user drags switch to the manual preset, so loading a preset through
						// setProgress does not overwrite itself as manual.
						if (fromUser == true) {
							set_manual();
						}
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		// Same mapping as the first listener; here the match falls to eq_band2, giving band 1.
		eq_band2.setOnSeekBarChangeListener(
				new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(
							VerticalSeekBar seekBar, int progress, boolean fromUser) {

						short level = (short)(progress - 1500);
						short band = 0;

						if (seekBar == eq_band1) {
							band = 0;
						}
						else if (seekBar == eq_band2) {
							band = 1;
						}
						else if (seekBar == eq_band3) {
							band = 2;
						}
						else if (seekBar == eq_band4) {
							band = 3;
						}
						else if (seekBar == eq_band5) {
							band = 4;
						}

						AudioEqualizer.setBandLevels(band, level);

						if (fromUser == true) {
							set_manual();
						}
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		// Same mapping; eq_band3 gives band 2.
		eq_band3.setOnSeekBarChangeListener(
				new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(
							VerticalSeekBar seekBar, int progress, boolean fromUser) {

						short level = (short)(progress - 1500);
						short band = 0;

						if (seekBar == eq_band1) {
							band = 0;
						}
						else if (seekBar == eq_band2) {
							band = 1;
						}
						else if (seekBar == eq_band3) {
							band = 2;
						}
						else if (seekBar == eq_band4) {
							band = 3;
						}
						else if (seekBar == eq_band5) {
							band = 4;
						}

						AudioEqualizer.setBandLevels(band, level);

						if (fromUser == true) {
							set_manual();
						}
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		// Same mapping; eq_band4 gives band 3.
		eq_band4.setOnSeekBarChangeListener(
				new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(
							VerticalSeekBar seekBar, int progress, boolean fromUser) {

						short level = (short)(progress - 1500);
						short band = 0;

						if (seekBar == eq_band1) {
							band = 0;
						}
						else if (seekBar == eq_band2) {
							band = 1;
						}
						else if (seekBar == eq_band3) {
							band = 2;
						}
						else if (seekBar == eq_band4) {
							band = 3;
						}
						else if (seekBar == eq_band5) {
							band = 4;
						}

						AudioEqualizer.setBandLevels(band, level);

						if (fromUser == true) {
							set_manual();
						}
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		// Same mapping; eq_band5 gives band 4.
		eq_band5.setOnSeekBarChangeListener(
				new VerticalSeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(
							VerticalSeekBar seekBar, int progress, boolean fromUser) {

						short level = (short)(progress - 1500);
						short band = 0;

						if (seekBar == eq_band1) {
							band = 0;
						}
						else if (seekBar == eq_band2) {
							band = 1;
						}
						else if (seekBar == eq_band3) {
							band = 2;
						}
						else if (seekBar == eq_band4) {
							band = 3;
						}
						else if (seekBar == eq_band5) {
							band = 4;
						}

						AudioEqualizer.setBandLevels(band, level);

						if (fromUser == true) {
							set_manual();
						}
					}

					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}
				});

		// Page 1 starts visible and page 2 hidden, matching the eq_pagenumber of 1 set after a
		// successful start.
		eq_page1 = (RelativeLayout)act.findViewById(R.id.eq_page1);
		eq_page1.setVisibility(View.VISIBLE);

		eq_page2 = (RelativeLayout)act.findViewById(R.id.eq_page2);
		eq_page2.setVisibility(View.GONE);

		m_progress_bar = (SeekBar)act.findViewById(R.id.progress_bar);
		// This activity listens to the position bar and the three effect sliders, and
		// onProgressChanged tells them apart by reference.
		m_progress_bar.setOnSeekBarChangeListener(this);

		virtualizer = (SeekBar)act.findViewById(R.id.virtualizer);
		bass_boost = (SeekBar)act.findViewById(R.id.bass_boost);
		reverb = (SeekBar)act.findViewById(R.id.reverb);

		eq_trash = (ImageButton)act.findViewById(R.id.eq_delete);
		eq_trash.setOnClickListener(new eq_trash_clicker());

		eq_divider = (ImageView)act.findViewById(R.id.divider4);

		virtualizer.setOnSeekBarChangeListener(this);
		bass_boost.setOnSeekBarChangeListener(this);
		reverb.setOnSeekBarChangeListener(this);

		eq_band1Freq = (TextView)act.findViewById(R.id.eq_band1Freq);
		eq_band2Freq = (TextView)act.findViewById(R.id.eq_band2Freq);
		eq_band3Freq = (TextView)act.findViewById(R.id.eq_band3Freq);
		eq_band4Freq = (TextView)act.findViewById(R.id.eq_band4Freq);
		eq_band5Freq = (TextView)act.findViewById(R.id.eq_band5Freq);

		virtualizer_text = (TextView)act.findViewById(R.id.virtualizer_text);
		bass_boost_text = (TextView)act.findViewById(R.id.bass_boost_text);
		reverb_text = (TextView)act.findViewById(R.id.reverb_text);

		enable_disable = (ImageButton)act.findViewById(R.id.eq_enable);
		enable_disable.setOnClickListener(new enable_disable_clicker());

		eq_save = (ImageButton)act.findViewById(R.id.eq_save);
		eq_save.setOnClickListener(new eq_save_clicker());

		eq_page_toggle = (ImageButton)act.findViewById(R.id.eq_page);
		eq_page_toggle.setOnClickListener(new page_toggle_clicker());

		// The toggle icon is chosen from the app_name string. For any name other than these three,
		// the layout's own icon stays.
		if (act.getString(R.string.app_name).equals("Audio")) {
			eq_page_toggle.setImageDrawable(act.getResources().getDrawable(R.drawable.eq_pagination_eq_mm));
		}
		else if (act.getString(R.string.app_name).equals("Travel")) {
			eq_page_toggle.setImageDrawable(act.getResources().getDrawable(R.drawable.eq_pagination_eq_gc));
		}
		else if (act.getString(R.string.app_name).equals("Club")) {
			eq_page_toggle.setImageDrawable(act.getResources().getDrawable(R.drawable.eq_pagination_eq_ur));
		}

		eq_preset = (Button)act.findViewById(R.id.eq_presets);
		eq_preset.setOnClickListener(new eq_preset_clicker());

		boolean result = AudioEqualizer.initEqualizer(act);

		Log.i(TAG, "EQ result: " + result);

		if (result == true) {

			short[] bandlevelrange = AudioEqualizer.getEqualizerBandLevelRange();
			int[] bandlevels = AudioEqualizer.getBandLevels();
			int bass_strength = AudioEqualizer.getBassStrength();
			int virtualizer_strength = AudioEqualizer.getVirtualizerStrength();
			String reverb_setting = AudioEqualizer.getReverb(act);

			// Each band slider runs from 0 to the width of the reported level range; for example,
			// a range of -1500 to 1500 gives a max of 3000.
			int range = bandlevelrange[1] - bandlevelrange[0];

			eq_band1.setMax(range);
			eq_band2.setMax(range);
			eq_band3.setMax(range);
			eq_band4.setMax(range);
			eq_band5.setMax(range);

			eq_band1.setThumbOffset(-1);
			eq_band2.setThumbOffset(-1);
			eq_band3.setThumbOffset(-1);
			eq_band4.setThumbOffset(-1);
			eq_band5.setThumbOffset(-1);

			// Virtualizer and bass boost take 0 to 1000 directly as strength. Reverb has seven
			// steps, 0 to 6.
			virtualizer.setMax(1000);
			bass_boost.setMax(1000);
			reverb.setMax(6);

			// Restoring a level adds the 1500 offset, the inverse of the listener's progress - 1500,
			// so the listener sets the same level back.
			eq_band1.setProgress(bandlevels[0] + 1500);
			eq_band2.setProgress(bandlevels[1] + 1500);
			eq_band3.setProgress(bandlevels[2] + 1500);
			eq_band4.setProgress(bandlevels[3] + 1500);
			eq_band5.setProgress(bandlevels[4] + 1500);

			// These setProgress calls fire onProgressChanged with fromUser false, so the values
			// are written back to AudioEqualizer without switching to manual.
			bass_boost.setProgress(bass_strength);
			virtualizer.setProgress(virtualizer_strength);
			reverb.setProgress(AudioEqualizer.getReverb_value());

			// The frequency labels are fixed text and are not read from the equalizer.
			eq_band1Freq.setText("64");
			eq_band2Freq.setText("256");
			eq_band3Freq.setText("1k");
			eq_band4Freq.setText("4k");
			eq_band5Freq.setText("16k");

			virtualizer_text.setText(act.getString(R.string.virtualizer));
			bass_boost_text.setText(act.getString(R.string.bass_boost));
			reverb_text.setText(act.getString(R.string.reverb) + reverb_setting);

			// Loading the saved default runs last, so a matching preset overrides the positions
			// just set from the current state.
			get_default_preset(act);
			eq_pagenumber = 1;
		}

		return result;
	}

	/**
	 * Shared handler for the three effect sliders and the playback bar, matched by object
	 * identity; a slider not listed here does nothing.
	 */
	public void onProgressChanged(
			SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == bass_boost) {

			AudioEqualizer.setBassStrength((short)progress);

			if (fromUser == true) {
				set_manual();
			}
		}
		else if (seekBar == virtualizer) {

			AudioEqualizer.setVirtualizerStrength((short)progress);

			if (fromUser == true) {
				set_manual();
			}
		}
		else if (seekBar == reverb) {

			// setReverb applies the step and returns its name, which is shown after a fixed
			// prefix. This label also updates on programmatic changes.
			reverb_text.setText("Reverb: " + AudioEqualizer.setReverb(currentActivity, (short)progress));

			if (fromUser == true) {
				set_manual();
			}
		}
		else if (seekBar == m_progress_bar) {
			// Only user drags seek, so calling setProgress on the bar never sends a seek. Progress
			// is multiplied by 1000, so position 90 sends 90000 as the seek extra.
			if (fromUser) {
				/* Send intent to the service to seek */
				Intent seek_intent = new Intent("com.zendanor.denonclub.music.action.SEEK");
				seek_intent.putExtra("seek", progress * 1000);
				currentActivity.startService(seek_intent);
			}
		}
	}

	/**
	 * Restores the preset saved under default_eq_preset in the app's private preferences. An empty
	 * or absent value keeps the equalizer's current built-in preset and only updates currentPreset
	 * and the label.
	 */
	public void get_default_preset(Context context) {
		SharedPreferences settings;

		String PREFS_NAME = "Denon_Audio_Settings";
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String saved_eq_preset = settings.getString("default_eq_preset", "");
		currentPreset = saved_eq_preset;

		if (saved_eq_preset.equals("")) {
			currentPreset = AudioEqualizer.getEqualizerPresetName(AudioEqualizer.getEqualizerPreset());
			eq_preset.setText(AudioEqualizer.getEqualizerPresetName(AudioEqualizer.getEqualizerPreset()));
			Log.d(TAG, "No audio preset saved as default");
		}
		else {
			boolean user_preset = false;
			String temp = "";
			// A name counts as a user preset only when it has at least two characters and starts
			// with a space, so a lone space is treated as built-in.
			if (saved_eq_preset.length() >= 2)  {
				temp = saved_eq_preset.substring(0,1);
			}
			if (saved_eq_preset.length() >= 2)  {
				if (temp.equals(" ")) {
					user_preset = true;
				}
			}

			if (!user_preset) {

				presetlist = AudioEqualizer.newGetEqualizerPresetList();

				// Linear search by name, where the matching position is the equalizer preset
				// index. Setting i to the length ends the loop after the first match. If no name
				// matches, nothing is applied and the label keeps its old text while currentPreset
				// holds the saved name.
				for (int i = 0; i < presetlist.length; i ++)
				{
					if (presetlist[i].equals(saved_eq_preset)) {
						AudioEqualizer.SetEqualizerPreset(i);
						preset_Trash(false);
						refresh_audio();
						i = presetlist.length;;
					}
				}
			}
			else {

				// A user preset is applied by its space-prefixed name before the controls are
				// moved to its values. The trash button is shown because only user presets can be
				// deleted.
				AudioEqualizer.setUserPreset(context, saved_eq_preset);
				refresh_audio();
				preset_Trash(true);
			}
		}
	}

	/**
	 * Stores the name exactly as given, leading space included, so that get_default_preset can
	 * tell user presets apart. commit writes synchronously before returning.
	 */
	public void set_default_preset(Context context, String preset_name) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		String PREFS_NAME = "Denon_Audio_Settings";
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("default_eq_preset", preset_name);
		editor.commit();
	}

	/**
	 * Replaces the manual user preset with the current state. The old entry is removed under its
	 * space-prefixed name and the new one saved under the bare name. The space-prefixed form then
	 * becomes currentPreset, the saved default and the label. Trash visibility is not changed
	 * here.
	 */
	public void set_manual() {
		currentPreset = " " + currentActivity.getString(R.string.manual);
		AudioEqualizer.removeUserPreset(currentActivity, " " + currentActivity.getString(R.string.manual));
		AudioEqualizer.saveUserPreset(currentActivity, currentActivity.getString(R.string.manual));
		set_default_preset(currentActivity, " " + currentActivity.getString(R.string.manual));
		eq_preset.setText(" " + currentActivity.getString(R.string.manual));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * AudioEqualizer.enable_disable is called on each click, and its boolean result picks the
	 * icon. When true, the bypass-off icon is shown and an analytics event is logged; when false,
	 * the app-specific bypass-on icon is chosen by app_name.
	 */
	class enable_disable_clicker implements View.OnClickListener {
		public void onClick(View v) {
			boolean state = AudioEqualizer.enable_disable(currentActivity);
			if (state) {
				enable_disable.setImageResource(R.drawable.eq_bypass_off);

				GoogleAnalytics.trackEventForAction(currentActivity, 
						GoogleAnalytics.buttonSelected(), 
						GoogleAnalytics.eqBypass());
			}
			else {
				if (currentActivity.getString(R.string.app_name).equals("Audio")) {
					enable_disable.setImageResource(R.drawable.eq_bypass_on_mm);
				}
				else if (currentActivity.getString(R.string.app_name).equals("Travel")) {
					enable_disable.setImageResource(R.drawable.eq_bypass_on_gc);
				}
				else if (currentActivity.getString(R.string.app_name).equals("Club")) {
					enable_disable.setImageResource(R.drawable.eq_bypass_on_ur);
				}
			}
		}
	}

	/**
	 * Shows the trash button and its divider for user presets. For built-in ones both are hidden
	 * with GONE, so they take no space.
	 */
	public void preset_Trash(boolean state) {
		if (state == true) {
			eq_trash.setVisibility(View.VISIBLE);
			eq_divider.setVisibility(View.VISIBLE);
		}
		else {
			eq_trash.setVisibility(View.GONE);
			eq_divider.setVisibility(View.GONE);

		}
	}

	/**
	 * Asks for a name and saves the current equalizer state as a user preset. The keyboard is
	 * forced open before the dialog appears and hidden from either button, since the dialog cannot
	 * be dismissed any other way.
	 */
	class eq_save_clicker implements View.OnClickListener {
		public void onClick(View v) {
			Log.d(TAG, "Saving Audio Settings");

			final InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			vv=v;

			AlertDialog.Builder builder2 = new AlertDialog.Builder(v.getContext());
			final EditText input = new EditText(v.getContext());

			builder2.setTitle(currentActivity.getString(R.string.save_audio_preset));
			builder2.setMessage(currentActivity.getString(R.string.audio_presets_save_text))
			.setView(input)
			.setCancelable(false)
			.setPositiveButton(currentActivity.getString(R.string.save), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					String value = input.getText().toString();
					Log.d("input", value);
					// An empty name shows an error toast and saves nothing, and the dialog still
					// closes.
					if (value.equals("")) {
						Toast toast;
						toast = Toast.makeText(vv.getContext(), currentActivity.getString(R.string.audio_eq_preset_error),
								Toast.LENGTH_SHORT);
						toast.show();
					}
					else {
						// The bare name is saved, while the label, currentPreset and the default
						// use the space-prefixed form that marks user presets; typing Rock stores
						// Rock and shows " Rock".
						AudioEqualizer.saveUserPreset(vv.getContext(), value);
						eq_preset.setText(" " + value);
						currentPreset = " " + value;
						preset_Trash(true);
						set_default_preset(vv.getContext(), " " + value);
						
						GoogleAnalytics.trackEventForAction(vv.getContext(), 
								GoogleAnalytics.buttonSelected(), 
								GoogleAnalytics.saveEQ());
					}
				}
			})
			.setNegativeButton(currentActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					dialog.cancel();
				}
			});
			AlertDialog alert2 = builder2.create();
			alert2.show();
		}
	}

	/**
	 * Builds the picker from built-in and user names merged into one array and sorted in natural
	 * String order. A space sorts before letters and digits, so space-prefixed user presets are
	 * listed before built-in names.
	 */
	class eq_preset_clicker implements View.OnClickListener {
		public void onClick(View v) {
			vv = v;
			presetrefresh = false;
			presetlist = AudioEqualizer.newGetEqualizerPresetList();
			user_presetlist = AudioEqualizer.getUserPresetList(v.getContext());
			
			GoogleAnalytics.trackEventForAction(v.getContext(), 
					GoogleAnalytics.buttonSelected(), 
					GoogleAnalytics.showEQPresets());

			combined = new String[presetlist.length + user_presetlist.length];

			for (int i = 0; i < presetlist.length; i ++) {
				combined[i] = presetlist[i];
			}
			for (int i = 0; i < user_presetlist.length; i ++) {
				combined[presetlist.length+i] = user_presetlist[i];
			}

			Arrays.sort(combined);

			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setTitle(currentActivity.getString(R.string.audio_presets));
			builder.setItems(combined, new DialogInterface.OnClickListener() {

				// The tapped name is shown and saved as the default before it is applied, whether
				// or not a built-in name matches it.
				public void onClick(DialogInterface dialog, int item)
				{
					boolean user_preset = false;
					
					String temp ="";
					if (combined[item].length() >= 2)  {
						temp = combined[item].substring(0,1);
					}
					eq_preset.setText(combined[item]);
					currentPreset = combined[item];
					set_default_preset(vv.getContext(),combined[item]);

					// A user preset is a leading space and a name of at least one letter, as in
					// get_default_preset and the trash clicker.
					if (combined[item].length() >= 2)  {
						if (temp.equals(" ")) {
							user_preset = true;
						}
					}

					if (!user_preset) {
						// Same search as in get_default_preset: a match at i = 2 applies equalizer
						// preset 2.
						for (int i = 0; i < presetlist.length; i ++) {
							if (presetlist[i].equals(combined[item])) {
								AudioEqualizer.SetEqualizerPreset(i);
								preset_Trash(false);
								refresh_audio();
								i = presetlist.length;;
							}
						}
					}
					else {
						// The name is passed with its leading space, the same form that
						// getUserPresetList supplied.
						AudioEqualizer.setUserPreset(vv.getContext(), combined[item]);
						refresh_audio();
						preset_Trash(true);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Moves every control to the equalizer's current values. The band bars use the same +1500
	 * mapping as initialize. These setProgress calls fire the listeners with fromUser false, so
	 * setBandLevels and setReverb run again, but the preset is not switched to manual.
	 */
	public void refresh_audio() {
		bass_boost.setProgress(AudioEqualizer.getBassStrength());
		virtualizer.setProgress(AudioEqualizer.getVirtualizerStrength());
		reverb.setProgress(AudioEqualizer.getReverb_value());
		// The label comes from currentPreset, so callers set currentPreset first; the trash
		// handler instead overwrites the label afterwards.
		eq_preset.setText(currentPreset);
		eq_band1.setProgress(AudioEqualizer.getBandLevels()[0] + 1500);
		eq_band2.setProgress(AudioEqualizer.getBandLevels()[1] + 1500);
		eq_band3.setProgress(AudioEqualizer.getBandLevels()[2] + 1500);
		eq_band4.setProgress(AudioEqualizer.getBandLevels()[3] + 1500);
		eq_band5.setProgress(AudioEqualizer.getBandLevels()[4] + 1500);
	}

	/**
	 * Deletes the current preset only when it is a user preset, meaning a leading space and at
	 * least two characters. A built-in preset gets an error toast instead. The yes/no dialog
	 * cannot be dismissed without a choice.
	 */
	class eq_trash_clicker implements View.OnClickListener {
		public void onClick(View v) {
			vv = v;
			String testing = "";
			// A currentPreset shorter than two characters, including the empty string, falls
			// through to the error branch.
			if (currentPreset.length() >= 2) {
				testing = currentPreset.substring(0, 1);
			}
			if (testing.equals(" ")) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(v.getContext());
				builder2.setMessage(currentActivity.getString(R.string.delete_eq_confirmation))
				.setCancelable(false)
				.setPositiveButton(currentActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After a user preset is deleted, the equalizer falls back to built-in
						// preset 0 and the label, currentPreset and the saved default follow that
						// preset's name.
						AudioEqualizer.removeUserPreset(vv.getContext(), currentPreset);
						AudioEqualizer.SetEqualizerPreset(0);
						refresh_audio();
						eq_preset.setText(AudioEqualizer.getEqualizerPresetName(AudioEqualizer.getEqualizerPreset()));
						currentPreset = AudioEqualizer.getEqualizerPresetName(AudioEqualizer.getEqualizerPreset());
						set_default_preset(vv.getContext(), currentPreset);
						preset_Trash(false);
					}
				})
				.setNegativeButton(currentActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert2 = builder2.create();
				alert2.show();
			}
			else {
				Toast toast;
				toast = Toast.makeText(vv.getContext(), currentActivity.getString(R.string.eq_delete_factory_error),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Swaps the two pages and the toggle icon, showing the fx icon on page 2 and the eq icon on
	 * page 1. Any eq_pagenumber other than 1, including 0 before a successful initialize, is
	 * treated as page 2 and switches to page 1.
	 */
	class page_toggle_clicker implements View.OnClickListener {
		public void onClick(View v) {

			if (eq_pagenumber == 1) {
				// As in initialize, the icon variant follows app_name. An unknown name leaves the
				// icon unchanged while the pages still switch.
				if (currentActivity.getString(R.string.app_name).equals("Audio")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_fx_mm));
				}
				else if (currentActivity.getString(R.string.app_name).equals("Travel")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_fx_gc));
				}
				else if (currentActivity.getString(R.string.app_name).equals("Club")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_fx_ur));
				}

				eq_page1.setVisibility(View.GONE);
				eq_page2.setVisibility(View.VISIBLE);
				eq_pagenumber = 2;
			}
			else  {
				if (currentActivity.getString(R.string.app_name).equals("Audio")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_eq_mm));
				}
				else if (currentActivity.getString(R.string.app_name).equals("Travel")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_eq_gc));
				}
				else if (currentActivity.getString(R.string.app_name).equals("Club")) {
					eq_page_toggle.setImageDrawable(v.getResources().getDrawable(R.drawable.eq_pagination_eq_ur));
				}

				eq_page2.setVisibility(View.GONE);
				eq_page1.setVisibility(View.VISIBLE);
				eq_pagenumber = 1;
			}
		}
	}
}
