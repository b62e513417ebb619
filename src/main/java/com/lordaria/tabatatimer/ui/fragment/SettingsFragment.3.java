package com.lordaria.tabatatimer.ui.fragment;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * A settings screen that handles preference changes and clicks itself and receives the sign-in and
 * activity-result callbacks from GoogleFitActivity.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.ActivityResultCallback, GoogleFitActivity.SignInResultCallback {
    private Preference checkUpdatesPreference;
    private Preference alertPreference;
    private ListPreference appPreference;

    /**
     * Builds a multi-line summary of the current sound settings. Each row appears only when its
     * sound resolves to a non-empty label, so a silent or unknown sound leaves no row.
     */
    private String buildSoundSummary() {
        // 650 is only an initial capacity; the builder grows if the summary gets longer.
        StringBuilder summary = new StringBuilder(650);

        String soundPrepare = findEntryForValue(
                AppPreferences.getSoundPrepare(),
                R.array.entries_sound_prepare,
                R.array.entry_values_sound_prepare);

        String soundWork = findEntryForValue(
                AppPreferences.getSoundWork(),
                R.array.entries_sound_work,
                R.array.entry_values_sound_work);

        String soundRest = findEntryForValue(
                AppPreferences.getSoundRest(),
                R.array.entries_sound_rest,
                R.array.entry_values_sound_rest);

        String soundFinish = findEntryForValue(
                AppPreferences.getSoundFinish(),
                R.array.entries_sound_finish,
                R.array.entry_values_sound_finish);

        String soundLastSecondsWork = findEntryForValue(
                AppPreferences.getSoundLastSecondsWork(),
                R.array.entries_sound_last_seconds_work,
                R.array.entry_values_sound_last_seconds);

        String soundLastSecondsEach = findEntryForValue(
                AppPreferences.getSoundLastSecondsEach(),
                R.array.entries_sound_last_seconds,
                R.array.entry_values_sound_last_seconds);

        String soundHalfwayWork = findEntryForValue(
                AppPreferences.getSoundHalfwayWork(),
                R.array.entries_sound_halfway_work,
                R.array.entry_values_sound_halfway);

        String soundHalfwayEach = findEntryForValue(
                AppPreferences.getSoundHalfwayEach(),
                R.array.entries_sound_halfway,
                R.array.entry_values_sound_halfway);

        String soundTimeLeftWork = findEntryForValue(
                AppPreferences.getSoundTimeLeftWork(),
                R.array.entries_sound_halfway_work,
                R.array.entry_values_sound_halfway);

        String soundTimeLeftEach = findEntryForValue(
                AppPreferences.getSoundTimeLeftEach(),
                R.array.entries_sound_halfway,
                R.array.entry_values_sound_halfway);

        String soundTimeEveryWork = findEntryForValue(
                AppPreferences.getSoundTimeEveryWork(),
                R.array.entries_sound_halfway_work,
                R.array.entry_values_sound_halfway);

        String soundTimeEveryEach = findEntryForValue(
                AppPreferences.getSoundTimeEveryEach(),
                R.array.entries_sound_halfway,
                R.array.entry_values_sound_halfway);

        String soundRandomWork = findEntryForValue(
                AppPreferences.getSoundRandomWork(),
                R.array.entries_sound_random_work,
                R.array.entry_values_sound_random);

        String soundRandomEach = findEntryForValue(
                AppPreferences.getSoundRandomEach(),
                R.array.entries_sound_random,
                R.array.entry_values_sound_random);

        String soundMetronomeWork = findEntryForValue(
                AppPreferences.getSoundMetronomeWork(),
                R.array.entries_sound_metronome_work,
                R.array.entry_values_sound_metronome);

        String soundMetronomeEach = findEntryForValue(
                AppPreferences.getMetronomeEach(),
                R.array.entries_sound_metronome,
                R.array.entry_values_sound_metronome);

        String soundMetronomeFast = findEntryForValue(
                AppPreferences.getMetronomeFast(),
                R.array.entries_sound_metronome_fast,
                R.array.entry_values_sound_metronome_fast);

        String soundRestBetweenTabatas = findEntryForValue(
                AppPreferences.getSoundRestBetweenTabatas(),
                R.array.entries_sound_rest_between_tabatas,
                R.array.entry_values_sound_rest_between_tabatas);

        String soundCoolDown = findEntryForValue(
                AppPreferences.getSoundCoolDown(),
                R.array.entries_sound_cool_down,
                R.array.entry_values_sound_cool_down);

        String soundEverySecondWork = findEntryForValue(
                AppPreferences.getSoundEverySecondWork(),
                R.array.entries_sound_every_second_work,
                R.array.entry_values_sound_every_second);

        String soundEverySecondEach = findEntryForValue(
                AppPreferences.getSoundEverySecondEach(),
                R.array.entries_sound_every_second,
                R.array.entry_values_sound_every_second);

        String soundPause = findEntryForValue(
                AppPreferences.getSoundPause(),
                R.array.entries_sound_halfway,
                R.array.entry_values_sound_halfway);

        // Rows are appended in display order, and "each" rows come before their "work"
        // counterparts. Reordering these calls changes what the user sees.
        appendItem(summary, !AppUtils.isEmpty(soundPrepare), R.string.title_sound_prepare,
                soundPrepare);
        appendItem(summary, !AppUtils.isEmpty(soundWork), R.string.title_sound_work,
                soundWork);
        appendItem(summary, !AppUtils.isEmpty(soundRest), R.string.title_sound_rest,
                soundRest);
        appendItem(summary, !AppUtils.isEmpty(soundRestBetweenTabatas),
                R.string.title_sound_rest_between_tabatas, soundRestBetweenTabatas);
        appendItem(summary, !AppUtils.isEmpty(soundCoolDown), R.string.title_sound_cool_down,
                soundCoolDown);

        // The prev/next setting is listed only when at least one of the five interval sounds above
        // is shown; otherwise it would have nothing to refer to.
        if (!AppUtils.isEmpty(soundPrepare) || !AppUtils.isEmpty(soundWork) ||
                !AppUtils.isEmpty(soundRest) || !AppUtils.isEmpty(soundRestBetweenTabatas) ||
                !AppUtils.isEmpty(soundCoolDown)) {
            appendTitle(summary, AppPreferences.getSoundPrevNext(), R.string.title_sound_prev_next);
        }

        appendItem(summary, !AppUtils.isEmpty(soundFinish), R.string.title_sound_finish,
                soundFinish);
        appendItemWithTime(summary, !AppUtils.isEmpty(soundLastSecondsEach),
                R.string.title_for_summary_sound_last_seconds_each, soundLastSecondsEach,
                R.string.key_sound_last_seconds_each_time,
                AppPreferences.getSoundLastSecondsEachTime());
        appendItemWithTime(summary, !AppUtils.isEmpty(soundLastSecondsWork),
                R.string.title_sound_last_seconds_work, soundLastSecondsWork,
                R.string.key_sound_last_seconds_work_time,
                AppPreferences.getSoundLastSecondsWorkTime());
        appendItem(summary, !AppUtils.isEmpty(soundHalfwayEach),
                R.string.title_for_summary_sound_halfway_each, soundHalfwayEach);
        appendItem(summary, !AppUtils.isEmpty(soundHalfwayWork),
                R.string.title_sound_halfway_work, soundHalfwayWork);
        appendItemWithTime(summary, !AppUtils.isEmpty(soundTimeLeftEach),
                R.string.title_for_summary_time_left_each, soundTimeLeftEach,
                R.string.key_sound_time_left_each_time,
                AppPreferences.getSoundTimeLeftEachTime());
        appendItemWithTime(summary, !AppUtils.isEmpty(soundTimeLeftWork),
                R.string.title_sound_time_left_work, soundTimeLeftWork,
                R.string.key_sound_time_left_work_time,
                AppPreferences.getSoundTimeLeftWorkTime());
        appendItemWithTime(summary, !AppUtils.isEmpty(soundTimeEveryEach),
                R.string.title_for_summary_time_every_each, soundTimeEveryEach,
                R.string.key_sound_time_every_each_time,
                AppPreferences.getSoundTimeEveryEachTime());
        appendItemWithTime(summary, !AppUtils.isEmpty(soundTimeEveryWork),
                R.string.title_sound_time_every_work, soundTimeEveryWork,
                R.string.key_sound_time_every_work_time,
                AppPreferences.getSoundTimeEveryWorkTime());
        RandomSoundTimePreference.appendRowSummary(summary,
                !AppUtils.isEmpty(soundRandomEach),
                R.string.title_for_summary_random_each, soundRandomEach,
                ResourceUtils.getString(R.string.key_sound_random_each_time),
                AppPreferences.getSoundRandomEachTime());
        RandomSoundTimePreference.appendRowSummary(summary,
                !AppUtils.isEmpty(soundRandomWork),
                R.string.title_sound_random_work, soundRandomWork,
                ResourceUtils.getString(R.string.key_sound_random_work_time),
                AppPreferences.getSoundRandomWorkTime());

        // above 60 bpm the fast metronome sound is used
        int bpmEach = getValidInt(
                ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                AppPreferences.getMetronomeEachBpm(),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_each_bpm_min_value),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_each_bpm_max_value));
        // The row is shown only when the "each" metronome sound is non-empty. When bpm is above 60
        // it shows the fast sound name, so a silent "each" sound hides the row even at high bpm.
        appendItemWithFormattedTime(summary, !AppUtils.isEmpty(soundMetronomeEach),
                R.string.title_for_summary_metronome_each,
                bpmEach > 60 ? soundMetronomeFast : soundMetronomeEach,
                R.string.key_sound_metronome_each_bpm,
                AppPreferences.getMetronomeEachBpm());

        int bpmWork = getValidInt(
                ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                AppPreferences.getSoundMetronomeEach(),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_work_bpm_min_value),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_work_bpm_max_value));
        // Same rule as the row above: whether the row shows depends on soundMetronomeWork, but the
        // name shown switches to the fast sound above 60 bpm.
        appendItemWithFormattedTime(summary, !AppUtils.isEmpty(soundMetronomeWork),
                R.string.title_sound_metronome_work,
                bpmWork > 60 ? soundMetronomeFast : soundMetronomeWork,
                R.string.key_sound_metronome_work_bpm,
                AppPreferences.getSoundMetronomeEach());

        appendItem(summary, !AppUtils.isEmpty(soundEverySecondEach),
                R.string.title_for_summary_every_second_each, soundEverySecondEach);
        appendItem(summary, !AppUtils.isEmpty(soundEverySecondWork),
                R.string.title_sound_every_second_work, soundEverySecondWork);
        appendItem(summary, !AppUtils.isEmpty(soundPause), R.string.title_sound_pause,
                soundPause);

        return summary.toString();
    }

    /**
     * Maps a stored sound value to its display label by position in two parallel arrays, so
     * entries[i] must label entryValues[i]. A silent value, a value with no match, or any failure
     * (logged as "90") gives "", and callers read "" as "hide this row". On duplicate values the
     * first match wins.
     */
    public static String findEntryForValue(String value, int entriesRes, int entryValuesRes) {
        try {
            if (!SoundPlayer2.isSilentEntry(value)) {
                final String[] entries = ResourceUtils.getStringArray(entriesRes);
                final String[] entryValues = ResourceUtils.getStringArray(entryValuesRes);

                // A value that TabataIntervals reports as set is returned as it is, not as a
                // label. Both arrays are still loaded first, so a bad resource id ends in the
                // catch block even here.
                if (TabataIntervals.isValueSet(value)) {
                    return value;
                }

                for (int i = 0; i < entryValues.length; i++) {
                    if (entryValues[i].equals(value)) {
                        // If entries is shorter than entryValues, this throws and the catch block
                        // turns it into "".
                        return entries[i];
                    }
                }
            }
        } catch (Throwable e) {
            Analytics.logException("90", e);
        }

        return ""; // no matching entry
    }

    /**
     * Like findEntryForValue, but without the silent and isValueSet checks, so a silent value
     * still gets its label. Failures are logged as "1896".
     */
    public static String findEntryForValueUnchecked(String value, int entriesRes, int entryValuesRes) {
        try {
            final String[] entries = ResourceUtils.getStringArray(entriesRes);
            final String[] entryValues = ResourceUtils.getStringArray(entryValuesRes);

            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(value)) {
                    return entries[i];
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1896", e);
        }

        return ""; // no matching entry
    }

    /**
     * Appends "Title: value" as one row. The newline goes only before a row that is not the first,
     * so the summary has no leading or trailing newline. When valueShown is false nothing is
     * appended at all.
     */
    public static void appendItem(StringBuilder summary, boolean valueShown, int titleRes, String value) {
        if (valueShown) {
            if (summary.length() > 0) {
                summary.append("\n");
            }

            summary.append(ResourceUtils.getString(titleRes));
            summary.append(": ");
            summary.append(value);
        }
    }

    /**
     * Same layout as appendItem, plus ", <time><sec suffix>". The time is checked against its
     * preference key through getValidValue before it is shown.
     */
    public static void appendItemWithTime(StringBuilder summary, boolean valueShown, int titleRes,
                                    String value, int timeKeyRes, String timeValue) {
        if (valueShown) {
            if (summary.length() > 0) {
                summary.append("\n");
            }

            summary.append(ResourceUtils.getString(titleRes));
            summary.append(": ");
            summary.append(value);
            summary.append(", ");
            summary.append(getValidValue(ResourceUtils.getString(timeKeyRes), timeValue, true));
            summary.append(ResourceUtils.getString(R.string.row_tabata_sec));
        }
    }

    /**
     * Unlike appendItemWithTime, this adds no seconds suffix; the checked value is passed through
     * TimeFormatter.format instead. Here it is used for the metronome bpm rows.
     */
    public static void appendItemWithFormattedTime(StringBuilder summary, boolean valueShown, int titleRes,
                                            String value, int timeKeyRes, String timeValue) {
        if (valueShown) {
            if (summary.length() > 0) {
                summary.append("\n");
            }

            summary.append(ResourceUtils.getString(titleRes));
            summary.append(": ");
            summary.append(value);
            summary.append(", ");
            summary.append(TimeFormatter.format(getValidValue(ResourceUtils.getString(timeKeyRes), timeValue, true)));
        }
    }

    /**
     * Three fixed lines joined by newlines. The last line has no trailing newline, matching the
     * row style of buildSoundSummary.
     */
    private String buildStreamSummary() {
        StringBuilder summary = new StringBuilder(70);
        summary.append(ResourceUtils.getString(R.string.title_sound_stream)).append("\n");
        summary.append(ResourceUtils.getString(R.string.category_sound_lower_music_volume)).append("\n");
        summary.append(ResourceUtils.getString(R.string.title_other_settings));
        return summary.toString();
    }
}
