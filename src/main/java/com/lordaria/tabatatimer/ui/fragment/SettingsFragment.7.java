package com.lordaria.tabatatimer.ui.fragment;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * Settings screen that handles preference changes and clicks and receives sign-in and activity
 * results from GoogleFitActivity.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener,
		GoogleFitActivity.SignInFailureCallback,
		GoogleFitActivity.ActivityResultCallback,
		GoogleFitActivity.SignInResultCallback {

	private Preference preference;

	// Unknown keys are reported, fail in debug builds and fall back to 1 otherwise.
	public static int getMaxValue(final String key, final Tabata tabata) {
		// key must not be null, since equals is called on it. Each key string is looked up from
		// resources on every call and the first match wins, so two keys sharing one string value
		// would hide the later branch.
		if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
			return ResourceUtils.getInteger(R.integer.prepare_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work))) {
			return ResourceUtils.getInteger(R.integer.work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
			return ResourceUtils.getInteger(R.integer.work_reps_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
			return ResourceUtils.getInteger(R.integer.rest_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return ResourceUtils.getInteger(R.integer.cycles_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return ResourceUtils.getInteger(R.integer.tabatas_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
			return ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
			return ResourceUtils.getInteger(R.integer.cool_down_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			// This limit depends on the voice mode: with TTS on, the _tts resource is used, so the
			// allowed range for this key can change when the mode for this tabata changes.
			return ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
					R.integer.voice_time_last_seconds_work_max_value_tts :
					R.integer.voice_time_last_seconds_work_max_value
			);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			// Same TTS-dependent choice as the work variant, so both resources for each mode must
			// stay defined.
			return ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
					R.integer.voice_time_last_seconds_each_max_value_tts :
					R.integer.voice_time_last_seconds_each_max_value
			);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value);

		} else {
			// The key goes into the message so the report names the preference that lacks a limit.
			final String message = "max value for preference " + key + " is not defined";
			Logger.logError(message);
			// Reporting happens before the debug check, so the missing key is logged and sent in
			// both debug and release builds.
			Analytics.logException("99", new IllegalStateException(message));

			if (AppUtils.isDebug()) {
				throw new IllegalStateException(message);
			}

			// In release builds the caller gets 1 as the limit instead of a crash, which clamps
			// that preference to a very small range until a branch is added.
			return 1;
		}
	}
}
