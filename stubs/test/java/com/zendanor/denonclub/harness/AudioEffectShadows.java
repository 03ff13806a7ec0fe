package com.zendanor.denonclub.harness;

import java.nio.ByteBuffer;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

/**
 * Stand-ins for the device's audio effects (Equalizer, BassBoost, Virtualizer, PresetReverb).
 * Robolectric has no shadow for the last three and its Equalizer has no level range and no
 * presets. These keep the values set on them, as a device's effect engine reports them back: an
 * equalizer of 5 bands with levels -1500..1500 mB and ten presets (the names and levels of
 * Android's bundled equalizer), bass boost and virtualizer strengths 0..1000, reverb presets 0..6.
 * The app holds control of each effect it creates, as it does on a device when no other app asks
 * for the session with a higher priority. Registered in robolectric.properties.
 */
public class AudioEffectShadows {

	@Implements(AudioEffect.class)
	public static class StandInAudioEffect extends ShadowAudioEffect {

		@Implementation
		protected boolean native_hasControl() {
			return true;
		}
	}

	@Implements(Equalizer.class)
	public static class StandInEqualizer extends StandInAudioEffect {

		static final String[] PRESETS = { "Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal",
				"Hip Hop", "Jazz", "Pop", "Rock" };
		static final short[][] PRESET_LEVELS = { { 300, 0, 0, 0, 300 }, { 500, 300, -200, 400, 400 },
				{ 600, 0, 200, 400, 100 }, { 0, 0, 0, 0, 0 }, { 300, 0, 0, 200, -100 }, { 400, 100, 900, 300, 0 },
				{ 500, 300, 0, 100, 300 }, { 400, 200, -200, 200, 500 }, { -100, 200, 500, 100, -200 },
				{ 500, 300, -100, 300, 500 } };
		static final int[] CENTER_MILLIHERTZ = { 60000, 230000, 910000, 3600000, 14000000 };

		private final short[] levels = new short[5];
		private short preset = 3;

		@Implementation
		protected short getNumberOfBands() {
			return 5;
		}

		@Implementation
		protected short[] getBandLevelRange() {
			return new short[] { -1500, 1500 };
		}

		@Implementation
		protected void setBandLevel(short band, short level) {
			// A band outside 0..4 throws ArrayIndexOutOfBoundsException here, as it does in
			// getBandLevel and getCenterFreq, whereas Equalizer throws IllegalArgumentException
			// for a bad band.
			levels[band] = level;
		}

		@Implementation
		protected short getBandLevel(short band) {
			return levels[band];
		}

		@Implementation
		protected int getCenterFreq(short band) {
			return CENTER_MILLIHERTZ[band];
		}

		@Implementation
		protected int[] getBandFreqRange(short band) {
			int low = band == 0 ? 0 : (CENTER_MILLIHERTZ[band - 1] + CENTER_MILLIHERTZ[band]) / 2;
			int high = band == 4 ? 20000000 : (CENTER_MILLIHERTZ[band] + CENTER_MILLIHERTZ[band + 1]) / 2;
			return new int[] { low, high };
		}

		@Implementation
		protected short getNumberOfPresets() {
			return (short) PRESETS.length;
		}

		@Implementation
		protected String getPresetName(short p) {
			return p >= 0 && p < PRESETS.length ? PRESETS[p] : "";
		}

		@Implementation
		protected short getCurrentPreset() {
			return preset;
		}

		@Implementation
		protected void usePreset(short p) {
			if (p < 0 || p >= PRESETS.length) throw new IllegalArgumentException("bad preset " + p);
			preset = p;
			System.arraycopy(PRESET_LEVELS[p], 0, levels, 0, levels.length);
		}
	}

	/**
	 * Bass boost and virtualizer: a strength 0..1000 that the device supports. Robolectric's
	 * AudioEffect keeps the parameters set on it; this gives the two it is asked for before any is
	 * set (PARAM_STRENGTH_SUPPORTED 0 and PARAM_STRENGTH 1, the same for both effects).
	 */
	public static class StandInStrength extends StandInAudioEffect {

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(BassBoost.PARAM_STRENGTH_SUPPORTED)))) {
				return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)).asReadOnlyBuffer());
			}
			if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(BassBoost.PARAM_STRENGTH)))) {
				return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)).asReadOnlyBuffer());
			}
			return Optional.empty();
		}
	}

	@Implements(BassBoost.class)
	public static class StandInBassBoost extends StandInStrength {
	}

	@Implements(Virtualizer.class)
	public static class StandInVirtualizer extends StandInStrength {
	}

	@Implements(PresetReverb.class)
	public static class StandInPresetReverb extends StandInAudioEffect {

		private short preset = PresetReverb.PRESET_NONE;

		@Implementation
		protected void setPreset(short p) {
			if (p < PresetReverb.PRESET_NONE || p > PresetReverb.PRESET_PLATE) throw new IllegalArgumentException("bad preset " + p);
			preset = p;
		}

		@Implementation
		protected short getPreset() {
			return preset;
		}
	}
}
