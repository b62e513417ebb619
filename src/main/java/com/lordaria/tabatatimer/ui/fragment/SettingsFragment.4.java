package com.lordaria.tabatatimer.ui.fragment;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * Builds the summary text shown under the voice, music, vibration, Android Wear and Google Fit
 * entries. Each summary is a newline-separated list of the options currently turned on, read from
 * AppPreferences.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.ActivityResultCallback,
        GoogleFitActivity.SignInResultCallback {

    private Preference checkUpdatesPreference;
    private Preference alertPreference;
    private Preference dimScreen;

    /**
     * Lists one line per enabled voice option. Options that only make sense for spoken text
     * (interval samples, set/cycle, time left, counting) appear only when TTS is on. The 650/200
     * capacities are only initial sizes; the builder grows if needed.
     */
    private String buildVoiceSummary() {
        boolean isTts = AppPreferences.isVoiceTts();
        StringBuilder title = new StringBuilder(isTts ? 650 : 200);

        // The TTS line comes first. appendTitle adds a newline only when the builder already has
        // text, so the summary never starts with a blank line.
        appendTitle(title, isTts, R.string.title_voice_tts);

        boolean isVoiceCurrentInterval = AppPreferences.isVoiceCurrentInterval();
        boolean isVoiceCurrentSet = AppPreferences.isVoiceCurrentSet();
        boolean isVoiceCurrentCycle = AppPreferences.isVoiceCurrentCycle();
        boolean isVoiceLastCycle = AppPreferences.isVoiceLastCycle();

        if (isTts) {
            // The sample uses fixed example values: interval number "1.", the title for index 1
            // and 30 seconds. It previews how the text is put together, not a real workout.
            if (isVoiceCurrentInterval) {
                // Sample of what is spoken for the current interval
                StringBuilder intervalText = new StringBuilder(80);

                if (AppPreferences.isVoiceCurrentIntervalSetDescription()) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_set_description));
                    intervalText.append(" ");
                }
                if (AppPreferences.isVoiceCurrentIntervalWorkoutTitle()) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_workout_title));
                    intervalText.append(" ");
                }

                if (AppPreferences.isVoiceCurrentIntervalNumber()) {
                    intervalText.append("1. ");
                }
                boolean readDescription = AppPreferences.isVoiceCurrentIntervalDescription();
                boolean dontPronounceName = AppPreferences.isVoiceCurrentIntervalDontPronounceName();
                // The interval name is dropped only when the description is read and "don't
                // pronounce name" is also on; that flag alone changes nothing. Example:
                // description off gives "name", description on gives "name description", both
                // flags on gives "description".
                if (!readDescription || !dontPronounceName) {
                    intervalText.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));

                    // The separator goes in only when a description follows the name, so the
                    // sample never ends with a stray space.
                    if (readDescription) {
                        intervalText.append(" ");
                    }
                }
                if (readDescription) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }

                String text;
                if (AppPreferences.isVoiceCurrentIntervalTime()) {
                    text = ResourceUtils.getString(R.string.tts_current_interval_time, intervalText.toString(),
                            TimeFormatter.formatTtsTime(30, false, true, true));
                } else {
                    text = intervalText.toString();
                }

                appendTextItem(title, text, R.string.category_voice_current_interval);
            }
            // With both set and cycle enabled, one combined line replaces the two separate ones.
            if (isVoiceCurrentSet && isVoiceCurrentCycle) {
                appendTitle(title, true, R.string.summary_voice_current_set_cycle_number);
            } else {
                appendTitle(title, isVoiceCurrentSet, R.string.title_voice_current_set);
                appendTitle(title, isVoiceCurrentCycle, R.string.title_voice_current_cycle);
            }
            appendTitle(title, isVoiceLastCycle, R.string.title_voice_last_cycle);
        } else {
            // Without TTS, only the current interval flag is listed from this group.
            appendTitle(title, isVoiceCurrentInterval, R.string.title_voice_current_interval);
        }

        // && binds tighter than ||, so this means isVoiceCurrentInterval || (isTts && (set ||
        // cycle || last cycle)). Prev/next is listed only when some announcement it can attach to
        // is on. Without TTS, only the current interval flag counts.
        if (isVoiceCurrentInterval || isTts && (isVoiceCurrentSet || isVoiceCurrentCycle || isVoiceLastCycle)) {
            appendTitle(title, AppPreferences.isVoicePrevNext(), R.string.title_voice_prev_next);
        }
        appendTitle(title, AppPreferences.isVoiceFinish(), R.string.title_voice_finish);

        // Mirrors the current interval sample, but numbered "2.". The text is always wrapped in an
        // "up next" string, with or without the time.
        if (isTts) {
            if (AppPreferences.isVoiceNextInterval()) {
                // Sample of what is spoken for the next interval
                StringBuilder intervalText = new StringBuilder(80);

                if (AppPreferences.isVoiceNextIntervalSetDescription()) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_set_description));
                    intervalText.append(" ");
                }
                if (AppPreferences.isVoiceNextIntervalWorkoutTitle()) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_workout_title));
                    intervalText.append(" ");
                }

                if (AppPreferences.isVoiceNextIntervalNumber()) {
                    intervalText.append("2. ");
                }
                boolean readDescription = AppPreferences.isVoiceNextIntervalDescription();
                boolean dontPronounceName = AppPreferences.isVoiceNextIntervalDontPronounceName();
                if (!readDescription || !dontPronounceName) {
                    intervalText.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));

                    if (readDescription) {
                        intervalText.append(" ");
                    }
                }
                if (readDescription) {
                    intervalText.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }

                String text;
                if (AppPreferences.isVoiceNextIntervalTime()) {
                    text = ResourceUtils.getString(R.string.tts_up_next_time, intervalText.toString(),
                            TimeFormatter.formatTtsTime(30, false, true, true));
                } else {
                    text = ResourceUtils.getString(R.string.tts_up_next_without_time, intervalText.toString());
                }

                appendTextItem(title, text, R.string.category_voice_next_interval);

                // Up-next timing and "add next work" are listed only while the next interval
                // announcement is on.
                appendTabataReps(title, true, R.string.title_voice_next_interval_up_next_time,
                        R.string.key_voice_next_interval_up_next_time, AppPreferences.getVoiceNextIntervalUpNextTime());

                appendTitle(title, AppPreferences.isVoiceNextIntervalAddNextWork(),
                        R.string.title_voice_next_interval_add_next_work);
            }
        }

        appendTabataTime(title, AppPreferences.isVoiceLastSecondsEach(),
                R.string.title_for_summary_voice_last_seconds_each, R.string.key_voice_last_seconds_each_time,
                AppPreferences.getVoiceLastSecondsEachTime());
        appendTabataTime(title, AppPreferences.isVoiceLastSecondsWork(), R.string.title_voice_last_seconds_work,
                R.string.key_voice_last_seconds_work_time, AppPreferences.getVoiceLastSecondsWorkTime());

        // The "each" option already covers work intervals, so the work-only line is shown only
        // when "each" is off. The same pattern repeats below for every second and counting reps.
        boolean isHalfwayEach = AppPreferences.isVoiceHalfwayEach();
        appendTitle(title, isHalfwayEach, R.string.title_voice_halfway_each);
        if (!isHalfwayEach) {
            appendTitle(title, AppPreferences.isVoiceHalfwayWork(), R.string.title_voice_halfway_work);
        }

        if (isTts) {
            appendTabataTime(title, AppPreferences.isVoiceTimeLeftEach(), R.string.title_for_summary_voice_time_left_each,
                    R.string.key_voice_time_left_each_time, AppPreferences.getVoiceTimeLeftEachTime());
            appendTabataTime(title, AppPreferences.isVoiceStart(), R.string.title_voice_time_left_work,
                    R.string.key_voice_time_left_work_time, AppPreferences.getVoiceTimeLeftWorkTime());

            appendTabataTime(title, AppPreferences.isVoiceTimeEveryEach(),
                    R.string.title_for_summary_voice_time_every_each, R.string.key_voice_time_every_each_time,
                    AppPreferences.getVoiceTimeEveryEachTime());
            appendTabataTime(title, AppPreferences.isVoiceTimeEveryWork(), R.string.title_voice_time_every_work,
                    R.string.key_voice_time_every_work_time, AppPreferences.getVoiceTimeEveryWorkTime());

            boolean isEverySecondEach = AppPreferences.isVoiceEverySecondEach();
            appendTitle(title, isEverySecondEach, R.string.title_voice_every_second_each);
            if (!isEverySecondEach) {
                appendTitle(title, AppPreferences.isVoiceEverySecondWork(), R.string.title_voice_every_second_work);
            }

            boolean isCountRepsEach = AppPreferences.getVoiceCountRepsEach();
            appendTitle(title, isCountRepsEach, R.string.title_voice_count_reps_each);
            if (!isCountRepsEach) {
                appendTitle(title, AppPreferences.isVoiceEverySecondAnnounce(), R.string.title_voice_count_reps_work);
            }
        }

        // Pause is listed in both TTS and non-TTS mode.
        appendTitle(title, AppPreferences.isVoicePause(), R.string.title_voice_pause);

        return title.toString();
    }

    /**
     * Rest between tabatas and cool down share the rest arrays. A phase is left out when its
     * lookup result is empty by AppUtils.isEmpty.
     */
    private String buildMusicSummary() {
        StringBuilder summary = new StringBuilder(160);

        String music1 = findEntryForValue(AppPreferences.getMusicPrepare(), R.array.entries_music_prepare,
                R.array.entry_values_music_prepare);
        String music2 = findEntryForValue(AppPreferences.getMusicWork(), R.array.entries_music_work,
                R.array.entry_values_music_work);
        String music3 = findEntryForValue(AppPreferences.getMusicRest(), R.array.entries_music_rest,
                R.array.entry_values_music_rest);
        String music4 = findEntryForValue(AppPreferences.getMusicRestBetweenTabatas(), R.array.entries_music_rest,
                R.array.entry_values_music_rest);
        String music5 = findEntryForValue(AppPreferences.getMusicCoolDown(), R.array.entries_music_rest,
                R.array.entry_values_music_rest);

        appendItem(summary, !AppUtils.isEmpty(music1), R.string.title_music_prepare, music1);
        appendItem(summary, !AppUtils.isEmpty(music2), R.string.title_music_work, music2);
        appendItem(summary, !AppUtils.isEmpty(music3), R.string.title_music_rest, music3);
        appendItem(summary, !AppUtils.isEmpty(music4), R.string.title_music_rest_between_tabatas, music4);
        appendItem(summary, !AppUtils.isEmpty(music5), R.string.title_music_cool_down, music5);

        return summary.toString();
    }

    /**
     * Appends nothing when append is false. Items are separated by "\n" only between them, never
     * leading or trailing.
     */
    public static void appendTitle(StringBuilder title, boolean append, int stringId) {
        if (append) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
        }
    }

    /**
     * Always appends, as "Label: text", separated by a newline from any earlier content.
     */
    public static void appendTextItem(StringBuilder text, String secondsText, int stringId) {
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(ResourceUtils.getString(stringId));
        text.append(": ");
        text.append(secondsText);
    }

    /**
     * Same as the six-argument form with a null tabata.
     */
    public static void appendTabataTime(StringBuilder title, boolean append, int stringId, int defaultValue, String key) {
        appendTabataTime(title, append, stringId, defaultValue, key, null);
    }

    /**
     * The int argument is resolved with ResourceUtils.getString before going to
     * getValidValueForTabata. The line reads "Label: value" plus the seconds suffix.
     */
    public static void appendTabataTime(StringBuilder title, boolean append, int stringId, int defaultValue,
                                        String key, Tabata tabata) {
        if (append) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
            title.append(": ");
            title.append(getValidValueForTabata(ResourceUtils.getString(defaultValue), key, true, tabata));
            title.append(ResourceUtils.getString(R.string.row_tabata_sec));
        }
    }

    /**
     * Like appendTabataTime, but it always passes a null tabata and ends with the reps suffix.
     */
    public static void appendTabataReps(StringBuilder title, boolean append, int stringId,
                                        int defaultValue, String key) {
        if (append) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
            title.append(": ");
            title.append(getValidValueForTabata(ResourceUtils.getString(defaultValue), key, true, null));
            title.append(ResourceUtils.getString(R.string.row_tabata_sec_reps));
        }
    }

    /**
     * Prev/next vibration is listed only when state-change vibration is on, since it depends on
     * it.
     */
    private String buildVibrationSummary() {
        StringBuilder title = new StringBuilder(350);

        boolean isVibrationStates = AppPreferences.getVibrationStates();
        appendTitle(title, isVibrationStates, R.string.title_vibration_states);
        if (isVibrationStates) {
            appendTitle(title, AppPreferences.getVibrationPrevNext(), R.string.title_vibration_prev_next);
        }
        appendTitle(title, AppPreferences.getVibrationFinish(), R.string.title_vibration_finish);

        appendTabataTime(title, AppPreferences.getVibrationLastSecondsEach(),
                R.string.title_for_summary_vibration_last_seconds_each,
                R.string.key_vibration_last_seconds_each_time, AppPreferences.getVibrationLastSecondsEachTime());
        appendTabataTime(title, AppPreferences.getVibrationLastSecondsWork(),
                R.string.title_vibration_last_seconds_work, R.string.key_vibration_last_seconds_work_time,
                AppPreferences.getVibrationLastSecondsWorkTime());

        // When halfway "each" is on, the work-only halfway line is skipped as redundant. The same
        // applies to every second below.
        boolean isHalfwayEach = AppPreferences.getVibrationHalfwayEach();
        appendTitle(title, isHalfwayEach, R.string.title_vibration_halfway_each);
        if (!isHalfwayEach) {
            appendTitle(title, AppPreferences.getVibrationHalfwayWork(), R.string.title_vibration_halfway_work);
        }

        appendTabataTime(title, AppPreferences.getVibrationTimeLeftEach(),
                R.string.title_for_summary_vibration_time_left_each,
                R.string.key_vibration_time_left_each_time, AppPreferences.getVibrationTimeLeftEachTime());
        appendTabataTime(title, AppPreferences.getVibrationTimeLeftWork(), R.string.title_vibration_time_left_work,
                R.string.key_vibration_time_left_work_time, AppPreferences.getVibrationTimeLeftWorkTime());

        appendTabataTime(title, AppPreferences.isVibrationTimeEveryEach(),
                R.string.title_for_summary_vibration_time_every_each,
                R.string.key_vibration_time_every_each_time, AppPreferences.getVibrationTimeEveryEachTime2());
        appendTabataTime(title, AppPreferences.getVibrationTimeEveryWork(), R.string.title_vibration_time_every_work,
                R.string.key_vibration_time_every_work_time, AppPreferences.getVibrationTimeEveryEachTime());

        boolean isEverySecondEach = AppPreferences.getVibrationEverySecondEach();
        appendTitle(title, isEverySecondEach, R.string.title_vibration_every_second_each);
        if (!isEverySecondEach) {
            appendTitle(title, AppPreferences.getVibrationEverySecondWork(), R.string.title_vibration_every_second_work);
        }

        appendTitle(title, AppPreferences.getVibrationPause(), R.string.title_vibration_pause);

        return title.toString();
    }

    /**
     * Four phase patterns (prepare, work, rest, finish) are added through
     * VibrationPreference.appendSummary, each with its preference key string, followed by the Wear
     * flags.
     */
    private String buildAndroidWearSummary() {
        StringBuilder summary = new StringBuilder(300);

        VibrationPreference.appendSummary(summary, R.string.title_setup_android_wear_prepare, ResourceUtils.
                getString(R.string.key_setup_android_wear_prepare), AppPreferences.getVibrationFirst());
        VibrationPreference.appendSummary(summary, R.string.title_setup_android_wear_work, ResourceUtils.
                getString(R.string.key_setup_android_wear_work), AppPreferences.getVibrationSecond());
        VibrationPreference.appendSummary(summary, R.string.title_setup_android_wear_rest, ResourceUtils.
                getString(R.string.key_setup_android_wear_rest), AppPreferences.getVibrationThird());
        VibrationPreference.appendSummary(summary, R.string.title_setup_android_wear_finish, ResourceUtils.
                getString(R.string.key_setup_android_wear_finish), AppPreferences.getVibrationFourth());

        appendTitle(summary, AppPreferences.isWearDoNotVibrate(),
                R.string.title_setup_android_wear_do_not_vibrate_on_this_device);
        appendTitle(summary, AppPreferences.isSetupAndroidWearEverySecond(),
                R.string.title_setup_android_wear_every_second);
        appendTitle(summary, AppPreferences.isWearMaxPriority(), R.string.title_setup_android_wear_max_priority);

        return summary.toString();
    }

    /**
     * The name always appears, after passing through checkName.
     */
    private String buildGoogleFitSummary() {
        StringBuilder summary = new StringBuilder(100);

        String name = GoogleFitSettingsFragment.checkName(AppPreferences.getGoogleFitName(), true);
        appendTextItem(summary, name, R.string.title_google_fit_name);

        // Falls back to the default activity label when the stored value matches no entry value.
        String activity = ResourceUtils.getString(R.string.default_google_fit_activity_entry);
        String activityValue = AppPreferences.getGoogleFitActivity();
        String[] entries = ResourceUtils.getStringArray(R.array.entries_google_fit_activity);
        String[] entryValues = ResourceUtils.getStringArray(R.array.entry_values_google_fit_activity);
        // entries and entryValues are read as parallel arrays, so index i of one labels index i of
        // the other. The first match wins if values repeat.
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(activityValue)) {
                activity = entries[i];
                break;
            }
        }
        appendTextItem(summary, activity, R.string.title_google_fit_activity);

        return summary.toString();
    }
}
