/*
 * Caches localized UI strings in public static fields so other code reads them without a resource
 * lookup each time. The static block fills every field the first time the class is used, by
 * calling reload. The fields keep the text from the last load; calling reload again re-reads each
 * one, so values follow a language change only after such a call.
 */
package com.lordaria.tabatatimer.util;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class LocalizedStrings {

    /**
     * Labels for rows, speech and settings text. Each holds whatever ResourceUtils.getString
     * returned for its resource at the last reload.
     */
    public static String secondsLabel;
    public static String repCountLabel;
    public static String repsCountLabel;
    public static String repetitionsCountLabel;
    public static String ttsLanguageLabel;
    public static String repsLabel;
    public static String defaultCaptionLabel;
    public static String wearVibrationDisabled1;
    public static String wearVibrationDisabled2;
    public static String workoutSettingsEnabled;
    public static String workoutSettingsDisabled;
    public static String buttonLabel;

    /**
     * Texts for the sound settings: the category title, silent entries and per-interval summaries.
     */
    public static String soundCategory;
    public static String silentSoundEntry;
    public static String silentWorkSoundEntry;
    public static String useEachIntervalTimeSummary;
    public static String useEachIntervalValueSummary;
    public static String useEachIntervalRangeSummary;
    public static String useEachIntervalTempoSummary;

    /**
     * Category titles and silent entries for voice, music, vibration and Google Fit settings.
     */
    public static String voiceCategory;

    public static String musicCategory;
    public static String silentMusicEntry;

    public static String vibrationCategory;

    public static String googleFitCategory;

    static {
        // Runs once, when the class is first touched, so fields read through this class are
        // already filled.
        reload();
    }

    // Re-reads all strings from the resources.
    public static void reload() {
        // Each field maps to exactly one string resource. A field added above without a line here
        // stays null.
        secondsLabel = ResourceUtils.getString(R.string.row_tabata_sec);
        repCountLabel = ResourceUtils.getString(R.string.row_tabata_rep_count);
        repsCountLabel = ResourceUtils.getString(R.string.row_tabata_reps_count);
        repetitionsCountLabel = ResourceUtils.getString(R.string.tts_repetitions_count);
        ttsLanguageLabel = ResourceUtils.getString(R.string.tts_language);
        repsLabel = ResourceUtils.getString(R.string.reps);
        defaultCaptionLabel = ResourceUtils.getString(R.string.default_caption);
        wearVibrationDisabled1 = ResourceUtils.getString(R.string.setup_android_wear_vibration_disabled_1);
        wearVibrationDisabled2 = ResourceUtils.getString(R.string.setup_android_wear_vibration_disabled_2);
        workoutSettingsEnabled = ResourceUtils.getString(R.string.workout_settings_enabled);
        workoutSettingsDisabled = ResourceUtils.getString(R.string.workout_settings_disabled);
        buttonLabel = ResourceUtils.getString(R.string.button);

        soundCategory = ResourceUtils.getString(R.string.category_sound);
        silentSoundEntry = ResourceUtils.getString(R.string.entry_sound_silent);
        silentWorkSoundEntry = ResourceUtils.getString(R.string.entry_sound_silent_work);
        useEachIntervalTimeSummary = ResourceUtils.getString(R.string.summary_use_each_interval_time);
        useEachIntervalValueSummary = ResourceUtils.getString(R.string.summary_use_each_interval_value);
        useEachIntervalRangeSummary = ResourceUtils.getString(R.string.summary_use_each_interval_range);
        useEachIntervalTempoSummary = ResourceUtils.getString(R.string.summary_use_each_interval_tempo);

        voiceCategory = ResourceUtils.getString(R.string.category_voice);

        musicCategory = ResourceUtils.getString(R.string.category_music);
        silentMusicEntry = ResourceUtils.getString(R.string.entry_music_silent);

        vibrationCategory = ResourceUtils.getString(R.string.category_vibration);

        googleFitCategory = ResourceUtils.getString(R.string.category_google_fit);
    }
}
