package com.lordaria.tabatatimer.ui.fragment;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.BaseActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

// Builds the summary texts for the tabata, shortcuts, timer size and related settings.
public class SettingsFragment extends PreferenceFragment
		implements
			Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener,
			BaseActivity.SignInFailureCallback,
			BaseActivity.ActivityResultCallback,
			BaseActivity.SignInResultCallback {
	private Preference music;
	private Preference confirmationsPreference;
	private Preference restorePurchasesPref;
	private Preference extraPreference;
	/**
	 * One builder is shared by every formatTime call in this fragment and reused for each row, so
	 * no summary keeps it across calls.
	 */
	private final StringBuilder builder = new StringBuilder(8);
	
	/**
	 * Builds one row per timer setting, in fixed display order, separated by newlines.
	 */
	private String buildTabataSummary() {
		// Each value is read with its own preference key and min/max resource pair, so a new
		// setting needs all three resources.
		int prepare = getValueOrDefault(
				ResourceUtils.getString(R.string.key_prepare),
				AppPreferences.getPrepare(),
				ResourceUtils.getInteger(R.integer.prepare_min_value),
				ResourceUtils.getInteger(R.integer.prepare_max_value));

		int work = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work),
				AppPreferences.getWork(),
				ResourceUtils.getInteger(R.integer.work_min_value),
				ResourceUtils.getInteger(R.integer.work_max_value));

		boolean workRepsCount = AppPreferences.isWorkRepsMode();

		int workRepsSum = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work_reps_count),
				AppPreferences.getWorkRepsCount(),
				ResourceUtils.getInteger(R.integer.work_reps_count_min_value),
				ResourceUtils.getInteger(R.integer.work_reps_count_max_value));

		int workRepsBpm = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work_reps_bpm),
				AppPreferences.getWorkRepsBpm(),
				ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value),
				ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value));

		String workDescription = AppPreferences.getWorkDescription();

		int rest = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest),
				AppPreferences.getRest(),
				ResourceUtils.getInteger(R.integer.rest_min_value),
				ResourceUtils.getInteger(R.integer.rest_max_value));

		boolean restRepsCount = AppPreferences.isRestRepsMode();

		int restRepsSum = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_reps_count),
				AppPreferences.getRestRepsCount(),
				ResourceUtils.getInteger(R.integer.rest_reps_count_min_value),
				ResourceUtils.getInteger(R.integer.rest_reps_count_max_value));

		int restRepsBpm = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_reps_bpm),
				AppPreferences.getRestRepsBpm(),
				ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value),
				ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value));

		String restDescription = AppPreferences.getRestDescription();

		int cycles = getValueOrDefault(
				ResourceUtils.getString(R.string.key_cycles),
				AppPreferences.getCycles(),
				ResourceUtils.getInteger(R.integer.cycles_min_value),
				ResourceUtils.getInteger(R.integer.cycles_max_value));

		int tabatas = getValueOrDefault(
				ResourceUtils.getString(R.string.key_tabatas_count),
				AppPreferences.getTabatasCount(),
				ResourceUtils.getInteger(R.integer.tabatas_count_min_value),
				ResourceUtils.getInteger(R.integer.tabatas_count_max_value));

		int restBetweenTabatas = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_between_tabatas),
				AppPreferences.getRestBetweenTabatas(),
				ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value),
				ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value));

		int coolDown = getValueOrDefault(
				ResourceUtils.getString(R.string.key_cool_down),
				AppPreferences.getCoolDown(),
				ResourceUtils.getInteger(R.integer.cool_down_min_value),
				ResourceUtils.getInteger(R.integer.cool_down_max_value));

		StringBuilder sb = new StringBuilder(200);

		sb.append(ResourceUtils.getString(R.string.row_tabata_prepare, TimeFormatter.formatTime(builder, prepare))).append("\n");

		// In reps mode the reps count replaces the work time, though the time is still read and
		// bounded above.
		sb.append(ResourceUtils.getString(R.string.row_tabata_work, workRepsCount ? TimeFormatter.formatReps(workRepsSum) : TimeFormatter.formatTime(builder, work)));
		// The tempo follows the reps only in reps mode and only when both count and bpm are above
		// zero; otherwise the row shows reps without a tempo.
		if (workRepsCount && workRepsSum > 0 && workRepsBpm > 0)
			sb.append(", ").append(workRepsBpm).append(ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short_fallback));
		// The description is added after a bullet only when it is non-empty; empty or missing text
		// leaves the row bare.
		if (!AppUtils.isEmpty(workDescription))
			sb.append(" • ").append(workDescription);
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.row_tabata_rest, restRepsCount ? TimeFormatter.formatReps(restRepsSum) : TimeFormatter.formatTime(builder, rest)));
		if (restRepsCount && restRepsSum > 0 && restRepsBpm > 0)
			sb.append(", ").append(restRepsBpm).append(ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short_fallback));
		if (!AppUtils.isEmpty(restDescription))
			sb.append(" • ").append(restDescription);
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.row_tabata_cycles, cycles)).append("\n");
		sb.append(ResourceUtils.getString(R.string.row_tabata_tabatas_count, tabatas)).append("\n");
		sb.append(ResourceUtils.getString(R.string.row_tabata_rest_between_tabatas, TimeFormatter.formatTime(builder, restBetweenTabatas))).append("\n");
		// The last row gets no newline, so the summary never ends with a blank line.
		sb.append(ResourceUtils.getString(R.string.row_tabata_cool_down, TimeFormatter.formatTime(builder, coolDown)));

		return sb.toString();
	}

	private String buildShortcutsSummary() {
		// A true value means shortcuts are on the main screen, so the no-main-screen suffix is
		// left out and the smaller capacity fits.
		boolean no = AppPreferences.isShortcutsOnMainScreen();

		StringBuilder sb = new StringBuilder(no ? 30 : 80);

		if (AppShortcuts.isSupported()) {
			sb.append(ResourceUtils.getString(R.string.category_shortcuts))
					.append(no ? "" : ResourceUtils.getString(R.string.summary_no_main_screen_part)).append("\n")
					.append(ResourceUtils.getString(R.string.category_confirmations));
		} else {
			// Without shortcut support the whole summary is empty, and the confirmations line is
			// dropped along with it.
			return "";
		}

		return sb.toString();
	}

	/**
	 * Lists the display categories one per line, with the delay time joined to the pause-delay
	 * line.
	 */
	private String buildTimerSizeSummary() {
		StringBuilder sb = new StringBuilder(200);

		sb.append(ResourceUtils.getString(R.string.title_timer_size_short));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_intervals_list));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_count_up_down));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_buttons));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_pause_delay));
		// The delay time goes on the pause-delay line only when pause delay is not disabled and
		// prev/next delay is enabled, before that line's newline.
		if (!AppPreferences.isPauseDelayDisabled() && AppPreferences.isPrevNextDelayEnabled()) {
			appendTabataTime(
					sb,
					true,
					R.string.title_prev_next_delay,
					R.string.key_prev_next_delay_time,
					AppPreferences.getPrevNextDelayTime());
		}
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_colors));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.title_other_settings));

		return sb.toString();
	}
	
}
