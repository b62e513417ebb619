package com.lordaria.tabatatimer.ui.fragment;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.text.InputFilter;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearPremiumDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen. It handles preference changes and clicks, and receives sign-in and activity
 * results through the SettingsActivity callbacks.
 */
public class SettingsFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, SettingsActivity.SignInFailureCallback,
		SettingsActivity.ActivityResultCallback, SettingsActivity.SignInResultCallback {

	/**
	 * Shared by every setDurationSummary call, so one buffer serves all duration summaries instead
	 * of a new one per call. The capacity of 8 is only the starting size.
	 */
	private static final StringBuilder durationBuilder = new StringBuilder(8);

	private ListPreference listPref;
	private Preference ledPreference;
	private Preference alertPreference;
	private Preference music;
	private Preference cyclesPref;
	private Preference displayPreference;
	private Preference androidWear;
	private Preference rateAppPreference;
	private Preference importPreference;
	private Preference checkUpdatesPreference;
	private TwoStatePreference keepScreenOnPref;
	private TwoStatePreference keepAwakeTogglePreference;
	private TwoStatePreference googleFit;

	private boolean pendingUpdate;
	private boolean dialogShown;

	/**
	 * Reused for both time lines in buildStatisticsText. Each formatted value is appended to the
	 * result before the next formatHmsTime call reuses this builder, so keep that order.
	 */
	private final StringBuilder builder = new StringBuilder(8);

	/**
	 * Builds the statistics text as "title: value" lines in a fixed order.
	 */
	private String buildStatisticsText() {
		// 220 is only an initial capacity; the builder grows if the localized text is longer.
		StringBuilder sb = new StringBuilder(220);

		sb.append(ResourceUtils.getString(R.string.title_statistics_tabatas_count)).append(": ").append(AppPreferences.getStartedTabatasCount()).append(
				"\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_cycles_count)).append(": ").append(AppPreferences.getTotalCyclesCount()).append(
				"\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_tabatas_time)).append(": ").append(
				TimeFormatter.formatHmsTime(builder, (int) AppPreferences.getTotalTabatasTimeInSeconds(), true)).append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_working_time)).append(": ").append(
				TimeFormatter.formatHmsTime(builder, (int) AppPreferences.getTotalWorkingTimeInSeconds(), true)).append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_intervals_count)).append(": ").append(AppPreferences.getTotalIntervalsCount())
				.append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_intervals_count_in_reps_mode)).append(": ").append(
				AppPreferences.getTotalIntervalsCountInRepsMode()).append("\n");
		// The last line has no trailing newline, so the text does not end with an empty line.
		sb.append(ResourceUtils.getString(R.string.title_statistics_reps_count)).append(": ").append(AppPreferences.getTotalRepsCount());

		return sb.toString();
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		// A null value is rejected, so nothing is saved.
		if (newValue == null) {
			Logger.d("newValue == null");
			return false;
		}

		try {
			final String prefKey = preference.getKey();

			// Returning false stops the framework from saving the toggle, which leaves the on/off
			// state to connectGoogleFit.
			if (googleFit != null && prefKey.equals(googleFit.getKey())) {
				connectGoogleFit();
				return false;
			}

			// The Wear premium dialog opens only when Wear is currently off, there is no premium,
			// and the trial count is zero or below. Returning false rejects the change, so the
			// preference stays off.
			if (androidWear != null && prefKey.equals(androidWear.getKey()) && !AppPreferences.isAndroidWearEnabled() && !PurchaseManager
					.hasPremium() && AppPreferences.getAndroidWearTrialWorkouts() <= 0) {
				try {
					// Set before show(), so it stays true even if showing the dialog throws.
					dialogShown = true;
					AndroidWearPremiumDialog dialog = AndroidWearPremiumDialog.newInstance(true);
					dialog.show(getFragmentManager(), null);
				} catch (Throwable e) {
					Analytics.logException("1800", e);
				}

				return false;
			}

			// If any of these fields is null, the exception is caught below and logged. The change
			// is still accepted, but no action is dispatched.
			final String listPrefKey = listPref.getKey();
			final String cyclesPrefKey = cyclesPref.getKey();
			final String alertPreferenceKey = alertPreference.getKey();
			final String keepScreenOnPrefKey = keepScreenOnPref.getKey();
			final String musicKey = music.getKey();
			final String displayPreferenceKey = displayPreference.getKey();
			final String keepAwakeTogglePreferenceKey = keepAwakeTogglePreference.getKey();
			final String ledPreferenceKey = ledPreference.getKey();

			// The change is handled after a short delay, with the keys read beforehand.
			AppUtils.runDelayed(() -> dispatchPreferenceAction(prefKey, listPrefKey, preference, cyclesPrefKey, alertPreferenceKey, keepScreenOnPrefKey,
					musicKey, displayPreferenceKey, keepAwakeTogglePreferenceKey, ledPreferenceKey), 32L);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("95", e, R.string.message_unknown_error);
		}

		// Returning true lets the framework save the new value. This also happens after an
		// exception was logged above.
		return true;
	}

	public static void setSummaryForKey(Preference pref, int count) {
		setFormattedSummary(pref, getSummaryPluralResId(pref.getKey()), count);
	}

	/**
	 * The value is passed twice: once to pick the plural form and once as the format argument. For
	 * example, 1 picks the singular form and is shown as 1. If that fails, a plain string chosen
	 * by the same key is used, and that fallback is not guarded.
	 */
	public static void setFormattedSummary(Preference pref, int pluralResourceId, int value) {
		try {
			pref.setSummary(ResourceUtils.getQuantityString(pluralResourceId, value, value));
		} catch (Throwable e) {
			Analytics.logException("91", e);

			pref.setSummary(ResourceUtils.getString(getSummaryFallbackResId(pref.getKey()), value));
		}
	}

	/**
	 * On failure the previous summary is kept and the error is only logged.
	 */
	public static void setDurationSummary(Preference pref, int value) {
		try {
			pref.setSummary(TimeFormatter.formatDuration(durationBuilder, value));
		} catch (Throwable e) {
			Analytics.logException("92", e);
		}
	}

	/**
	 * Not wrapped in try, so formatting errors reach the caller.
	 */
	public static void setPlainSummary(Preference pref, int value) {
		pref.setSummary(TimeFormatter.formatMetronomeBpm(value));
	}

	/**
	 * Keys are matched against string resources on every call. Work and each variants share one
	 * plural. A null key gives the generic time plural. Keep this key list in step with
	 * getSummaryFallbackResId, so every key that reaches the catch in setFormattedSummary has a
	 * matching fallback.
	 */
	public static int getSummaryPluralResId(String key) {
		if (key == null) {
			logUnexpectedState("1");
			return R.plurals.summary_time;
		}

		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return R.plurals.summary_cycles;
		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return R.plurals.summary_tabatas;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return R.plurals.summary_sound_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return R.plurals.summary_sound_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return R.plurals.summary_sound_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return R.plurals.summary_sound_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return R.plurals.summary_sound_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return R.plurals.summary_sound_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time))) {
			return R.plurals.summary_sound_random_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time))) {
			return R.plurals.summary_sound_random_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return R.plurals.summary_sound_metronome_bpm;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return R.plurals.summary_sound_metronome_bpm;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return R.plurals.summary_voice_next_interval_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			return R.plurals.summary_voice_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			return R.plurals.summary_voice_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return R.plurals.summary_voice_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return R.plurals.summary_voice_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return R.plurals.summary_voice_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return R.plurals.summary_voice_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return R.plurals.summary_vibration_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return R.plurals.summary_vibration_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return R.plurals.summary_vibration_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return R.plurals.summary_vibration_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return R.plurals.summary_vibration_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return R.plurals.summary_vibration_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return R.plurals.summary_time;
		}

		// An unknown key throws in debug builds so a missing mapping shows up at once. Release
		// builds fall back to the generic time plural.
		if (AppUtils.isDebug()) {
			String s = "key " + key + " is not defined";
			Logger.d(s);
			throw new IllegalStateException(s);
		}

		return R.plurals.summary_time;
	}

	/**
	 * Same key list and defaults as getSummaryPluralResId, returning plain strings for use when
	 * plural formatting fails.
	 */
	public static int getSummaryFallbackResId(String key) {
		if (key == null) {
			logUnexpectedState("4");
			return R.string.summary_time_fallback;
		}

		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return R.string.summary_cycles_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return R.string.summary_tabatas_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return R.string.summary_sound_time_last_seconds_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return R.string.summary_sound_time_last_seconds_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return R.string.summary_sound_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return R.string.summary_sound_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return R.string.summary_sound_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return R.string.summary_sound_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time))) {
			return R.string.summary_sound_random_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time))) {
			return R.string.summary_sound_random_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return R.string.summary_sound_metronome_bpm_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return R.string.summary_sound_metronome_bpm_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return R.string.summary_voice_next_interval_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			return R.string.summary_voice_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			return R.string.summary_voice_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return R.string.summary_voice_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return R.string.summary_voice_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return R.string.summary_voice_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return R.string.summary_voice_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return R.string.summary_vibration_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return R.string.summary_vibration_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return R.string.summary_vibration_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return R.string.summary_vibration_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return R.string.summary_vibration_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return R.string.summary_vibration_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return R.string.summary_time_fallback;
		}

		// An unknown key throws in debug builds only. Release builds return the generic time
		// string.
		if (AppUtils.isDebug()) {
			String s = "key " + key + " is not defined";
			Logger.d(s);
			throw new IllegalStateException(s);
		}

		return R.string.summary_time_fallback;
	}

	/**
	 * Returns a new array and leaves the input array unchanged. For example, 2 filters plus one
	 * new filter gives length 3. If either argument is null, the result is an empty array, even
	 * when array held filters.
	 */
	public static InputFilter[] appendInputFilter(InputFilter[] array, InputFilter newElement) {
		InputFilter[] result;

		if (array != null && newElement != null) {
			List<InputFilter> list = new ArrayList<>(Arrays.asList(array));
			list.add(newElement);
			result = list.toArray(new InputFilter[0]);
		} else {
			Logger.d("array == null || newElement == null");
			Analytics.logException("93", new Exception("array == null || newElement == null"));
			result = new InputFilter[0];
		}

		return result;
	}
}
