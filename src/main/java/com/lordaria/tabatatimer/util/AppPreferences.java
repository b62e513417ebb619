/*
 * Turns the app's key-value settings into typed getters and setters. Reads go through
 * PreferenceHelper with defaults from resources or literals; writes go through put, which fills an
 * editor the caller later applies or opens its own and applies at once. Per-workout overrides are
 * text in Tabata.settings, read through setting, string and bool and written through putSetting,
 * removeSettings and clearSettings, which save the workout with TabataStorage only when it is in
 * the stored list. The setup screen's working values sit under current_ keys beside the Default
 * values keys, so most of those settings have two getters and two setters.
 */
package com.lordaria.tabatatimer.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

import java.util.HashMap;

/**
 * The app's settings, kept in the default SharedPreferences. A workout's own values live in its
 * {@code settings} map under the {@code workout_*} keys; the {@code (Tabata)} getters read them
 * there first and fall back to the global value. In a sequence, {@code (parent, child)} getters
 * take the sequence's own value first, then the workout's, then the global one.
 */
public final class AppPreferences {

    // Keys of the global preferences (the same strings as the R.string.key_* resources).
    public static final String androidWear = "android_wear";
    public static final String background = "background";
    public static final String bottomLeftButton = "bottom_left_button";
    public static final String bottomRightButton = "bottom_right_button";
    public static final String callPauseKey = "call_pause";
    public static final String KEY_CANCEL_TABATA_DIALOG = "cancel_tabata_dialog";
    /**
     * Both names hold one string, so code using either reads and writes the same entry. The same
     * pairing of two names on one key repeats for many constants below.
     */
    public static final String cancelTabataDialog = KEY_CANCEL_TABATA_DIALOG;
    public static final String colorCoolDown = "color_cool_down";
    public static final String colorFinish = "color_finish";
    public static final String colorPrepare = "color_prepare";
    public static final String colorRest = "color_rest";
    public static final String colorRestBetweenTabatas = "color_rest_between_tabatas";
    public static final String colorWork = "color_work";
    public static final String coloredIntervalsList = "colored_intervals_list";
    public static final String coloredProgress = "colored_progress";
    public static final String coolDown = "cool_down";
    /**
     * Plain numeric keys like this hold the Default values setting; the setup screen's working
     * copy is stored under the same text with current_ in front, as current() builds it.
     */
    public static final String keyCycles = "cycles";
    public static final String cyclesForCustomIntervals = "cycles_for_custom_intervals";
    /**
     * isDeleteWorkoutDialog reads this key directly with a literal true default, not through a
     * resource key.
     */
    public static final String deleteWorkoutDialog = "delete_workout_dialog";
    public static final String descriptionMultiline = "description_multiline";
    public static final String dimScreen = "dim_screen";
    /**
     * isDisableHints reads this key with a literal false default; isHintsEnabled is its negation.
     */
    public static final String disableHints = "disable_hints";
    public static final String disableIntervalsClick = "disable_intervals_click";
    public static final String keyDisableIntervalsClick = disableIntervalsClick;
    public static final String disableKeyguard = "disable_keyguard";
    public static final String disableSwipeToDeleteForWorkouts = "disable_swipe_to_delete_for_workouts";
    public static final String disableWorkoutsAnimation = "disable_workouts_animation";
    public static final String dontShowIntervalName = "dont_show_interval_name";
    public static final String keyDescriptionIntervalName = dontShowIntervalName;
    public static final String dontShowIntervalNumber = "dont_show_interval_number";
    public static final String keyDontShowIntervalNumber = dontShowIntervalNumber;
    public static final String doubleBackToExit = "double_back_to_exit";
    public static final String elapsedReps = "elapsed_reps";
    public static final String elapsedTime = "elapsed_time";
    public static final String elapsedTotalTime = "elapsed_total_time";
    public static final String embeddedFont = "embedded_font";
    public static final String googleFitActivityKey = "google_fit_activity";
    public static final String googleFitNameKey = "google_fit_name";
    public static final String hideIntervalsList = "hide_intervals_list";
    public static final String keyHideIntervalsList = hideIntervalsList;
    public static final String highlightCurrentInterval = "highlight_current_interval";
    public static final String imageSize = "image_size";
    public static final String keepScreenOn = "keep_screen_on";
    public static final String lockNotificationButtons = "lock_notification_buttons";
    public static final String longPress = "long_press";
    public static final String minutes = "minutes";
    public static final String music = "music";
    public static final String musicCoolDown = "music_cool_down";
    public static final String musicPrepare = "music_prepare";
    public static final String musicRest = "music_rest";
    public static final String musicRestBetweenTabatas = "music_rest_between_tabatas";
    public static final String musicWork = "music_work";
    public static final String openTimerScreenAfterFinish = "open_timer_screen_after_finish";
    public static final String orientation = "orientation";
    public static final String pauseAfterEachInterval = "pause_after_each_interval";
    public static final String keyPrepare = "prepare";
    public static final String prevNextDelay = "prev_next_delay";
    public static final String prevNextDelayCountdown = "prev_next_delay_countdown";
    public static final String prevNextDelayIgnoreReps = "prev_next_delay_ignore_reps";
    public static final String prevNextDelayTime = "prev_next_delay_time";
    public static final String keyRest = "rest";
    public static final String keyRestBetweenTabatas = "rest_between_tabatas";
    public static final String keyRestDescription = "rest_description";
    public static final String keyRestRepsBpm = "rest_reps_bpm";
    public static final String keyRestRepsCount = "rest_reps_count";
    public static final String keyRestRepsMode = "rest_reps_mode";
    public static final String restoreDefaultValuesDialog = "restore_default_values_dialog";
    public static final String setupAndroidWearDoNotVibrateKey = "setup_android_wear_do_not_vibrate_on_this_device";
    public static final String setupAndroidWearEverySecond = "setup_android_wear_every_second";
    public static final String setupAndroidWearFinish = "setup_android_wear_finish";
    public static final String setupAndroidWearInlineAction = "setup_android_wear_inline_action";
    public static final String setupAndroidWearMaxPriority = "setup_android_wear_max_priority";
    public static final String setupAndroidWearPrepare = "setup_android_wear_prepare";
    public static final String setupAndroidWearRest = "setup_android_wear_rest";
    public static final String setupAndroidWearWork = "setup_android_wear_work";
    public static final String shortcutAction = "shortcut_action";
    public static final String shortcutWorkoutsListNoMainScreen = "shortcut_workouts_list_no_main_screen";
    public static final String showProgressBar = "show_progress_bar";
    public static final String shuffleSequenceDialog = "shuffle_sequence_dialog";
    public static final String keySkipLastRest = "skip_last_rest";
    public static final String skipLastRestBeforeRestBetweenSets = "skip_last_rest_before_rest_between_sets";
    /**
     * getSound reads this key directly with a literal false default, unlike most global switches
     * whose defaults come from bool resources.
     */
    public static final String keySound = "sound";
    public static final String keySoundCoolDown = "sound_cool_down";
    public static final String keySoundEverySecondEach = "sound_every_second_each";
    public static final String soundEverySecondWorkKey = "sound_every_second_work";
    public static final String keySoundFinish = "sound_finish";
    public static final String soundHalfwayEachKey = "sound_halfway_each";
    public static final String soundHalfwayWorkKey = "sound_halfway_work";
    public static final String keySoundLastSecondsEach = "sound_last_seconds_each";
    public static final String keySoundLastSecondsEachTime = "sound_last_seconds_each_time";
    public static final String keySoundLastSecondsWork = "sound_last_seconds_work";
    public static final String keySoundLastSecondsWorkTime = "sound_last_seconds_work_time";
    public static final String soundLowerMusicVolume = "sound_lower_music_volume";
    public static final String soundLowerMusicVolumeWholeRest = "sound_lower_music_volume_whole_rest";
    public static final String soundMediaStreamPercent = "sound_media_stream_percent";
    public static final String soundMediaStreamPercentVoice = "sound_media_stream_percent_voice";
    public static final String soundMetronomeEach = "sound_metronome_each";
    public static final String soundMetronomeEachBpm = "sound_metronome_each_bpm";
    public static final String soundMetronomeFast = "sound_metronome_fast";
    public static final String soundMetronomeVolumePercent = "sound_metronome_volume_percent";
    public static final String soundMetronomeWork = "sound_metronome_work";
    public static final String soundMetronomeWorkBpm = "sound_metronome_work_bpm";
    public static final String keySoundPause = "sound_pause";
    public static final String keySoundPrepare = "sound_prepare";
    public static final String keySoundPrevNext = "sound_prev_next";
    public static final String soundRandomEach = "sound_random_each";
    public static final String soundRandomEachTime = "sound_random_each_time";
    public static final String soundRandomWork = "sound_random_work";
    public static final String soundRandomWorkTime = "sound_random_work_time";
    public static final String SOUND_REST_KEY = "sound_rest";
    public static final String soundRestKey = SOUND_REST_KEY;
    public static final String keySoundRestBetweenTabatas = "sound_rest_between_tabatas";
    public static final String soundSetMaxVolume = "sound_set_max_volume";
    public static final String soundShowLowVolumeWarning = "sound_show_low_volume_warning";
    public static final String soundStream = "sound_stream";
    public static final String keySoundTimeEveryEach = "sound_time_every_each";
    public static final String keySoundTimeEveryEachTime = "sound_time_every_each_time";
    public static final String keySoundTimeEveryWork = "sound_time_every_work";
    public static final String keySoundTimeEveryWorkTime = "sound_time_every_work_time";
    public static final String keySoundTimeLeftEach = "sound_time_left_each";
    public static final String keySoundTimeLeftEachTime = "sound_time_left_each_time";
    public static final String keySoundTimeLeftWork = "sound_time_left_work";
    public static final String keySoundTimeLeftWorkTime = "sound_time_left_work_time";
    public static final String soundVoice = "sound_voice";
    public static final String keySoundWork = "sound_work";
    public static final String keyTabatasCount = "tabatas_count";
    public static final String tapOnScreenAction = "tap_on_screen_action";
    public static final String timerSize = "timer_size";
    public static final String topLeftButton = "top_left_button";
    public static final String topRightButton = "top_right_button";
    public static final String useBlackColor = "use_black_color";
    public static final String useCondensedFont = "use_condensed_font";
    public static final String useIntervalsModeByDefault = "use_intervals_mode_by_default";
    public static final String keyUseLegacyRestBetweenSetsLogic = "use_legacy_rest_between_sets_logic";
    public static final String legacyRestBetweenSetsKey = keyUseLegacyRestBetweenSetsLogic;
    public static final String KEY_USE_LEGACY_SKIP_LAST_REST_LOGIC = "use_legacy_skip_last_rest_logic";
    public static final String legacySkipLastRestKey = KEY_USE_LEGACY_SKIP_LAST_REST_LOGIC;
    /**
     * isVibration reads this key with a literal false default; a workout's own workout_vibration
     * value takes precedence in getVibration.
     */
    public static final String vibration = "vibration";
    public static final String vibrationEverySecondEach = "vibration_every_second_each";
    public static final String vibrationEverySecondWork = "vibration_every_second_work";
    public static final String vibrationFinish = "vibration_finish";
    public static final String vibrationHalfwayEach = "vibration_halfway_each";
    public static final String vibrationHalfwayWork = "vibration_halfway_work";
    public static final String vibrationLastSecondsEach = "vibration_last_seconds_each";
    public static final String vibrationLastSecondsEachTime = "vibration_last_seconds_each_time";
    public static final String vibrationLastSecondsWork = "vibration_last_seconds_work";
    public static final String vibrationLastSecondsWorkTime = "vibration_last_seconds_work_time";
    public static final String vibrationPause = "vibration_pause";
    public static final String vibrationPrevNext = "vibration_prev_next";
    public static final String vibrationStates = "vibration_states";
    public static final String keyVibrationTimeEveryEach = "vibration_time_every_each";
    public static final String keyVibrationTimeEveryEachTime = "vibration_time_every_each_time";
    public static final String keyVibrationTimeEveryWork = "vibration_time_every_work";
    public static final String keyVibrationTimeEveryWorkTime = "vibration_time_every_work_time";
    public static final String keyVibrationTimeLeftEach = "vibration_time_left_each";
    public static final String keyVibrationTimeLeftEachTime = "vibration_time_left_each_time";
    public static final String vibrationTimeLeftWork = "vibration_time_left_work";
    public static final String vibrationTimeLeftWorkTime = "vibration_time_left_work_time";
    public static final String voiceCountRepsEach = "voice_count_reps_each";
    public static final String voiceCountRepsWork = "voice_count_reps_work";
    public static final String voiceCurrentCycle = "voice_current_cycle";
    public static final String voiceCurrentInterval = "voice_current_interval";
    public static final String voiceCurrentIntervalAnnounceOnlyIfHasDescription = "voice_current_interval_announce_only_if_has_description";
    public static final String keyVoiceCurrentIntervalDescription = "voice_current_interval_description";
    public static final String keyVoiceCurrentIntervalDontPronounceName = "voice_current_interval_dont_pronounce_name";
    public static final String voiceCurrentIntervalNumber = "voice_current_interval_number";
    public static final String voiceCurrentIntervalSetDescription = "voice_current_interval_set_description";
    public static final String keyVoiceCurrentIntervalTime = "voice_current_interval_time";
    public static final String voiceCurrentIntervalWorkoutTitle = "voice_current_interval_workout_title";
    public static final String voiceCurrentSet = "voice_current_set";
    public static final String voiceEverySecondEach = "voice_every_second_each";
    public static final String voiceEverySecondWork = "voice_every_second_work";
    public static final String voiceFinish = "voice_finish";
    public static final String voiceHalfwayEach = "voice_halfway_each";
    public static final String voiceHalfwayWork = "voice_halfway_work";
    public static final String voiceLastCycle = "voice_last_cycle";
    public static final String keyVoiceLastSecondsEach = "voice_last_seconds_each";
    public static final String voiceLastSecondsEach = keyVoiceLastSecondsEach;
    public static final String voiceLastSecondsEachTime = "voice_last_seconds_each_time";
    public static final String voiceLastSecondsWork = "voice_last_seconds_work";
    public static final String voiceLastSecondsWorkTime = "voice_last_seconds_work_time";
    public static final String voiceNextInterval = "voice_next_interval";
    public static final String voiceNextIntervalAddNextWork = "voice_next_interval_add_next_work";
    public static final String voiceNextIntervalAnnounceOnlyIfHasDescription = "voice_next_interval_announce_only_if_has_description";
    public static final String voiceNextIntervalDescription = "voice_next_interval_description";
    public static final String voiceNextIntervalDontPronounceName = "voice_next_interval_dont_pronounce_name";
    public static final String voiceNextIntervalNumber = "voice_next_interval_number";
    public static final String voiceNextIntervalSetDescription = "voice_next_interval_set_description";
    public static final String voiceNextIntervalTime = "voice_next_interval_time";
    public static final String voiceNextIntervalUpNextTime = "voice_next_interval_up_next_time";
    public static final String voiceNextIntervalWorkoutTitle = "voice_next_interval_workout_title";
    public static final String voicePause = "voice_pause";
    public static final String voicePrevNext = "voice_prev_next";
    public static final String voiceTimeEveryEach = "voice_time_every_each";
    public static final String voiceTimeEveryEachTime = "voice_time_every_each_time";
    public static final String VOICE_TIME_EVERY_WORK_KEY = "voice_time_every_work";
    public static final String voiceTimeEveryWork = VOICE_TIME_EVERY_WORK_KEY;
    public static final String VOICE_TIME_EVERY_WORK_TIME_KEY = "voice_time_every_work_time";
    public static final String voiceTimeEveryWorkTime = VOICE_TIME_EVERY_WORK_TIME_KEY;
    public static final String VOICE_TIME_LEFT_EACH_KEY = "voice_time_left_each";
    public static final String voiceTimeLeftEach = VOICE_TIME_LEFT_EACH_KEY;
    public static final String VOICE_TIME_LEFT_EACH_TIME_KEY = "voice_time_left_each_time";
    public static final String voiceTimeLeftEachTime = VOICE_TIME_LEFT_EACH_TIME_KEY;
    public static final String VOICE_TIME_LEFT_WORK_KEY = "voice_time_left_work";
    public static final String voiceTimeLeftWork = VOICE_TIME_LEFT_WORK_KEY;
    public static final String VOICE_TIME_LEFT_WORK_TIME_KEY = "voice_time_left_work_time";
    public static final String voiceTimeLeftWorkTime = VOICE_TIME_LEFT_WORK_TIME_KEY;
    public static final String voiceTts = "voice_tts";
    public static final String wakeUpScreen = "wake_up_screen";
    public static final String keyWork = "work";
    public static final String keyWorkDescription = "work_description";
    public static final String keyWorkRepsBpm = "work_reps_bpm";
    public static final String keyWorkRepsCount = "work_reps_count";
    public static final String keyWorkRepsMode = "work_reps_mode";
    public static final String keyWorkoutsListAction = "workouts_list_action";
    public static final String workoutsListNoMainScreenAction = "workouts_list_no_main_screen_action";

    // Keys of a workout's own settings, stored in Tabata.settings and used as keys of the
    // workout settings screens.
    public static final String workoutAndroidWear = "workout_android_wear";
    /**
     * Per-workout override of the global auto_finish_disabled flag, which is read with a literal
     * false default.
     */
    public static final String KEY_AUTO_FINISH_DISABLED = "workout_auto_finish_disabled";
    public static final String keyWorkoutBackground = "workout_background";
    public static final String KEY_VOICE_ASSISTANT = keyWorkoutBackground;
    public static final String KEY_BACKGROUND_RESTRICTIONS = workoutAndroidWear;
    public static final String KEY_BOTTOM_LEFT_BUTTON = "workout_bottom_left_button";
    public static final String KEY_WORKOUT_BOTTOM_LEFT_BUTTON = KEY_BOTTOM_LEFT_BUTTON;
    public static final String KEY_BOTTOM_RIGHT_BUTTON = "workout_bottom_right_button";
    public static final String KEY_WORKOUT_BOTTOM_RIGHT_BUTTON = KEY_BOTTOM_RIGHT_BUTTON;
    public static final String KEY_CONFIRM_CANCEL = "workout_cancel_tabata_dialog";
    public static final String KEY_WORKOUT_CANCEL_TABATA_DIALOG = KEY_CONFIRM_CANCEL;
    public static final String KEY_THIRTEENTH_OPTION = KEY_CONFIRM_CANCEL;
    public static final String workoutCyclesForCustomIntervals = "workout_cycles_for_custom_intervals";
    public static final String KEY_TWELFTH_OPTION = workoutCyclesForCustomIntervals;
    public static final String workoutDisableIntervalsClick = "workout_disable_intervals_click";
    public static final String KEY_FIRST_OPTION = workoutDisableIntervalsClick;
    public static final String KEY_IGNORE_INTERVAL_CLICKS = workoutDisableIntervalsClick;
    public static final String workoutDontShowIntervalName = "workout_dont_show_interval_name";
    public static final String KEY_INTERVAL_NAME = workoutDontShowIntervalName;
    public static final String workoutDontShowIntervalNumber = "workout_dont_show_interval_number";
    public static final String KEY_INTERVAL_NUMBER = workoutDontShowIntervalNumber;
    public static final String KEY_SHOW_INTERVAL_NUMBER = workoutDontShowIntervalNumber;
    public static final String KEY_SHOW_REPS_ELAPSED = "workout_elapsed_reps";
    public static final String workoutElapsedReps = KEY_SHOW_REPS_ELAPSED;
    public static final String KEY_SEVENTH_OPTION = KEY_SHOW_REPS_ELAPSED;
    public static final String KEY_SHOW_ELAPSED_TIME = "workout_elapsed_time";
    public static final String workoutElapsedTime = KEY_SHOW_ELAPSED_TIME;
    public static final String KEY_FIFTH_OPTION = KEY_SHOW_ELAPSED_TIME;
    public static final String KEY_SHOW_ELAPSED_TOTAL_TIME = "workout_elapsed_total_time";
    public static final String workoutElapsedTotalTime = KEY_SHOW_ELAPSED_TOTAL_TIME;
    public static final String KEY_SIXTH_OPTION = KEY_SHOW_ELAPSED_TOTAL_TIME;
    public static final String workoutGoogleFitKey = "workout_google_fit";
    public static final String KEY_FIT_ENABLED = workoutGoogleFitKey;
    public static final String workoutGoogleFitActivityKey = "workout_google_fit_activity";
    public static final String KEY_FIT_ACTIVITY = workoutGoogleFitActivityKey;
    public static final String workoutHideIntervalsList = "workout_hide_intervals_list";
    public static final String KEY_FOURTH_OPTION = workoutHideIntervalsList;
    public static final String workoutLockNotificationButtons = "workout_lock_notification_buttons";
    public static final String KEY_THIRD_OPTION = workoutLockNotificationButtons;
    public static final String KEY_LONG_PRESS = "workout_long_press";
    public static final String workoutLongPress = KEY_LONG_PRESS;
    public static final String KEY_SECOND_OPTION = KEY_LONG_PRESS;
    public static final String workoutMinutes = "workout_minutes";
    public static final String KEY_PREPARE_SOUND = workoutMinutes;
    public static final String workoutMusic = "workout_music";
    public static final String KEY_MUSIC = workoutMusic;
    public static final String KEY_GOOGLE_FIT = workoutMusic;
    public static final String workoutMusicCoolDown = "workout_music_cool_down";
    public static final String workoutMusicPrepare = "workout_music_prepare";
    public static final String workoutMusicRest = "workout_music_rest";
    public static final String workoutMusicRestBetweenTabatas = "workout_music_rest_between_tabatas";
    public static final String workoutMusicWork = "workout_music_work";
    public static final String KEY_OPEN_TIMER_SCREEN_AFTER_FINISH = "workout_open_timer_screen_after_finish";
    public static final String workoutOpenTimerScreenAfterFinish = KEY_OPEN_TIMER_SCREEN_AFTER_FINISH;
    public static final String workoutPauseAfterEachInterval = "workout_pause_after_each_interval";
    public static final String KEY_EIGHTH_OPTION = workoutPauseAfterEachInterval;
    public static final String workoutPrevNextDelay = "workout_prev_next_delay";
    public static final String KEY_NINTH_OPTION = workoutPrevNextDelay;
    public static final String workoutPrevNextDelayCountdown = "workout_prev_next_delay_countdown";
    public static final String KEY_ELEVENTH_OPTION = workoutPrevNextDelayCountdown;
    public static final String workoutPrevNextDelayIgnoreReps = "workout_prev_next_delay_ignore_reps";
    public static final String KEY_TENTH_OPTION = workoutPrevNextDelayIgnoreReps;
    public static final String workoutPrevNextDelayTime = "workout_prev_next_delay_time";
    public static final String KEY_PREV_NEXT_DELAY_TIME = workoutPrevNextDelayTime;
    /**
     * This key and KEY_SHOW_COUNTER, KEY_SHOW_FRACTION and KEY_SHOW_TOTAL_TIME override globals
     * stored under the same names without the workout_ prefix, each read with a literal false
     * default.
     */
    public static final String KEY_SET_CYCLE_ENABLED = "workout_set_cycle_enabled";
    public static final String KEY_SHOW_COUNTER = "workout_show_counter";
    public static final String KEY_SHOW_FRACTION = "workout_show_fraction";
    public static final String workoutShowProgressBar = "workout_show_progress_bar";
    public static final String KEY_FOURTEENTH_OPTION = workoutShowProgressBar;
    public static final String KEY_SHOW_PROGRESS = workoutShowProgressBar;
    public static final String KEY_SHOW_TOTAL_TIME = "workout_show_total_time";
    /**
     * Looked up first for the sequence and then for the workout by isSkipLastRest(parent, child);
     * isSkipLastSetRest(tabata) looks it up for one workout.
     */
    public static final String keyWorkoutSkipLastRest = "workout_skip_last_rest";
    public static final String KEY_SKIP_FIRST_REST = keyWorkoutSkipLastRest;
    public static final String workoutSkipLastRestBeforeRestBetweenSets = "workout_skip_last_rest_before_rest_between_sets";
    public static final String KEY_SKIP_LAST_REST = workoutSkipLastRestBeforeRestBetweenSets;
    public static final String keyWorkoutSound = "workout_sound";
    public static final String KEY_SOUNDS = keyWorkoutSound;
    public static final String KEY_SOUND_ENABLED = keyWorkoutBackground;
    public static final String KEY_KEEP_SCREEN_ON = keyWorkoutSound;
    public static final String keyWorkoutSoundCoolDown = "workout_sound_cool_down";
    public static final String keyWorkoutSoundEverySecondEach = "workout_sound_every_second_each";
    public static final String workoutSoundEverySecondWorkKey = "workout_sound_every_second_work";
    public static final String keyWorkoutSoundFinish = "workout_sound_finish";
    public static final String workoutSoundHalfwayEachKey = "workout_sound_halfway_each";
    public static final String workoutSoundHalfwayWorkKey = "workout_sound_halfway_work";
    public static final String keyWorkoutSoundLastSecondsEach = "workout_sound_last_seconds_each";
    public static final String keyWorkoutSoundLastSecondsEachTime = "workout_sound_last_seconds_each_time";
    public static final String keyWorkoutSoundLastSecondsWork = "workout_sound_last_seconds_work";
    public static final String keyWorkoutSoundLastSecondsWorkTime = "workout_sound_last_seconds_work_time";
    public static final String workoutSoundMetronomeEach = "workout_sound_metronome_each";
    public static final String workoutSoundMetronomeEachBpm = "workout_sound_metronome_each_bpm";
    public static final String workoutSoundMetronomeFast = "workout_sound_metronome_fast";
    public static final String workoutSoundMetronomeVolumePercent = "workout_sound_metronome_volume_percent";
    public static final String workoutSoundMetronomeWork = "workout_sound_metronome_work";
    public static final String workoutSoundMetronomeWorkBpm = "workout_sound_metronome_work_bpm";
    public static final String keyWorkoutSoundPause = "workout_sound_pause";
    public static final String keyWorkoutSoundPrepare = "workout_sound_prepare";
    public static final String keyWorkoutSoundPrevNext = "workout_sound_prev_next";
    public static final String workoutSoundRandomEachKey = "workout_sound_random_each";
    public static final String workoutSoundRandomEachTime = "workout_sound_random_each_time";
    public static final String workoutSoundRandomWork = "workout_sound_random_work";
    public static final String workoutSoundRandomWorkTime = "workout_sound_random_work_time";
    public static final String WORKOUT_SOUND_REST_KEY = "workout_sound_rest";
    public static final String keyWorkoutSoundRest = WORKOUT_SOUND_REST_KEY;
    public static final String keyWorkoutSoundRestBetweenTabatas = "workout_sound_rest_between_tabatas";
    public static final String keyWorkoutSoundTimeEveryEach = "workout_sound_time_every_each";
    public static final String keyWorkoutSoundTimeEveryEachTime = "workout_sound_time_every_each_time";
    public static final String keyWorkoutSoundTimeEveryWork = "workout_sound_time_every_work";
    public static final String keyWorkoutSoundTimeEveryWorkTime = "workout_sound_time_every_work_time";
    public static final String keyWorkoutSoundTimeLeftEach = "workout_sound_time_left_each";
    public static final String keyWorkoutSoundTimeLeftEachTime = "workout_sound_time_left_each_time";
    public static final String keyWorkoutSoundTimeLeftWork = "workout_sound_time_left_work";
    public static final String keyWorkoutSoundTimeLeftWorkTime = "workout_sound_time_left_work_time";
    public static final String workoutSoundVoice = "workout_sound_voice";
    public static final String KEY_VOICE = workoutSoundVoice;
    public static final String KEY_TTS = workoutSoundVoice;
    public static final String keyWorkoutSoundWork = "workout_sound_work";
    public static final String KEY_TAP_ON_SCREEN_ACTION = "workout_tap_on_screen_action";
    public static final String KEY_WORKOUT_TAP_ON_SCREEN_ACTION = KEY_TAP_ON_SCREEN_ACTION;
    public static final String KEY_CENTER_BUTTON = KEY_TAP_ON_SCREEN_ACTION;
    public static final String workoutTimerSize = "workout_timer_size";
    public static final String KEY_TIMER_SIZE = workoutTimerSize;
    public static final String KEY_TOP_LEFT_BUTTON = "workout_top_left_button";
    public static final String KEY_WORKOUT_TOP_LEFT_BUTTON = KEY_TOP_LEFT_BUTTON;
    public static final String KEY_TOP_RIGHT_BUTTON = "workout_top_right_button";
    public static final String KEY_WORKOUT_TOP_RIGHT_BUTTON = KEY_TOP_RIGHT_BUTTON;
    public static final String KEY_TRACK_STATS = workoutGoogleFitKey;
    public static final String workoutUseCondensedFont = "workout_use_condensed_font";
    public static final String KEY_CONDENSED_FONT = workoutUseCondensedFont;
    /**
     * Looked up for parent, then child, by resolveLegacyRestBetweenSets, the same chain the
     * skip-last-rest keys use.
     */
    public static final String KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC = "workout_use_legacy_rest_between_sets_logic";
    public static final String KEY_SKIP_LAST_SOUND = KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC;
    public static final String KEY_VIBRATION = "workout_vibration";
    public static final String workoutVibration = KEY_VIBRATION;
    public static final String workoutVibrationEverySecondEach = "workout_vibration_every_second_each";
    public static final String workoutVibrationEverySecondWork = "workout_vibration_every_second_work";
    public static final String workoutVibrationFinish = "workout_vibration_finish";
    public static final String workoutVibrationHalfwayEach = "workout_vibration_halfway_each";
    public static final String workoutVibrationHalfwayWork = "workout_vibration_halfway_work";
    public static final String workoutVibrationLastSecondsEach = "workout_vibration_last_seconds_each";
    public static final String workoutVibrationLastSecondsEachTime = "workout_vibration_last_seconds_each_time";
    public static final String workoutVibrationLastSecondsWork = "workout_vibration_last_seconds_work";
    public static final String workoutVibrationLastSecondsWorkTime = "workout_vibration_last_seconds_work_time";
    public static final String workoutVibrationPause = "workout_vibration_pause";
    public static final String workoutVibrationPrevNext = "workout_vibration_prev_next";
    public static final String workoutVibrationStates = "workout_vibration_states";
    public static final String keyWorkoutVibrationTimeEveryEach = "workout_vibration_time_every_each";
    public static final String keyWorkoutVibrationTimeEveryEachTime = "workout_vibration_time_every_each_time";
    public static final String keyWorkoutVibrationTimeEveryWork = "workout_vibration_time_every_work";
    public static final String keyWorkoutVibrationTimeEveryWorkTime = "workout_vibration_time_every_work_time";
    public static final String keyWorkoutVibrationTimeLeftEach = "workout_vibration_time_left_each";
    public static final String keyWorkoutVibrationTimeLeftEachTime = "workout_vibration_time_left_each_time";
    public static final String workoutVibrationTimeLeftWork = "workout_vibration_time_left_work";
    public static final String keyWorkoutVibrationTimeLeftWorkTime = "workout_vibration_time_left_work_time";
    public static final String workoutVoiceCountRepsEach = "workout_voice_count_reps_each";
    public static final String workoutVoiceCountRepsWork = "workout_voice_count_reps_work";
    public static final String workoutVoiceCurrentCycle = "workout_voice_current_cycle";
    public static final String workoutVoiceCurrentInterval = "workout_voice_current_interval";
    public static final String workoutVoiceCurrentIntervalAnnounceOnlyIfHasDescription = "workout_voice_current_interval_announce_only_if_has_description";
    public static final String keyWorkoutVoiceCurrentIntervalDescription = "workout_voice_current_interval_description";
    public static final String workoutVoiceCurrentIntervalDontPronounceName = "workout_voice_current_interval_dont_pronounce_name";
    public static final String workoutVoiceCurrentIntervalNumber = "workout_voice_current_interval_number";
    public static final String workoutVoiceCurrentIntervalSetDescription = "workout_voice_current_interval_set_description";
    public static final String keyWorkoutVoiceCurrentIntervalTime = "workout_voice_current_interval_time";
    public static final String workoutVoiceCurrentIntervalWorkoutTitle = "workout_voice_current_interval_workout_title";
    public static final String workoutVoiceCurrentSet = "workout_voice_current_set";
    public static final String workoutVoiceEverySecondEach = "workout_voice_every_second_each";
    public static final String workoutVoiceEverySecondWork = "workout_voice_every_second_work";
    public static final String workoutVoiceFinish = "workout_voice_finish";
    public static final String workoutVoiceHalfwayEach = "workout_voice_halfway_each";
    public static final String workoutVoiceHalfwayWork = "workout_voice_halfway_work";
    public static final String workoutVoiceLastCycle = "workout_voice_last_cycle";
    public static final String workoutVoiceLastSecondsEach = "workout_voice_last_seconds_each";
    public static final String workoutVoiceLastSecondsEachTime = "workout_voice_last_seconds_each_time";
    public static final String workoutVoiceLastSecondsWork = "workout_voice_last_seconds_work";
    public static final String workoutVoiceLastSecondsWorkTime = "workout_voice_last_seconds_work_time";
    public static final String workoutVoiceNextInterval = "workout_voice_next_interval";
    public static final String workoutVoiceNextIntervalAddNextWork = "workout_voice_next_interval_add_next_work";
    public static final String workoutVoiceNextIntervalAnnounceOnlyIfHasDescription = "workout_voice_next_interval_announce_only_if_has_description";
    public static final String workoutVoiceNextIntervalDescription = "workout_voice_next_interval_description";
    public static final String workoutVoiceNextIntervalDontPronounceName = "workout_voice_next_interval_dont_pronounce_name";
    public static final String workoutVoiceNextIntervalNumber = "workout_voice_next_interval_number";
    public static final String workoutVoiceNextIntervalSetDescription = "workout_voice_next_interval_set_description";
    public static final String workoutVoiceNextIntervalTime = "workout_voice_next_interval_time";
    public static final String workoutVoiceNextIntervalUpNextTime = "workout_voice_next_interval_up_next_time";
    public static final String workoutVoiceNextIntervalWorkoutTitle = "workout_voice_next_interval_workout_title";
    public static final String workoutVoicePause = "workout_voice_pause";
    public static final String workoutVoicePrevNext = "workout_voice_prev_next";
    public static final String workoutVoiceTimeEveryEach = "workout_voice_time_every_each";
    public static final String workoutVoiceTimeEveryEachTime = "workout_voice_time_every_each_time";
    public static final String WORKOUT_VOICE_TIME_EVERY_WORK_KEY = "workout_voice_time_every_work";
    public static final String keyWorkoutVoiceTimeEveryWorkKey = WORKOUT_VOICE_TIME_EVERY_WORK_KEY;
    public static final String workoutVoiceTimeEveryWorkTime = "workout_voice_time_every_work_time";
    public static final String WORKOUT_VOICE_TIME_LEFT_EACH_KEY = "workout_voice_time_left_each";
    public static final String keyWorkoutVoiceTimeLeftEachKey = WORKOUT_VOICE_TIME_LEFT_EACH_KEY;
    public static final String WORKOUT_VOICE_TIME_LEFT_EACH_TIME_KEY = "workout_voice_time_left_each_time";
    public static final String keyWorkoutVoiceTimeLeftEachTimeKey = WORKOUT_VOICE_TIME_LEFT_EACH_TIME_KEY;
    public static final String WORKOUT_VOICE_TIME_LEFT_WORK_KEY = "workout_voice_time_left_work";
    public static final String keyWorkoutVoiceTimeLeftWorkKey = WORKOUT_VOICE_TIME_LEFT_WORK_KEY;
    public static final String WORKOUT_VOICE_TIME_LEFT_WORK_TIME_KEY = "workout_voice_time_left_work_time";
    public static final String keyWorkoutVoiceTimeLeftWorkTimeKey = WORKOUT_VOICE_TIME_LEFT_WORK_TIME_KEY;
    public static final String workoutVoiceTts = "workout_voice_tts";

    // Values that list preferences store and the code compares with.
    public static final String BUTTON_ADD_10 = "add_10";
    /**
     * List preferences store their choice as plain text; getters return it as stored, without
     * checking it against these constants.
     */
    public static final String valueButtonAdd10Sec = BUTTON_ADD_10;
    public static final String BUTTON_ADD_3 = "add_3";
    public static final String buttonAdd3SecValue = BUTTON_ADD_3;
    public static final String VALUE_SOUND_STREAM_ALARM = "alarm";
    /**
     * The string all_screens is shared by six names here, so any of them compares equal to a
     * stored all_screens.
     */
    public static final String keepScreenOnAllScreens = "all_screens";
    public static final String valueDisableKeyguardAllScreens = keepScreenOnAllScreens;
    public static final String KEEP_SCREEN_ON_ENABLED = keepScreenOnAllScreens;
    public static final String SHOW_WHEN_LOCKED = keepScreenOnAllScreens;
    public static final String valueDisableKeyguardOn = keepScreenOnAllScreens;
    public static final String valueKeepScreenOnAllTime = keepScreenOnAllScreens;
    public static final String valueCallPauseAnswer = "answer";
    public static final String TIMER_SIZE_AUTO = "auto";
    public static final String TIMER_SIZE_BIG = "big";
    public static final String imageSizeBigValue = TIMER_SIZE_BIG;
    public static final String timerSizeAlwaysBigValue = TIMER_SIZE_BIG;
    public static final String SHORTCUT_ACTION_CHOOSE_WORKOUT_VALUE = "choose_workout";
    /**
     * isKeepScreenOn treats only this value, disabled, as off; every other stored text counts as
     * on.
     */
    public static final String KEEP_SCREEN_OFF = "disabled";
    public static final String keepScreenOnDisabled = KEEP_SCREEN_OFF;
    public static final String valueDisableKeyguardOff = KEEP_SCREEN_OFF;
    public static final String KEEP_SCREEN_ON_DISABLED = KEEP_SCREEN_OFF;
    public static final String WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE = "edit_workout";
    public static final String valueWorkoutsListActionEditWorkout = WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE;
    public static final String workoutsListActionEditWorkout = WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_EDIT_WORKOUT_VALUE;
    public static final String BUTTON_ELAPSED_REPS = "elapsed_reps";
    public static final String elapsedRepsButton = BUTTON_ELAPSED_REPS;
    public static final String BUTTON_ELAPSED_TIME = "elapsed_time";
    public static final String buttonElapsedTimeValue = BUTTON_ELAPSED_TIME;
    public static final String BUTTON_ELAPSED_TOTAL_TIME = "elapsed_total_time";
    public static final String buttonElapsedTotalTimeValue = BUTTON_ELAPSED_TOTAL_TIME;
    /**
     * The string no is also held by WORKOUTS_LIST_ACTION_NO_VALUE, so the two compare equal.
     */
    public static final String valueActionFifth = "no";
    public static final String valueSecondActionFifth = valueActionFifth;
    public static final String valueActionFirst = "menu";
    public static final String valueSecondActionFirst = valueActionFirst;
    public static final String BUTTON_FORWARD_10 = "forward_10";
    public static final String buttonForward10SecValue = BUTTON_FORWARD_10;
    public static final String BUTTON_FORWARD_30 = "forward_30";
    public static final String buttonForward30SecValue = BUTTON_FORWARD_30;
    public static final String BUTTON_FORWARD_5 = "forward_5";
    public static final String buttonForward5SecValue = BUTTON_FORWARD_5;
    public static final String valueActionFourth = "preview_workout";
    public static final String valueSecondActionFourth = valueActionFourth;
    public static final String BUTTON_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String VALUE_BUTTON_KEEP_SCREEN_ON = BUTTON_KEEP_SCREEN_ON;
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String orientationLandscape = ORIENTATION_LANDSCAPE;
    public static final String BUTTON_LOCK = "lock";
    public static final String VALUE_BUTTON_LOCK = BUTTON_LOCK;
    public static final String BUTTON_LONG_PRESS = "long_press";
    public static final String VALUE_BUTTON_LONG_PRESS = BUTTON_LONG_PRESS;
    public static final String VALUE_SOUND_STREAM_MEDIA = "media";
    public static final String VALUE_SOUND_STREAM_MEDIA_VALUE_PLACEHOLDER = VALUE_SOUND_STREAM_MEDIA;
    public static final String soundStreamMediaValue = VALUE_SOUND_STREAM_MEDIA;
    public static final String imageSizeMediumValue = "medium";
    public static final String workoutsListNoMainScreenActionMenu = "menu";
    public static final String workoutsListActionMenu = workoutsListNoMainScreenActionMenu;
    public static final String valueWorkoutsListActionMenu = workoutsListNoMainScreenActionMenu;
    public static final String BUTTON_MUSIC = "music";
    public static final String buttonMusicValue = BUTTON_MUSIC;
    public static final String BUTTON_MUTE = "mute";
    public static final String buttonMuteValue = BUTTON_MUTE;
    public static final String callPauseNever = "never";
    public static final String callPausePrefNever = callPauseNever;
    public static final String BUTTON_NEXT = "next";
    public static final String nextButton = BUTTON_NEXT;
    public static final String setupAndroidWearInlineActionNext = BUTTON_NEXT;
    public static final String WORKOUTS_LIST_ACTION_NO_VALUE = "no";
    public static final String WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_NO_VALUE = WORKOUTS_LIST_ACTION_NO_VALUE;
    public static final String BUTTON_NONE = "none";
    public static final String valueButtonNoAction = BUTTON_NONE;
    /**
     * valueActionNone and valueWorkoutsListActionOpenMain both hold open_main.
     */
    public static final String valueActionNone = "open_main";
    public static final String valueWorkoutsListActionOpenMain = "open_main";
    public static final String BUTTON_ORIENTATION_CHANGE = "orientation_change";
    public static final String VALUE_BUTTON_ORIENTATION_CHANGE = BUTTON_ORIENTATION_CHANGE;
    public static final String BUTTON_ORIENTATION_LOCK = "orientation_lock";
    public static final String orientationLockButton = BUTTON_ORIENTATION_LOCK;
    public static final String BUTTON_PAUSE = "pause";
    public static final String pauseButton = BUTTON_PAUSE;
    public static final String setupAndroidWearInlineActionPause = BUTTON_PAUSE;
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String orientationPortrait = ORIENTATION_PORTRAIT;
    public static final String WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE = "preview_workout";
    public static final String valueWorkoutsListActionPreviewWorkout = WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE;
    public static final String workoutsListActionPreviewWorkout = WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_PREVIEW_WORKOUT_VALUE;
    public static final String BUTTON_PREVIOUS = "previous";
    public static final String valueButtonPrevious = BUTTON_PREVIOUS;
    public static final String VALUE_SETUP_ANDROID_WEAR_INLINE_ACTION_PREVIOUS = BUTTON_PREVIOUS;
    public static final String BUTTON_REPLAY = "replay";
    public static final String buttonReplay = BUTTON_REPLAY;
    public static final String BUTTON_REWIND_10 = "rewind_10";
    public static final String VALUE_BUTTON_REWIND_10_SEC = BUTTON_REWIND_10;
    public static final String BUTTON_REWIND_30 = "rewind_30";
    public static final String VALUE_BUTTON_REWIND_30_SEC = BUTTON_REWIND_30;
    public static final String BUTTON_REWIND_5 = "rewind_5";
    public static final String VALUE_BUTTON_REWIND_5_SEC = BUTTON_REWIND_5;
    public static final String valueCallPauseRinging = "ringing";
    /**
     * start_workout is held here and again in SHORTCUT_ACTION_START_WORKOUT_VALUE, so the two
     * compare equal.
     */
    public static final String valueActionSecond = "start_workout";
    public static final String valueSecondActionSecond = valueActionSecond;
    public static final String timerSizeSmallListValue = "small";
    public static final String TIMER_SIZE_SMALL = timerSizeSmallListValue;
    public static final String valueImageSizeSmall = timerSizeSmallListValue;
    public static final String soundsButton = "sound";
    public static final String BUTTON_SOUND = soundsButton;
    public static final String SHORTCUT_ACTION_START_WORKOUT_VALUE = "start_workout";
    public static final String WORKOUTS_LIST_NO_MAIN_SCREEN_ACTION_START_WORKOUT_VALUE = SHORTCUT_ACTION_START_WORKOUT_VALUE;
    public static final String workoutsListActionStartWorkout = SHORTCUT_ACTION_START_WORKOUT_VALUE;
    public static final String SHORTCUT_MODE_START = SHORTCUT_ACTION_CHOOSE_WORKOUT_VALUE;
    public static final String shortcutStartWorkoutWorkoutsListLabel = "start_workout_workouts_list";
    public static final String SHORTCUT_ACTION_WORKOUTS_LIST = shortcutStartWorkoutWorkoutsListLabel;
    public static final String SHORTCUT_MODE_WORKOUTS_LIST = shortcutStartWorkoutWorkoutsListLabel;
    public static final String ORIENTATION_SYSTEM = "system";
    public static final String orientationSystem = ORIENTATION_SYSTEM;
    public static final String VALUE_SOUND_STREAM_SYSTEM = ORIENTATION_SYSTEM;
    public static final String valueActionThird = "edit_workout";
    public static final String valueSecondActionThird = valueActionThird;
    public static final String DISMISS_KEYGUARD_TIMER_SCREEN = "timer_screen";
    public static final String KEEP_SCREEN_ON = DISMISS_KEYGUARD_TIMER_SCREEN;
    public static final String SOUND_TTS = "tts";
    public static final String BUTTON_VIBRATION = "vibration";
    public static final String buttonVibrationValue = BUTTON_VIBRATION;
    public static final String BUTTON_VOICE = "voice";
    public static final String buttonLedValue = BUTTON_VOICE;
    public static final String buttonVoiceValue = BUTTON_VOICE;
    public static final String START_SCREEN_WORKOUTS_LIST = "workouts_list";

    /**
     * No instances: every member is static.
     */
    private AppPreferences() {
    }

    public static void init() {
        PreferenceHelper.init(AppUtils.getContext());
    }

    /**
     * An editor of the default preferences, or null when they are not available. Setters that
     * take an editor write into it; with a null editor they write and apply at once.
     */
    public static SharedPreferences.Editor newEditor() {
        return PreferenceHelper.getEditor();
    }

    private static SharedPreferences preferences() {
        // Used only by contains; all other reads and all writes go through PreferenceHelper.
        return PreferenceManager.getDefaultSharedPreferences(AppUtils.getContext());
    }

    private static boolean getBoolean(int keyRes, int defaultRes) {
        // Both the key and the default are looked up in resources on every call; nothing is cached
        // in this class.
        return PreferenceHelper.getBoolean(ResourceUtils.getString(keyRes),
                ResourceUtils.getBoolean(defaultRes));
    }

    private static String getString(int keyRes, int defaultRes) {
        // String form of getBoolean; the default is the text of a string resource.
        return PreferenceHelper.getString(ResourceUtils.getString(keyRes),
                ResourceUtils.getString(defaultRes));
    }

    /** A number kept as text (as EditTextPreference keeps it), with an integer resource default. */
    private static String getNumber(int keyRes, int defaultRes) {
        // The integer default becomes text, e.g. a default of 20 becomes "20", because the setting
        // itself is stored as text and read with getString.
        return PreferenceHelper.getString(ResourceUtils.getString(keyRes),
                String.valueOf(ResourceUtils.getInteger(defaultRes)));
    }

    /** The setup screen's current workout: kept apart from the Default values setting of the same key. */
    private static String current(int keyRes) {
        // Prefixes the resource text, e.g. a key of work gives current_work, so the working copy
        // never overwrites the Default values entry.
        return "current_" + ResourceUtils.getString(keyRes);
    }

    private static String getNumber(String key, int defaultRes) {
        // Same as the resource form but for a key already built, as current() returns; the int
        // getters of the setup screen read through it.
        return PreferenceHelper.getString(key, String.valueOf(ResourceUtils.getInteger(defaultRes)));
    }

    private static boolean contains(String key) {
        // True as soon as the key holds any value, even one equal to the default. hasColorId,
        // hasId, hasLastTabataId and hasSecondAction use this to tell a stored value from a
        // fallback.
        return preferences().contains(key);
    }

    private static boolean contains(int keyRes) {
        return contains(ResourceUtils.getString(keyRes));
    }

    private static void put(SharedPreferences.Editor editor, int keyRes, Object value) {
        // Resolves the key resource to its text, then follows the String form's rules.
        put(editor, ResourceUtils.getString(keyRes), value);
    }

    /**
     * Writes the value under the key into the editor; a null editor writes and applies at once.
     * A null value removes the key.
     */
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        // A caller's editor is filled but not applied, so several setters can share one apply;
        // with none, a fresh editor is opened here.
        SharedPreferences.Editor e = editor != null ? editor : newEditor();
        // If no editor can be had, the write is dropped with nothing returned to tell the caller.
        if (e == null) {
            return;
        }
        // null removes the entry, so the next read returns the getter's default, not a stored
        // null.
        if (value == null) {
            e.remove(key);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else {
            e.putString(key, value.toString());
        }
        // Applies only an editor this call opened; an editor passed in stays open for its owner.
        if (editor == null) {
            e.apply();
        }
    }

    private static void remove(SharedPreferences.Editor editor, int keyRes) {
        // Removal is a put of null, so it follows put's editor rules.
        put(editor, ResourceUtils.getString(keyRes), null);
    }

    private static void remove(SharedPreferences.Editor editor, String key) {
        put(editor, key, null);
    }

    private static long increment(String key) {
        // Reads as long and adds one; a missing key reads as 0, so the first call stores and
        // returns 1.
        long value = PreferenceHelper.getLong(key, 0L) + 1;
        put(null, key, value);
        return value;
    }

    private static void decrement(String key) {
        // Never goes below zero: 3 becomes 2, 0 stays 0. The value is read as an int and stored as
        // an Integer, so it stays an int.
        put(null, key, Math.max(0, PreferenceHelper.getInt(key, 0) - 1));
    }

    private static int incrementInt(String key) {
        // Int counterpart of increment: a missing key reads as 0, so the first call stores and
        // returns 1, the next 2.
        int value = PreferenceHelper.getInt(key, 0) + 1;
        put(null, key, value);
        return value;
    }

    private static int toInt(String value) {
        try {
            // Parses setup numbers kept as text. Surrounding spaces are trimmed, so " 30 " gives
            // 30; null gives 0 and non-numeric text such as "abc" gives 0 instead of throwing.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The workout's own value of the setting, or null when it has none. */
    private static String setting(Tabata tabata, String key) {
        // Null for a null workout, a workout without a settings map, or a key the map lacks;
        // string and bool take null to mean fall back to the global value.
        return tabata != null && tabata.settings != null ? tabata.settings.get(key) : null;
    }

    private static String string(Tabata tabata, String key, String globalValue) {
        String value = setting(tabata, key);
        // Any non-null override wins, even empty text; only a missing entry falls through to the
        // global value.
        return value != null ? value : globalValue;
    }

    private static boolean bool(Tabata tabata, String key, boolean globalValue) {
        String value = setting(tabata, key);
        // Overrides are parsed with Boolean.parseBoolean, so only "true" in any letter case gives
        // true. Other stored text, such as "yes", gives false and does not fall back to the global
        // value.
        return value != null ? Boolean.parseBoolean(value) : globalValue;
    }

    public static int getAddToSequenceMessageShownCount() {
        // 0 until a count is stored; the setter below writes a new total rather than adding one.
        return PreferenceHelper.getInt("add_to_sequence_message_shown_count", 0);
    }

    public static void setAddToSequenceMessageShownCount(SharedPreferences.Editor editor, int value) {
        // With an editor, the count lands only when the caller applies it; with null, at once.
        put(editor, "add_to_sequence_message_shown_count", value);
    }

    public static boolean isAltMarginsEnabled() {
        // Literal key and literal false default; no resource is read.
        return PreferenceHelper.getBoolean("alt_margins_enabled", false);
    }

    public static boolean isAndroidWearEnabled() {
        // Global switch; the key and its default both come from resources.
        return getBoolean(R.string.key_android_wear, R.bool.android_wear_default_value);
    }

    public static boolean isAndroidWearEnabledFor(Tabata tabata) {
        // A workout's own "true" or "false" under workout_android_wear wins; without one the
        // global switch decides.
        return bool(tabata, workoutAndroidWear, isAndroidWearEnabled());
    }

    public static void setAndroidWearEnabled(boolean value) {
        put(null, R.string.key_android_wear, value);
    }

    public static void decrementAndroidWearTrialWorkouts() {
        // Goes through decrement, so the count stops at zero: 1 becomes 0 and a further call keeps
        // 0.
        decrement("android_wear_trial_workouts");
    }

    public static int getAndroidWearTrialWorkouts() {
        // 0 both when nothing is stored and after decrementAndroidWearTrialWorkouts has used the
        // count up.
        return PreferenceHelper.getInt("android_wear_trial_workouts", 0);
    }

    public static boolean getAppCrashed() {
        // False until setAppCrashed has stored true.
        return PreferenceHelper.getBoolean("app_crashed", false);
    }

    public static void setAppCrashed() {
        put(null, "app_crashed", true);
    }

    public static long getAppInstallTimestamp() {
        // -1 means no install time was ever stored; otherwise milliseconds since the epoch as set
        // by setAppInstallTimestampNow.
        return PreferenceHelper.getLong("app_install_timestamp", -1L);
    }

    public static void setAppInstallTimestampNow() {
        // Stores System.currentTimeMillis() as a long through put, applied at once.
        put(null, "app_install_timestamp", System.currentTimeMillis());
    }

    public static String getAppLanguage() {
        // Null until a language is stored; setAppLanguage(null) removes the entry again through
        // put.
        return PreferenceHelper.getString("app_language", null);
    }

    public static void setAppLanguage(String value) {
        put(null, "app_language", value);
    }

    public static long getAppLaunchTimestamp() {
        // 0 until setAppLaunchTimestampNow has run.
        return PreferenceHelper.getLong("app_launch_timestamp", 0L);
    }

    public static void setAppLaunchTimestampNow() {
        put(null, "app_launch_timestamp", System.currentTimeMillis());
    }

    public static long getAppUpdateTimestamp() {
        // 0 until setAppUpdateTimestampNow has run.
        return PreferenceHelper.getLong("app_update_timestamp", 0L);
    }

    public static void setAppUpdateTimestampNow() {
        put(null, "app_update_timestamp", System.currentTimeMillis());
    }

    public static boolean getAppliedSequenceMode() {
        // Literal false default.
        return PreferenceHelper.getBoolean("applied_sequence_mode", false);
    }

    public static void setAppliedSequenceMode(boolean value) {
        put(null, "applied_sequence_mode", value);
    }

    public static boolean isAutoFinishDisabled() {
        // Global flag under a literal key with a literal false default; isAutoFinishDisabledFor
        // falls back to it.
        return PreferenceHelper.getBoolean("auto_finish_disabled", false);
    }

    public static boolean isAutoFinishDisabledFor(Tabata tabata) {
        // Override key workout_auto_finish_disabled, stored as "true" or "false" text.
        return bool(tabata, KEY_AUTO_FINISH_DISABLED, isAutoFinishDisabled());
    }

    public static boolean getBackground() {
        // Global background switch; isVoiceAssistant uses it as the fallback for a workout's own
        // value.
        return getBoolean(R.string.key_background, R.bool.background_default_value);
    }

    public static void setBackground(boolean value) {
        put(null, R.string.key_background, value);
    }

    public static boolean isBackgroundRestrictionsChecked() {
        return PreferenceHelper.getBoolean("background_restrictions_checked", false);
    }

    public static void setBackgroundRestrictionsChecked(boolean value) {
        put(null, "background_restrictions_checked", value);
    }

    public static boolean isBackgroundRestrictionsDialogShown() {
        return PreferenceHelper.getBoolean("background_restrictions_dialog_shown", false);
    }

    public static void setBackgroundRestrictionsDialogShown(boolean value) {
        put(null, "background_restrictions_dialog_shown", value);
    }

    public static void decrementBackupImportTrialCount() {
        // Clamped at zero through decrement, so repeated calls cannot drive the count negative.
        decrement("backup_import_trial_count");
    }

    public static int getBackupImportTrialCount() {
        // 0 when absent and after the trial count has been used up.
        return PreferenceHelper.getInt("backup_import_trial_count", 0);
    }

    public static void setBillingErrorOccurred(boolean value) {
        put(null, "billing_error_occurred", value);
    }

    public static boolean isBluetoothSync() {
        return PreferenceHelper.getBoolean("bluetooth_sync", false);
    }

    public static void setBluetoothSync(SharedPreferences.Editor editor, boolean value) {
        // Editor form: the change is stored only when the caller applies the editor.
        put(editor, "bluetooth_sync", value);
    }

    public static String getBottomLeftButton() {
        // The stored text is returned unchecked; the default comes from a string resource.
        return getString(R.string.key_bottom_left_button, R.string.default_bottom_left_button);
    }

    public static String getBottomLeftButtonFor(Tabata tabata) {
        // A workout's own choice under workout_bottom_left_button replaces the global one;
        // otherwise the global value, itself possibly the resource default.
        return string(tabata, KEY_BOTTOM_LEFT_BUTTON, getBottomLeftButton());
    }

    public static void setBottomLeftButton(String value) {
        put(null, R.string.key_bottom_left_button, value);
    }

    public static String getBottomRightButton() {
        // Same pattern as the bottom-left button: stored text, with a string resource default.
        return getString(R.string.key_bottom_right_button, R.string.default_bottom_right_button);
    }

    public static String getBottomRightButtonFor(Tabata tabata) {
        // Override key workout_bottom_right_button, else the global choice.
        return string(tabata, KEY_BOTTOM_RIGHT_BUTTON, getBottomRightButton());
    }

    public static void setBottomRightButton(String value) {
        put(null, R.string.key_bottom_right_button, value);
    }

    public static void setCachedTimer(SharedPreferences.Editor editor, boolean value) {
        // Editor form only, under the literal key cached_timer.
        put(editor, "cached_timer", value);
    }

    public static String getCallPause() {
        // Returns the stored text with a string resource default; nothing here checks it against
        // the call-pause value constants.
        return getString(R.string.key_call_pause, R.string.default_call_pause);
    }

    public static void setCallPause(String value) {
        put(null, R.string.key_call_pause, value);
    }

    public static boolean isCancelTabataDialog() {
        // Global confirm-cancel switch with a bool resource default.
        return getBoolean(R.string.key_cancel_tabata_dialog,
                R.bool.cancel_tabata_dialog_default_value);
    }

    public static boolean isConfirmCancelFor(Tabata tabata) {
        // Override key workout_cancel_tabata_dialog; without one the global switch decides.
        return bool(tabata, KEY_CONFIRM_CANCEL, isCancelTabataDialog());
    }

    public static void setCancelTabataDialog(boolean value) {
        put(null, R.string.key_cancel_tabata_dialog, value);
    }

    public static boolean areCardsCollapsed() {
        // False until setCardsCollapsed(true) has run.
        return PreferenceHelper.getBoolean("cards_collapsed", false);
    }

    public static void setCardsCollapsed(boolean value) {
        put(null, "cards_collapsed", value);
    }

    public static boolean shouldCheckBackgroundRestrictions() {
        // Read here with a literal false default.
        return PreferenceHelper.getBoolean("check_background_restrictions", false);
    }

    public static void setShouldCheckTabataDeleted(boolean value) {
        // Declared before its getter; both use the literal key check_tabata_deleted.
        put(null, "check_tabata_deleted", value);
    }

    public static boolean shouldCheckTabataDeleted() {
        return PreferenceHelper.getBoolean("check_tabata_deleted", false);
    }

    public static int getClickedAdCount() {
        // Count stored as an int; setClickedAdCount replaces it with the given total.
        return PreferenceHelper.getInt("clicked_ad_count", 0);
    }

    public static void setClickedAdCount(int value) {
        put(null, "clicked_ad_count", value);
    }

    public static int getCoolDownColor() {
        // Colour ids are ints: the setters store them with putInt because put maps Integer to int,
        // and each phase's default comes from an integer resource.
        return PreferenceHelper.getInt(colorCoolDown,
                ResourceUtils.getInteger(R.integer.cool_down_default_color_id));
    }

    public static void setCoolDownColor(SharedPreferences.Editor editor, int value) {
        // Editor form, so all phase colours can be set and applied together.
        put(editor, colorCoolDown, value);
    }

    public static int getFinishColor() {
        // Same int colour pattern as the other phases, with its own integer resource default.
        return PreferenceHelper.getInt(colorFinish,
                ResourceUtils.getInteger(R.integer.finish_default_color_id));
    }

    public static void setFinishColor(SharedPreferences.Editor editor, int value) {
        put(editor, colorFinish, value);
    }

    public static int getColorId() {
        // Default from an integer resource; hasColorId tells a stored id from this fallback.
        return PreferenceHelper.getInt("color_id",
                ResourceUtils.getInteger(R.integer.default_color_id));
    }

    public static boolean hasColorId() {
        // Presence check: true even when the stored id equals the default.
        return contains("color_id");
    }

    public static void resetColorId(SharedPreferences.Editor editor) {
        // Removes the entry, after which getColorId gives the resource default again and
        // hasColorId returns false.
        remove(editor, "color_id");
    }

    public static void setColorId(SharedPreferences.Editor editor, int value) {
        put(editor, "color_id", value);
    }

    public static int getPrepareColor() {
        // Prepare phase colour id, an int with an integer resource default.
        return PreferenceHelper.getInt(colorPrepare,
                ResourceUtils.getInteger(R.integer.prepare_default_color_id));
    }

    public static void setPrepareColor(SharedPreferences.Editor editor, int value) {
        put(editor, colorPrepare, value);
    }

    public static int getRestColor() {
        // Rest phase colour id, same int pattern.
        return PreferenceHelper.getInt(colorRest,
                ResourceUtils.getInteger(R.integer.rest_default_color_id));
    }

    public static void setRestColor(SharedPreferences.Editor editor, int value) {
        put(editor, colorRest, value);
    }

    public static int getRestBetweenTabatasColor() {
        // Colour id for rest between tabatas, same int pattern.
        return PreferenceHelper.getInt(colorRestBetweenTabatas,
                ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_color_id));
    }

    public static void setRestBetweenTabatasColor(SharedPreferences.Editor editor, int value) {
        put(editor, colorRestBetweenTabatas, value);
    }

    public static int getWorkColor() {
        // Work phase colour id, same int pattern.
        return PreferenceHelper.getInt(colorWork,
                ResourceUtils.getInteger(R.integer.work_default_color_id));
    }

    public static void setWorkColor(SharedPreferences.Editor editor, int value) {
        put(editor, colorWork, value);
    }

    public static boolean isColoredIntervalsList() {
        // Global switch with a bool resource default; no per-workout form.
        return getBoolean(R.string.key_colored_intervals_list,
                R.bool.colored_intervals_list_default_value);
    }

    public static void setColoredIntervalsList(boolean value) {
        put(null, R.string.key_colored_intervals_list, value);
    }

    public static boolean isColoredProgress() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_colored_progress, R.bool.colored_progress_default_value);
    }

    public static void setColoredProgress(boolean value) {
        put(null, R.string.key_colored_progress, value);
    }

    public static int getCoolDown() {
        // Reads the setup screen's copy under current_ and parses it: stored "15" gives 15,
        // nothing stored gives the resource default, unparsable text gives 0.
        return toInt(getNumber(current(R.string.key_cool_down), R.integer.cool_down_default_value));
    }

    public static String getCoolDown2() {
        // Default values copy under the plain key, returned as text exactly as stored.
        return getNumber(R.string.key_cool_down, R.integer.cool_down_default_value);
    }

    public static void setCoolDown(String value) {
        // Writes the plain key at once; the current_ copy is left untouched.
        put(null, R.string.key_cool_down, value);
    }

    public static void setCoolDown(SharedPreferences.Editor editor, int value) {
        // Stores the number as text, e.g. 15 as "15", because getCoolDown reads a string and
        // parses it with toInt.
        put(editor, current(R.string.key_cool_down), String.valueOf(value));
    }

    public static boolean isCounterSupported() {
        // Literal false default.
        return PreferenceHelper.getBoolean("counter_supported", false);
    }

    public static boolean getCreateSequencesDialogShown() {
        return PreferenceHelper.getBoolean("create_sequences_dialog_shown", false);
    }

    public static void setCreateSequencesDialogShown(SharedPreferences.Editor editor, boolean value) {
        // Editor form under a literal key.
        put(editor, "create_sequences_dialog_shown", value);
    }

    public static boolean getCreateWorkoutsListShortcutDialogShown() {
        return PreferenceHelper.getBoolean("create_workouts_list_shortcut_dialog_shown", false);
    }

    public static void setCreateWorkoutsListShortcutDialogShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "create_workouts_list_shortcut_dialog_shown", value);
    }

    public static boolean getCustomizeIntervalsButtonPressed() {
        return PreferenceHelper.getBoolean("customize_intervals_button_pressed", false);
    }

    public static void setCustomizeIntervalsButtonPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "customize_intervals_button_pressed", value);
    }

    public static boolean getCustomizeIntervalsDialogShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("customize_intervals_dialog_shown", false);
    }

    public static void setCustomizeIntervalsDialogShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "customize_intervals_dialog_shown", value);
    }

    public static boolean isCustomizeIntervalsEnabled() {
        // Literal false default; read only.
        return PreferenceHelper.getBoolean("customize_intervals_enabled", false);
    }

    public static boolean isCustomizeIntervalsInfoShown() {
        return PreferenceHelper.getBoolean("customize_intervals_info_shown", false);
    }

    public static void setCustomizeIntervalsInfoShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "customize_intervals_info_shown", value);
    }

    public static int getCycles() {
        // Same pattern as getCoolDown: the current_ copy parsed with toInt, 0 for text that is not
        // a number.
        return toInt(getNumber(current(R.string.key_cycles), R.integer.cycles_default_value));
    }

    public static String getCycles2() {
        // Default values cycles setting, returned as stored text.
        return getNumber(R.string.key_cycles, R.integer.cycles_default_value);
    }

    public static void setCycles(String value) {
        // Writes the plain key at once.
        put(null, R.string.key_cycles, value);
    }

    public static void setCycles(SharedPreferences.Editor editor, int value) {
        // Writes the working copy under current_, as text.
        put(editor, current(R.string.key_cycles), String.valueOf(value));
    }

    public static boolean isCyclesForCustomIntervals() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_cycles_for_custom_intervals,
                R.bool.cycles_for_custom_intervals_default_value);
    }

    public static boolean isCyclesForCustomIntervals(Tabata tabata) {
        // Override key workout_cycles_for_custom_intervals; falls back to the global switch.
        return bool(tabata, workoutCyclesForCustomIntervals, isCyclesForCustomIntervals());
    }

    public static void setCyclesForCustomIntervals(boolean value) {
        put(null, R.string.key_cycles_for_custom_intervals, value);
    }

    public static long getDeleteUnusedImagesTimestamp() {
        // 0 until updateDeleteUnusedImagesTimestamp has run once.
        return PreferenceHelper.getLong("delete_unused_images_timestamp", 0L);
    }

    public static void updateDeleteUnusedImagesTimestamp() {
        // Stores the current time in milliseconds and applies at once.
        put(null, "delete_unused_images_timestamp", System.currentTimeMillis());
    }

    public static boolean isDeleteWorkoutDialog() {
        // Literal true default: the confirmation is on until setDeleteWorkoutDialog(false) is
        // stored.
        return PreferenceHelper.getBoolean(deleteWorkoutDialog, true);
    }

    public static void setDeleteWorkoutDialog(boolean value) {
        put(null, deleteWorkoutDialog, value);
    }

    public static void setDescriptionCountryCode(SharedPreferences.Editor editor, String value) {
        put(editor, "description_country_code", value);
    }

    public static String getDescriptionLanguage() {
        // Key text from a resource, with null as default when nothing is stored.
        return PreferenceHelper.getString(
                ResourceUtils.getString(R.string.key_voice_description_language), null);
    }

    public static void setDescriptionLanguage(SharedPreferences.Editor editor, String value) {
        // The key resource is resolved through put(editor, int, Object).
        put(editor, R.string.key_voice_description_language, value);
    }

    public static void setDescriptionLanguageCode(SharedPreferences.Editor editor, String value) {
        put(editor, "description_language_code", value);
    }

    public static boolean isDescriptionMultiline() {
        // Literal false default on a key named by a constant.
        return PreferenceHelper.getBoolean(descriptionMultiline, false);
    }

    public static void setDescriptionMultiline(boolean value) {
        put(null, descriptionMultiline, value);
    }

    public static int getDeviceDensityDpi() {
        // 0 until a density is stored.
        return PreferenceHelper.getInt("device_density_dpi", 0);
    }

    public static void setDeviceDensityDpi(SharedPreferences.Editor editor, int value) {
        put(editor, "device_density_dpi", value);
    }

    public static String getDeviceModel() {
        return PreferenceHelper.getString("device_model", "");
    }

    public static void setDeviceModel(SharedPreferences.Editor editor, String value) {
        put(editor, "device_model", value);
    }

    public static boolean getDimScreen() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_dim_screen, R.bool.dim_screen_default_value);
    }

    public static void setDimScreen(boolean value) {
        put(null, R.string.key_dim_screen, value);
    }

    public static int getDisableClickMessageCount() {
        // Count kept as an int; the setter writes a new total.
        return PreferenceHelper.getInt("disable_click_message_count", 0);
    }

    public static void setDisableClickMessageCount(SharedPreferences.Editor editor, int value) {
        put(editor, "disable_click_message_count", value);
    }

    public static boolean isDisableHints() {
        // Literal false default.
        return PreferenceHelper.getBoolean(disableHints, false);
    }

    public static boolean isHintsEnabled() {
        // Negation of isDisableHints: with nothing stored, hints are enabled.
        return !isDisableHints();
    }

    public static void setDisableHints(boolean value) {
        put(null, disableHints, value);
    }

    public static boolean isDisableIntervalsClick() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_disable_intervals_click,
                R.bool.disable_intervals_click_default_value);
    }

    public static boolean isIgnoreIntervalClicksFor(Tabata tabata) {
        // Override key workout_disable_intervals_click; the global switch decides otherwise.
        return bool(tabata, workoutDisableIntervalsClick, isDisableIntervalsClick());
    }

    public static void setDisableIntervalsClick(boolean value) {
        put(null, R.string.key_disable_intervals_click, value);
    }

    public static String getDisableKeyguard() {
        // Text setting with a string resource default; the keyguard value constants above are
        // plain strings to compare with it.
        return getString(R.string.key_disable_keyguard, R.string.default_disable_keyguard);
    }

    public static void setDisableKeyguard(String value) {
        put(null, R.string.key_disable_keyguard, value);
    }

    public static boolean isDisableSwipeToDeleteForWorkouts() {
        // Literal false default.
        return PreferenceHelper.getBoolean(disableSwipeToDeleteForWorkouts, false);
    }

    public static void setDisableSwipeToDeleteForWorkouts(boolean value) {
        put(null, disableSwipeToDeleteForWorkouts, value);
    }

    public static boolean isDisableWorkoutsAnimation() {
        // Literal false default.
        return PreferenceHelper.getBoolean(disableWorkoutsAnimation, false);
    }

    public static void setDisableWorkoutsAnimation(boolean value) {
        put(null, disableWorkoutsAnimation, value);
    }

    public static boolean isDismissKeyguardEnabled() {
        // Literal false default; read only.
        return PreferenceHelper.getBoolean("dismiss_keyguard_enabled", false);
    }

    public static boolean getDoNotRepeatFirstPrepareAndLastCoolDown() {
        // Literal key, but the default comes from a bool resource rather than a literal.
        return PreferenceHelper.getBoolean("do_not_repeat_first_prepare_and_last_cool_down",
                ResourceUtils.getBoolean(R.bool.do_not_repeat_first_prepare_and_last_cool_down_default_value));
    }

    public static void setDoNotRepeatFirstPrepareAndLastCoolDown(SharedPreferences.Editor editor, boolean value) {
        // Editor form under the same literal key the getter reads.
        put(editor, "do_not_repeat_first_prepare_and_last_cool_down", value);
    }

    public static boolean isDontShowIntervalName() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_dont_show_interval_name,
                R.bool.dont_show_interval_name_default_value);
    }

    public static boolean isDontShowIntervalNameFor(Tabata tabata) {
        // Override key workout_dont_show_interval_name.
        return bool(tabata, workoutDontShowIntervalName, isDontShowIntervalName());
    }

    public static void setDontShowIntervalName(boolean value) {
        put(null, R.string.key_dont_show_interval_name, value);
    }

    public static boolean isDontShowIntervalNumber() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_dont_show_interval_number,
                R.bool.dont_show_interval_number_default_value);
    }

    public static boolean isDontShowIntervalNumberFor(Tabata tabata) {
        // Override key workout_dont_show_interval_number; the show-number methods below negate the
        // same lookups.
        return bool(tabata, workoutDontShowIntervalNumber, isDontShowIntervalNumber());
    }

    public static boolean isShowIntervalNumber() {
        // Negates the stored dont-show switch: stored true gives false.
        return !isDontShowIntervalNumber();
    }

    public static boolean isShowIntervalNumberFor(Tabata tabata) {
        // Negates the per-workout lookup: an override of "true" gives false; with no override, the
        // global dont-show value is negated.
        return !bool(tabata, workoutDontShowIntervalNumber, isDontShowIntervalNumber());
    }

    public static void setDontShowIntervalNumber(boolean value) {
        put(null, R.string.key_dont_show_interval_number, value);
    }

    public static boolean isDoubleBackToExit() {
        // Literal false default.
        return PreferenceHelper.getBoolean(doubleBackToExit, false);
    }

    public static void setDoubleBackToExit(boolean value) {
        put(null, doubleBackToExit, value);
    }

    public static boolean getEditButtonPressed() {
        // Literal false default.
        return PreferenceHelper.getBoolean("edit_button_pressed", false);
    }

    public static void setEditButtonPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "edit_button_pressed", value);
    }

    public static SharedPreferences.Editor editTimerState() {
        // A fresh editor for saving timer state: the timer_state_* setters below take it, and one
        // apply by the caller writes them all together. If it is null, each setter given it opens
        // its own editor and applies at once.
        return newEditor();
    }

    public static boolean isShowRepsElapsed() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_elapsed_reps, R.bool.elapsed_reps_default_value);
    }

    public static boolean isShowRepsElapsedFor(Tabata tabata) {
        // Override key workout_elapsed_reps.
        return bool(tabata, KEY_SHOW_REPS_ELAPSED, isShowRepsElapsed());
    }

    public static void setElapsedReps(boolean value) {
        put(null, R.string.key_elapsed_reps, value);
    }

    public static boolean isShowElapsedTime() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_elapsed_time, R.bool.elapsed_time_default_value);
    }

    public static boolean isShowElapsedTimeFor(Tabata tabata) {
        // Override key workout_elapsed_time.
        return bool(tabata, KEY_SHOW_ELAPSED_TIME, isShowElapsedTime());
    }

    public static void setElapsedTime(boolean value) {
        put(null, R.string.key_elapsed_time, value);
    }

    public static boolean isElapsedTotalTime() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_elapsed_total_time, R.bool.elapsed_total_time_default_value);
    }

    public static boolean isElapsedTotalTime(Tabata tabata) {
        // Override key workout_elapsed_total_time.
        return bool(tabata, KEY_SHOW_ELAPSED_TOTAL_TIME, isElapsedTotalTime());
    }

    public static void setElapsedTotalTime(boolean value) {
        put(null, R.string.key_elapsed_total_time, value);
    }

    public static boolean isEmbeddedFont() {
        // Global switch with a bool resource default; canUseCondensedFont returns this value.
        return getBoolean(R.string.key_embedded_font, R.bool.embedded_font_default_value);
    }

    public static void setEmbeddedFont(boolean value) {
        put(null, R.string.key_embedded_font, value);
    }

    public static boolean getEnableMinutesOptionDialogShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("enable_minutes_option_dialog_shown", false);
    }

    public static void setEnableMinutesOptionDialogShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "enable_minutes_option_dialog_shown", value);
    }

    public static int incrementFileId() {
        // Counter that starts at 1: absent reads as 0, plus one, stored and returned.
        return incrementInt("file_id");
    }

    public static void finishSession() {
        // Adds one to finished_sessions_count; the new total is not returned.
        incrementInt("finished_sessions_count");
    }

    public static int getFinishedIntervalsCount() {
        // 0 until a total is stored.
        return PreferenceHelper.getInt("finished_intervals_count", 0);
    }

    public static void setFinishedIntervalsCount(SharedPreferences.Editor editor, int value) {
        put(editor, "finished_intervals_count", value);
    }

    public static int getFinishedTabatasCount() {
        // 0 until a total is stored.
        return PreferenceHelper.getInt("finished_tabatas_count", 0);
    }

    public static void setFinishedTabatasCount(SharedPreferences.Editor editor, int value) {
        put(editor, "finished_tabatas_count", value);
    }

    public static void setFirstCachedImageSize(SharedPreferences.Editor editor, int value) {
        put(editor, "first_cached_image_size", value);
    }

    public static boolean isFitAvailable() {
        // Literal false default; read only.
        return PreferenceHelper.getBoolean("fit_available", false);
    }

    public static boolean isFlagSetting() {
        return PreferenceHelper.getBoolean("flag_setting", false);
    }

    public static void setFourthCachedImageSize(SharedPreferences.Editor editor, int value) {
        put(editor, "fourth_cached_image_size", value);
    }

    public static boolean getGetPremiumDialogShown() {
        // False until setGetPremiumDialogShown stores true.
        return PreferenceHelper.getBoolean("get_premium_dialog_shown", false);
    }

    public static void setGetPremiumDialogShown(SharedPreferences.Editor editor) {
        // Always stores true, into the caller's editor when one is passed.
        put(editor, "get_premium_dialog_shown", true);
    }

    public static boolean isGlobalOptionEnabled() {
        return PreferenceHelper.getBoolean("global_option_enabled", false);
    }

    public static boolean isGoogleFit() {
        // Global switch with a bool resource default; also the fallback of isTrackStatsFor.
        return getBoolean(R.string.key_google_fit, R.bool.google_fit_default_value);
    }

    public static boolean isGoogleFit(Tabata tabata) {
        // Override key workout_google_fit.
        return bool(tabata, workoutGoogleFitKey, isGoogleFit());
    }

    public static void setGoogleFit(boolean value) {
        put(null, R.string.key_google_fit, value);
    }

    public static String getFitActivity(Tabata tabata) {
        // Activity text override under workout_google_fit_activity, else the global one.
        return string(tabata, workoutGoogleFitActivityKey, getGoogleFitActivity());
    }

    public static String getGoogleFitActivity() {
        // Global activity text with a string resource default.
        return getString(R.string.key_google_fit_activity, R.string.default_google_fit_activity);
    }

    public static void setGoogleFitActivity(String value) {
        put(null, R.string.key_google_fit_activity, value);
    }

    public static long getGoogleFitLatestApiCallToGetTokenTimestamp() {
        // 0 when absent, including right after onGoogleFitEnabled removes it.
        return PreferenceHelper.getLong("google_fit_latest_api_call_to_get_token_timestamp", 0L);
    }

    public static void updateGoogleFitLatestApiCallToGetTokenTimestamp() {
        put(null, "google_fit_latest_api_call_to_get_token_timestamp", System.currentTimeMillis());
    }

    public static String getGoogleFitName() {
        // Text with a string resource default.
        return getString(R.string.key_google_fit_name, R.string.default_google_fit_name);
    }

    public static void setGoogleFitName(String value) {
        put(null, R.string.key_google_fit_name, value);
    }

    public static String getGoogleFitSessionIdentifier() {
        // Null when absent.
        return PreferenceHelper.getString("google_fit_session_identifier", null);
    }

    public static boolean hasGoogleFitSessionIdentifier() {
        // Uses TextUtils.isEmpty, so a missing identifier and an empty one both count as not
        // present.
        return !TextUtils.isEmpty(PreferenceHelper.getString("google_fit_session_identifier",
                null));
    }

    public static void setGoogleFitSessionIdentifier(SharedPreferences.Editor editor, String value) {
        put(editor, "google_fit_session_identifier", value);
    }

    public static boolean hasPremium() {
        // Stored flag with a literal false default.
        return PreferenceHelper.getBoolean("has_premium", false);
    }

    public static void setHasPremium(boolean value) {
        put(null, "has_premium", value);
    }

    public static boolean isHelpSetTempo() {
        // Literal true default, so this help stays on until false is stored.
        return PreferenceHelper.getBoolean("help_set_tempo", true);
    }

    public static void setHelpSetTempo(SharedPreferences.Editor editor, boolean value) {
        put(editor, "help_set_tempo", value);
    }

    public static boolean isHelpTempoVoice() {
        // Literal false default.
        return PreferenceHelper.getBoolean("help_tempo_voice", false);
    }

    public static void setHelpTempoVoice(SharedPreferences.Editor editor, boolean value) {
        put(editor, "help_tempo_voice", value);
    }

    public static boolean isHideIntervalsList() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_hide_intervals_list,
                R.bool.hide_intervals_list_default_value);
    }

    public static boolean isHideIntervalsList(Tabata tabata) {
        // Override key workout_hide_intervals_list.
        return bool(tabata, workoutHideIntervalsList, isHideIntervalsList());
    }

    public static void setHideIntervalsList(boolean value) {
        put(null, R.string.key_hide_intervals_list, value);
    }

    public static boolean isHighlightCurrentInterval() {
        // Global switch with a bool resource default; no per-workout form.
        return getBoolean(R.string.key_highlight_current_interval,
                R.bool.highlight_current_interval_default_value);
    }

    public static void setHighlightCurrentInterval(boolean value) {
        put(null, R.string.key_highlight_current_interval, value);
    }

    public static void clearId(SharedPreferences.Editor editor) {
        // Removes id; hasId then returns false and getId returns 0.
        remove(editor, "id");
    }

    public static long getId() {
        // 0 when absent, which getId alone cannot tell from a stored 0.
        return PreferenceHelper.getLong("id", 0L);
    }

    public static boolean hasId() {
        // Presence check, so a stored id of 0 still counts.
        return contains("id");
    }

    public static void setId(SharedPreferences.Editor editor, long value) {
        // Stored with putLong because the value is a long.
        put(editor, "id", value);
    }

    public static String getImageSize() {
        // Text with a string resource default; compare with the image size value constants.
        return getString(R.string.key_image_size, R.string.default_image_size);
    }

    public static void setImageSize(String value) {
        put(null, R.string.key_image_size, value);
    }

    public static boolean isImportUpdateSettings() {
        // Literal false default.
        return PreferenceHelper.getBoolean("import_update_settings", false);
    }

    public static void setImportUpdateSettings(boolean value) {
        put(null, "import_update_settings", value);
    }

    public static boolean isImportUpdateSetupScreen() {
        return PreferenceHelper.getBoolean("import_update_setup_screen", false);
    }

    public static void setImportUpdateSetupScreen(boolean value) {
        put(null, "import_update_setup_screen", value);
    }

    public static boolean isImportUpdateWorkoutEditScreen() {
        return PreferenceHelper.getBoolean("import_update_workout_edit_screen", false);
    }

    public static void setImportUpdateWorkoutEditScreen(boolean value) {
        put(null, "import_update_workout_edit_screen", value);
    }

    public static boolean isImportUpdateWorkoutsList() {
        return PreferenceHelper.getBoolean("import_update_workouts_list", false);
    }

    public static void setImportUpdateWorkoutsList(boolean value) {
        put(null, "import_update_workouts_list", value);
    }

    public static boolean getInitialPreferenceFlag() {
        return PreferenceHelper.getBoolean("initial_preference_flag", false);
    }

    public static boolean isIntervalMarginsEnabled() {
        return PreferenceHelper.getBoolean("interval_margins_enabled", false);
    }

    public static String getIntervals() {
        // Null when absent; hasIntervals also treats empty text as absent.
        return PreferenceHelper.getString("intervals", null);
    }

    public static boolean hasIntervals() {
        // TextUtils.isEmpty, so empty stored text counts as no intervals.
        return !TextUtils.isEmpty(PreferenceHelper.getString("intervals", null));
    }

    public static void resetIntervals(SharedPreferences.Editor editor) {
        // Removes the entry, after which getIntervals returns null.
        remove(editor, "intervals");
    }

    public static void setIntervals(SharedPreferences.Editor editor, String value) {
        // A null value removes the entry through put.
        put(editor, "intervals", value);
    }

    public static int getIntervalsListDisableClickMessageShownCount() {
        // Count kept as an int, replaced by the setter.
        return PreferenceHelper.getInt("intervals_list_disable_click_message_shown_count", 0);
    }

    public static void setIntervalsListDisableClickMessageShownCount(SharedPreferences.Editor editor, int value) {
        put(editor, "intervals_list_disable_click_message_shown_count", value);
    }

    public static int getIntervalsSetsCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("intervals_sets_count", 0);
    }

    public static void setIntervalsSetsCount(SharedPreferences.Editor editor, int value) {
        put(editor, "intervals_sets_count", value);
    }

    public static boolean getIntervalsSkipLastRest() {
        // Literal false default.
        return PreferenceHelper.getBoolean("intervals_skip_last_rest", false);
    }

    public static void setIntervalsSkipLastRest(SharedPreferences.Editor editor, boolean value) {
        put(editor, "intervals_skip_last_rest", value);
    }

    public static String getKeepScreenOn() {
        // Text with a string resource default.
        return getString(R.string.key_keep_screen_on, R.string.default_keep_screen_on);
    }

    public static boolean isKeepScreenOn() {
        // Any stored value other than disabled counts as on, so both all_screens and timer_screen
        // give true.
        return !keepScreenOnDisabled.equals(getKeepScreenOn());
    }

    public static void setKeepScreenOn(String value) {
        put(null, R.string.key_keep_screen_on, value);
    }

    public static boolean isKeyguardWarningEnabled() {
        return PreferenceHelper.getBoolean("keyguard_warning_enabled", false);
    }

    public static boolean isLastTabataEnabled() {
        return PreferenceHelper.getBoolean("last_tabata_enabled", false);
    }

    public static int getLastTabataId() {
        // 0 when absent; hasLastTabataId separates a stored 0 from nothing stored.
        return PreferenceHelper.getInt("last_tabata_id", 0);
    }

    public static boolean hasLastTabataId() {
        // Presence check on last_tabata_id.
        return contains("last_tabata_id");
    }

    public static boolean isLastTabataSelected() {
        return PreferenceHelper.getBoolean("last_tabata_selected", false);
    }

    public static int getLastVersionCode() {
        // Key whats_new_latest_version_code with -1 as default, so a missing value differs from
        // every version code stored.
        return PreferenceHelper.getInt("whats_new_latest_version_code", -1);
    }

    public static void saveLastVersionCode() {
        // Stores AppUtils.getVersionCode() under the key getLastVersionCode reads.
        put(null, "whats_new_latest_version_code", AppUtils.getVersionCode());
    }

    public static int getLatestVersionCode() {
        // A separate key, latest_version_code, with 0 as default.
        return PreferenceHelper.getInt("latest_version_code", 0);
    }

    public static void saveLatestVersionCode() {
        // Stores the running version code under latest_version_code.
        put(null, "latest_version_code", AppUtils.getVersionCode());
    }

    public static boolean isLegacyEnableBluetoothEvents() {
        return PreferenceHelper.getBoolean("legacy_enable_bluetooth_events", false);
    }

    public static boolean isLegacyPinTipShown() {
        return PreferenceHelper.getBoolean("legacy_pin_tip_shown", false);
    }

    public static boolean hasLegacyPremium() {
        return PreferenceHelper.getBoolean("legacy_premium", false);
    }

    public static boolean isLegacyPremiumValid() {
        return PreferenceHelper.getBoolean("legacy_premium_valid", false);
    }

    public static boolean isLegacyShowAllBluetoothValues() {
        return PreferenceHelper.getBoolean("legacy_show_all_bluetooth_values", false);
    }

    public static boolean isLockNotificationButtons() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_lock_notification_buttons,
                R.bool.lock_notification_buttons_default_value);
    }

    public static boolean isLockNotificationButtonsFor(Tabata tabata) {
        // Override key workout_lock_notification_buttons.
        return bool(tabata, workoutLockNotificationButtons, isLockNotificationButtons());
    }

    public static void setLockNotificationButtons(boolean value) {
        put(null, R.string.key_lock_notification_buttons, value);
    }

    public static boolean isLongPress() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_long_press, R.bool.long_press_default_value);
    }

    public static boolean isLongPressFor(Tabata tabata) {
        // Override key workout_long_press.
        return bool(tabata, KEY_LONG_PRESS, isLongPress());
    }

    public static void setLongPress(boolean value) {
        put(null, R.string.key_long_press, value);
    }

    public static boolean isMinutes() {
        // Global minutes switch with a bool resource default.
        return getBoolean(R.string.key_minutes, R.bool.minutes_default_value);
    }

    public static boolean isMinutes(Tabata tabata) {
        // Override key workout_minutes.
        return bool(tabata, workoutMinutes, isMinutes());
    }

    public static boolean isMinutes(Tabata parent, Tabata child) {
        // Parent is asked first: with the parent holding "false" the result is false whatever
        // else; with no parent value and the child holding "true", true; with neither, the global
        // switch.
        return bool(parent, workoutMinutes, bool(child, workoutMinutes, isMinutes()));
    }

    public static void setMinutes(boolean value) {
        put(null, R.string.key_minutes, value);
    }

    public static boolean isMinutesOptionEnabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("minutes_option_enabled", false);
    }

    public static boolean isMinutesOptionOfferShown() {
        return PreferenceHelper.getBoolean("minutes_option_offer_shown", false);
    }

    public static void setMinutesOptionOfferShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "minutes_option_offer_shown", value);
    }

    public static String getModeSetting() {
        return PreferenceHelper.getString("mode_setting", null);
    }

    public static boolean getMusic() {
        // Global music switch with a bool resource default.
        return getBoolean(R.string.key_music, R.bool.music_default_value);
    }

    public static boolean getMusic(Tabata tabata) {
        // Override key workout_music.
        return bool(tabata, workoutMusic, getMusic());
    }

    public static void setMusic(boolean value) {
        put(null, R.string.key_music, value);
    }

    public static String getMusicCoolDown() {
        // Text with a string resource default.
        return getString(R.string.key_music_cool_down, R.string.default_music_cool_down);
    }

    public static String getMusicCoolDown(Tabata tabata) {
        // Override key workout_music_cool_down.
        return string(tabata, workoutMusicCoolDown, getMusicCoolDown());
    }

    public static void setMusicCoolDown(String value) {
        put(null, R.string.key_music_cool_down, value);
    }

    public static String getMusicPrepare() {
        // Text with a string resource default.
        return getString(R.string.key_music_prepare, R.string.default_music_prepare);
    }

    public static String getMusicPrepare(Tabata tabata) {
        // Override key workout_music_prepare.
        return string(tabata, workoutMusicPrepare, getMusicPrepare());
    }

    public static void setMusicPrepare(String value) {
        put(null, R.string.key_music_prepare, value);
    }

    public static String getMusicRest() {
        // Text with a string resource default.
        return getString(R.string.key_music_rest, R.string.default_music_rest);
    }

    public static String getMusicRest(Tabata tabata) {
        // Override key workout_music_rest.
        return string(tabata, workoutMusicRest, getMusicRest());
    }

    public static void setMusicRest(String value) {
        put(null, R.string.key_music_rest, value);
    }

    public static String getMusicRestBetweenTabatas() {
        // Text with a string resource default.
        return getString(R.string.key_music_rest_between_tabatas,
                R.string.default_music_rest_between_tabatas);
    }

    public static String getMusicRestBetweenTabatas(Tabata tabata) {
        // Override key workout_music_rest_between_tabatas.
        return string(tabata, workoutMusicRestBetweenTabatas, getMusicRestBetweenTabatas());
    }

    public static void setMusicRestBetweenTabatas(String value) {
        put(null, R.string.key_music_rest_between_tabatas, value);
    }

    public static String getMusicWork() {
        // Text with a string resource default.
        return getString(R.string.key_music_work, R.string.default_music_work);
    }

    public static String getMusicWork(Tabata tabata) {
        // Override key workout_music_work.
        return string(tabata, workoutMusicWork, getMusicWork());
    }

    public static void setMusicWork(String value) {
        put(null, R.string.key_music_work, value);
    }

    public static boolean isMuted() {
        // Reads muted, the key setTimerStateMuted writes.
        return PreferenceHelper.getBoolean("muted", false);
    }

    public static void setTimerStateMuted(SharedPreferences.Editor editor, boolean value) {
        // Named for timer state but writes the same muted key isMuted reads.
        put(editor, "muted", value);
    }

    public static String getNameSetting() {
        // Null when absent.
        return PreferenceHelper.getString("name_setting", null);
    }

    public static boolean isNeedToAddDemoTabata() {
        // Literal true default: the demo workout is still due until false is stored.
        return PreferenceHelper.getBoolean("need_to_add_demo_tabata", true);
    }

    public static void setNeedToAddDemoTabata(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_add_demo_tabata", value);
    }

    public static boolean getNeedToShowAndroidWearLimitReachedDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_android_wear_limit_reached_dialog", false);
    }

    public static void setNeedToShowAndroidWearLimitReachedDialog(boolean value) {
        put(null, "need_to_show_android_wear_limit_reached_dialog", value);
    }

    public static boolean getNeedToShowCreateSequencesDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_create_sequences_dialog", true);
    }

    public static void setNeedToShowCreateSequencesDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_create_sequences_dialog", value);
    }

    public static boolean getNeedToShowCreateWorkoutsListShortcutDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_create_workouts_list_shortcut_dialog",
                true);
    }

    public static void setNeedToShowCreateWorkoutsListShortcutDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_create_workouts_list_shortcut_dialog", value);
    }

    public static boolean getNeedToShowCustomizeIntervalsDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_customize_intervals_dialog", false);
    }

    public static void setNeedToShowCustomizeIntervalsDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_customize_intervals_dialog", value);
    }

    public static boolean getNeedToShowCyclesForCustomIntervalsDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_cycles_for_custom_intervals_dialog", true);
    }

    public static void setNeedToShowCyclesForCustomIntervalsDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_cycles_for_custom_intervals_dialog", value);
    }

    public static boolean getNeedToShowDisableBackgroundService() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_disable_background_service", true);
    }

    public static void setNeedToShowDisableBackgroundService(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_disable_background_service", value);
    }

    public static boolean getNeedToShowDiscardAllTabataSettingsDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_discard_all_tabata_settings_dialog", true);
    }

    public static void setNeedToShowDiscardAllTabataSettingsDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_discard_all_tabata_settings_dialog", value);
    }

    public static boolean getNeedToShowDismissKeyguardDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_dismiss_keyguard_dialog", true);
    }

    public static void setNeedToShowDismissKeyguardDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_dismiss_keyguard_dialog", value);
    }

    public static boolean getNeedToShowDismissKeyguardUselessCombinationDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_dismiss_keyguard_useless_combination_dialog", true);
    }

    public static void setShowDismissKeyguardUselessCombinationDialog(SharedPreferences.Editor editor, boolean value) {
        // Writes the key getNeedToShowDismissKeyguardUselessCombinationDialog reads, despite the
        // shorter name.
        put(editor, "need_to_show_dismiss_keyguard_useless_combination_dialog", value);
    }

    public static boolean getNeedToShowEditWorkoutHelpDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_edit_workout_help_dialog", true);
    }

    public static void setNeedToShowEditWorkoutHelpDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_edit_workout_help_dialog", value);
    }

    public static boolean getNeedToShowEnableMinutesOptionDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_enable_minutes_option_dialog", false);
    }

    public static void setNeedToShowEnableMinutesOptionDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_enable_minutes_option_dialog", value);
    }

    public static boolean getNeedToShowRate() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_rate", false);
    }

    public static void setNeedToShowRate(boolean value) {
        put(null, "need_to_show_rate", value);
    }

    public static boolean isNeedToShowRemoveAllCustomSoundsDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_remove_all_custom_sounds_dialog", true);
    }

    public static void setNeedToShowRemoveAllCustomSoundsDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_remove_all_custom_sounds_dialog", value);
    }

    public static boolean isNeedToShowRemoveCustomSoundDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_remove_custom_sound_dialog", true);
    }

    public static void setNeedToShowRemoveCustomSoundDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_remove_custom_sound_dialog", value);
    }

    public static boolean getNeedToShowSetShortcutActionDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_set_shortcut_action_dialog", true);
    }

    public static void setNeedToShowSetShortcutActionDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_set_shortcut_action_dialog", value);
    }

    public static boolean isNeedToShowSettingsButtonInCustomSoundsPermissionDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("need_to_show_settings_button_in_custom_sounds_permission_dialog", true);
    }

    public static void setNeedToShowSettingsButtonInCustomSoundsPermissionDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_settings_button_in_custom_sounds_permission_dialog", value);
    }

    public static boolean getNeedToShowSkipLastRestOptionDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_skip_last_rest_option_dialog", false);
    }

    public static void setNeedToShowSkipLastRestOptionDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_skip_last_rest_option_dialog", value);
    }

    public static boolean getNeedToShowSoundSettingsDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_sound_settings_dialog", false);
    }

    public static void setNeedToShowSoundSettingsDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_sound_settings_dialog", value);
    }

    public static boolean getNeedToShowTaskRemovedDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_task_removed_dialog", false);
    }

    public static void setNeedToShowTaskRemovedDialog(boolean value) {
        put(null, "need_to_show_task_removed_dialog", value);
    }

    public static boolean getNeedToShowTtsErrorDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("need_to_show_tts_error_dialog", false);
    }

    public static void setNeedToShowTtsErrorDialog(SharedPreferences.Editor editor, boolean value) {
        put(editor, "need_to_show_tts_error_dialog", value);
    }

    public static boolean getNeverShowBackgroundRestrictedDialog() {
        // Literal false default; the setter writes at once.
        return PreferenceHelper.getBoolean("never_show_background_restricted_dialog", false);
    }

    public static void setNeverShowBackgroundRestrictedDialog(boolean value) {
        put(null, "never_show_background_restricted_dialog", value);
    }

    public static boolean getNeverShowEnableChannelAndroidWearDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("never_show_enable_channel_android_wear_dialog", false);
    }

    public static void setNeverShowEnableChannelAndroidWearDialog(boolean value) {
        put(null, "never_show_enable_channel_android_wear_dialog", value);
    }

    public static boolean getNeverShowEnableChannelBackgroundDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("never_show_enable_channel_background_dialog", false);
    }

    public static void setNeverShowEnableChannelBackgroundDialog(boolean value) {
        put(null, "never_show_enable_channel_background_dialog", value);
    }

    public static boolean getNeverShowEnableChannelGoogleFitErrorDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("never_show_enable_channel_google_fit_error_dialog",
                false);
    }

    public static void setNeverShowEnableChannelGoogleFitErrorDialog(boolean value) {
        put(null, "never_show_enable_channel_google_fit_error_dialog", value);
    }

    public static boolean getNeverShowEnableNotificationsDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean("never_show_enable_notifications_dialog", false);
    }

    public static void setNeverShowEnableNotificationsDialog(boolean value) {
        put(null, "never_show_enable_notifications_dialog", value);
    }

    public static long getNextUpdateCheckTime() {
        // 0 until a check time is stored.
        return PreferenceHelper.getLong("next_update_check_time", 0L);
    }

    public static void setNextUpdateCheckTime(long value) {
        // Stored with putLong because the value is a long.
        put(null, "next_update_check_time", value);
    }

    public static void setShouldOfferMinutesOption(SharedPreferences.Editor editor, boolean value) {
        // Writes offer_minutes_option, read below with a literal true default.
        put(editor, "offer_minutes_option", value);
    }

    public static boolean shouldOfferMinutesOption() {
        // True until false is stored.
        return PreferenceHelper.getBoolean("offer_minutes_option", true);
    }

    public static void setShouldOfferSequences(SharedPreferences.Editor editor, boolean value) {
        // Writes offer_sequences.
        put(editor, "offer_sequences", value);
    }

    public static boolean shouldOfferSequences() {
        // True until false is stored.
        return PreferenceHelper.getBoolean("offer_sequences", true);
    }

    public static void setShouldOfferSkipLastRest(SharedPreferences.Editor editor, boolean value) {
        // Writes offer_skip_last_rest.
        put(editor, "offer_skip_last_rest", value);
    }

    public static boolean shouldOfferSkipLastRest() {
        // True until false is stored.
        return PreferenceHelper.getBoolean("offer_skip_last_rest", true);
    }

    /** A new Google Fit connection asks for its token at once. */
    public static void onGoogleFitEnabled() {
        // After removal, getGoogleFitLatestApiCallToGetTokenTimestamp returns 0.
        remove(null, "google_fit_latest_api_call_to_get_token_timestamp");
    }

    public static boolean isOpenTimerScreenAfterFinish() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_open_timer_screen_after_finish,
                R.bool.open_timer_screen_after_finish_default_value);
    }

    public static boolean isOpenTimerScreenAfterFinish(Tabata tabata) {
        // Override key workout_open_timer_screen_after_finish.
        return bool(tabata, KEY_OPEN_TIMER_SCREEN_AFTER_FINISH, isOpenTimerScreenAfterFinish());
    }

    public static void setOpenTimerScreenAfterFinish(boolean value) {
        put(null, R.string.key_open_timer_screen_after_finish, value);
    }

    public static String getOrientation() {
        // Text with a string resource default; compare with the orientation constants.
        return getString(R.string.key_orientation, R.string.default_orientation);
    }

    public static void setOrientation(String value) {
        put(null, R.string.key_orientation, value);
    }

    public static boolean isOtherSettingsOpened() {
        // Literal false default.
        return PreferenceHelper.getBoolean("other_settings_opened", false);
    }

    public static void setOtherSettingsOpened(SharedPreferences.Editor editor, boolean value) {
        put(editor, "other_settings_opened", value);
    }

    public static boolean isOtherSettingsPressed() {
        // Literal false default.
        return PreferenceHelper.getBoolean("other_settings_pressed", false);
    }

    public static void setOtherSettingsPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "other_settings_pressed", value);
    }

    public static boolean isPauseAfterEachInterval() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_pause_after_each_interval,
                R.bool.pause_after_each_interval_default_value);
    }

    public static boolean isPauseAfterEachInterval(Tabata tabata) {
        // Override key workout_pause_after_each_interval.
        return bool(tabata, workoutPauseAfterEachInterval, isPauseAfterEachInterval());
    }

    public static void setPauseAfterEachInterval(boolean value) {
        put(null, R.string.key_pause_after_each_interval, value);
    }

    public static boolean isPauseDelayDisabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("pause_delay_disabled", false);
    }

    public static boolean isPausedOnLeave() {
        // Literal false default.
        return PreferenceHelper.getBoolean("paused_on_leave", false);
    }

    public static void setPausedOnLeave(SharedPreferences.Editor editor, boolean value) {
        put(editor, "paused_on_leave", value);
    }

    public static int getPremiumTrialCount() {
        // 0 when absent; nothing in this class writes it.
        return PreferenceHelper.getInt("premium_trial_count", 0);
    }

    public static String getPrepare() {
        // Unlike getCoolDown, the name without a 2 here returns the Default values text under the
        // plain key, and getPrepare2 returns the parsed current_ copy.
        return getNumber(R.string.key_prepare, R.integer.prepare_default_value);
    }

    public static int getPrepare2() {
        // current_ copy parsed by toInt: "10" gives 10, text that is not a number gives 0.
        return toInt(getNumber(current(R.string.key_prepare), R.integer.prepare_default_value));
    }

    public static void setPrepare(String value) {
        // Writes the plain key at once.
        put(null, R.string.key_prepare, value);
    }

    public static void setPrepare(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_prepare), String.valueOf(value));
    }

    public static void setPrepareSoundChanged(SharedPreferences.Editor editor, boolean value) {
        put(editor, "prepare_sound_changed", value);
    }

    public static void setPrepareSoundHandled(SharedPreferences.Editor editor, boolean value) {
        put(editor, "prepare_sound_handled", value);
    }

    public static boolean isPrevNextAvailable() {
        return PreferenceHelper.getBoolean("prev_next_available", false);
    }

    public static boolean isPrevNextDelay() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_prev_next_delay, R.bool.prev_next_delay_default_value);
    }

    public static boolean isPrevNextDelay(Tabata tabata) {
        // Override key workout_prev_next_delay.
        return bool(tabata, workoutPrevNextDelay, isPrevNextDelay());
    }

    public static void setPrevNextDelay(boolean value) {
        put(null, R.string.key_prev_next_delay, value);
    }

    public static boolean isPrevNextDelayCountdown() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_prev_next_delay_countdown,
                R.bool.prev_next_delay_countdown_default_value);
    }

    public static boolean isPrevNextDelayCountdown(Tabata tabata) {
        // Override key workout_prev_next_delay_countdown.
        return bool(tabata, workoutPrevNextDelayCountdown, isPrevNextDelayCountdown());
    }

    public static void setPrevNextDelayCountdown(boolean value) {
        put(null, R.string.key_prev_next_delay_countdown, value);
    }

    public static boolean isPrevNextDelayIgnoreReps() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_prev_next_delay_ignore_reps,
                R.bool.prev_next_delay_ignore_reps_default_value);
    }

    public static boolean isPrevNextDelayIgnoreReps(Tabata tabata) {
        // Override key workout_prev_next_delay_ignore_reps.
        return bool(tabata, workoutPrevNextDelayIgnoreReps, isPrevNextDelayIgnoreReps());
    }

    public static void setPrevNextDelayIgnoreReps(boolean value) {
        put(null, R.string.key_prev_next_delay_ignore_reps, value);
    }

    public static String getPrevNextDelayTime() {
        // Number kept as text, with an integer resource default turned into text by getNumber.
        return getNumber(R.string.key_prev_next_delay_time,
                R.integer.prev_next_delay_time_default_value);
    }

    public static String getPrevNextDelayTime(Tabata tabata) {
        // The override is returned as stored text, not parsed.
        return string(tabata, workoutPrevNextDelayTime, getPrevNextDelayTime());
    }

    public static void setPrevNextDelayTime(String value) {
        put(null, R.string.key_prev_next_delay_time, value);
    }

    public static boolean isPrevNextDisabled(Tabata tabata) {
        // Both the override key and the global key are literals; the global defaults to false.
        return bool(tabata, "workout_prev_next_disabled",
                PreferenceHelper.getBoolean("prev_next_disabled", false));
    }

    public static int getPreviewDialogMaxImageHeightLandscape() {
        // 0 until a height is stored.
        return PreferenceHelper.getInt("preview_dialog_max_image_height_landscape", 0);
    }

    public static void setPreviewDialogMaxImageHeightLandscape(SharedPreferences.Editor editor, int value) {
        put(editor, "preview_dialog_max_image_height_landscape", value);
    }

    public static int getPreviewDialogMaxImageHeightPortrait() {
        // 0 until a height is stored.
        return PreferenceHelper.getInt("preview_dialog_max_image_height_portrait", 0);
    }

    public static void setPreviewDialogMaxImageHeightPortrait(SharedPreferences.Editor editor, int value) {
        put(editor, "preview_dialog_max_image_height_portrait", value);
    }

    public static String getPrice12Months() {
        // Price text; a string resource supplies it until a stored price replaces it.
        return PreferenceHelper.getString("price_12_months", ResourceUtils.getString(R.string.default_price_get_premium_sub_12_months));
    }

    public static void setPriceGetPremiumSub12Months(String value) {
        put(null, "price_12_months", value);
    }

    public static long getPrice12MonthsAmount() {
        // Amount read as a long, with an integer resource default widened to long.
        return PreferenceHelper.getLong("price_12_months_amount", ResourceUtils.getInteger(R.integer.default_price_get_premium_sub_12_months_micros));
    }

    public static void setPriceGetPremiumSub12MonthsMicros(long value) {
        // Stored with putLong because the value is a long, matching the getLong read above.
        put(null, "price_12_months_amount", value);
    }

    public static String getPrice1Month() {
        // Price text with a string resource default.
        return PreferenceHelper.getString("price_1_month", ResourceUtils.getString(R.string.default_price_get_premium_sub_1_month));
    }

    public static void setPriceGetPremiumSub1Month(String value) {
        put(null, "price_1_month", value);
    }

    public static long getPrice1MonthAmount() {
        // Amount as a long, integer resource default widened.
        return PreferenceHelper.getLong("price_1_month_amount", ResourceUtils.getInteger(R.integer.default_price_get_premium_sub_1_month_micros));
    }

    public static void setPriceGetPremiumSub1MonthMicros(long value) {
        put(null, "price_1_month_amount", value);
    }

    public static String getPrice3Months() {
        // Price text with a string resource default.
        return PreferenceHelper.getString("price_3_months", ResourceUtils.getString(R.string.default_price_get_premium_sub_3_months));
    }

    public static void setPriceGetPremiumSub3Months(String value) {
        put(null, "price_3_months", value);
    }

    public static long getPrice3MonthsAmount() {
        // Amount as a long, integer resource default widened.
        return PreferenceHelper.getLong("price_3_months_amount", ResourceUtils.getInteger(R.integer.default_price_get_premium_sub_3_months_micros));
    }

    public static void setPriceGetPremiumSub3MonthsMicros(long value) {
        put(null, "price_3_months_amount", value);
    }

    public static String getPrice6Months() {
        // Price text with a string resource default.
        return PreferenceHelper.getString("price_6_months", ResourceUtils.getString(R.string.default_price_get_premium_sub_6_months));
    }

    public static void setPriceGetPremiumSub6Months(String value) {
        put(null, "price_6_months", value);
    }

    public static long getPrice6MonthsAmount() {
        // Amount as a long, integer resource default widened.
        return PreferenceHelper.getLong("price_6_months_amount", ResourceUtils.getInteger(R.integer.default_price_get_premium_sub_6_months_micros));
    }

    public static void setPriceGetPremiumSub6MonthsMicros(long value) {
        put(null, "price_6_months_amount", value);
    }

    public static String getPriceOneTime() {
        // Price text with a string resource default.
        return PreferenceHelper.getString("price_one_time", ResourceUtils.getString(R.string.default_price_get_premium));
    }

    public static void setPriceGetPremium(String value) {
        put(null, "price_one_time", value);
    }

    public static boolean hasPricesBeenSet() {
        // Literal false default.
        return PreferenceHelper.getBoolean("prices_been_set", false);
    }

    public static void setPricesHaveBeenSet(boolean value) {
        put(null, "prices_been_set", value);
    }

    public static boolean getPrimaryIntervalOption(Tabata tabata) {
        // Literal keys for both the override and the global switch, which defaults to false.
        return bool(tabata, "workout_primary_interval_option",
                PreferenceHelper.getBoolean("primary_interval_option", false));
    }

    public static boolean getRateAppClicked() {
        // False until setRateAppClicked stores true.
        return PreferenceHelper.getBoolean("rate_app_clicked", false);
    }

    public static void setRateAppClicked(SharedPreferences.Editor editor) {
        // Always stores true.
        put(editor, "rate_app_clicked", true);
    }

    public static boolean isRateDisabled() {
        return PreferenceHelper.getBoolean("rate_disabled", false);
    }

    public static boolean isRateDone() {
        // Literal false default.
        return PreferenceHelper.getBoolean("rate_done", false);
    }

    public static void setRateDone(boolean value) {
        put(null, "rate_done", value);
    }

    public static boolean isRateEnabled() {
        return PreferenceHelper.getBoolean("rate_enabled", false);
    }

    public static long getRateError() {
        // 0 until updateRateErrorTime stores the current time in milliseconds.
        return PreferenceHelper.getLong("rate_error", 0L);
    }

    public static void updateRateErrorTime() {
        put(null, "rate_error", System.currentTimeMillis());
    }

    public static int getRateLatestVersionCode() {
        // 0 until updateRateLatestVersionCode stores the running version code.
        return PreferenceHelper.getInt("rate_latest_version_code", 0);
    }

    public static void updateRateLatestVersionCode() {
        put(null, "rate_latest_version_code", AppUtils.getVersionCode());
    }

    public static int getRateNumberShows() {
        // Counter kept as an int; incrementRateNumberShows adds to it.
        return PreferenceHelper.getInt("rate_number_shows", 0);
    }

    public static void incrementRateNumberShows() {
        // Through incrementInt: the first call stores 1.
        incrementInt("rate_number_shows");
    }

    public static int getRateNumberShowsToday() {
        // 0 until the setter stores a count.
        return PreferenceHelper.getInt("rate_number_shows_today", 0);
    }

    public static void setRateNumberShowsToday(int value) {
        put(null, "rate_number_shows_today", value);
    }

    public static boolean isRateShowAgainLater() {
        return PreferenceHelper.getBoolean("rate_show_again_later", false);
    }

    public static void setRateShowAgainLater(boolean value) {
        put(null, "rate_show_again_later", value);
    }

    public static boolean isRateShowTomorrow() {
        return PreferenceHelper.getBoolean("rate_show_tomorrow", false);
    }

    public static long getRateShownTimestamp() {
        // 0 until setRateShownTimestampNow runs.
        return PreferenceHelper.getLong("rate_shown_timestamp", 0L);
    }

    public static void setRateShownTimestampNow() {
        put(null, "rate_shown_timestamp", System.currentTimeMillis());
    }

    public static int getRateStep() {
        // 0 until a step is stored.
        return PreferenceHelper.getInt("rate_step", 0);
    }

    public static void setRateStep(int value) {
        put(null, "rate_step", value);
    }

    public static int getRepsModeClickNextMessageShownCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("reps_mode_click_next_message_shown_count", 0);
    }

    public static void setRepsModeClickNextMessageShownCount(SharedPreferences.Editor editor, int value) {
        put(editor, "reps_mode_click_next_message_shown_count", value);
    }

    public static void setResetDone(SharedPreferences.Editor editor, boolean value) {
        put(editor, "reset_done", value);
    }

    public static void setResetPending(SharedPreferences.Editor editor, boolean value) {
        put(editor, "reset_pending", value);
    }

    public static int getRest() {
        // current_ copy parsed by toInt, resource default when absent, 0 for non-numeric text.
        return toInt(getNumber(current(R.string.key_rest), R.integer.rest_default_value));
    }

    public static String getRest2() {
        // Default values copy under the plain key, as stored text.
        return getNumber(R.string.key_rest, R.integer.rest_default_value);
    }

    public static void setRest(String value) {
        // Writes the plain key at once.
        put(null, R.string.key_rest, value);
    }

    public static void setRest(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_rest), String.valueOf(value));
    }

    public static boolean isRestBetweenSets() {
        // Literal false default.
        return PreferenceHelper.getBoolean("rest_between_sets", false);
    }

    public static int getRestBetweenTabatas() {
        // current_ copy parsed by toInt, like getRest.
        return toInt(getNumber(current(R.string.key_rest_between_tabatas),
                R.integer.rest_between_tabatas_default_value));
    }

    public static String getRestBetweenTabatas2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_rest_between_tabatas,
                R.integer.rest_between_tabatas_default_value);
    }

    public static void setRestBetweenTabatas(String value) {
        put(null, R.string.key_rest_between_tabatas, value);
    }

    public static void setRestBetweenTabatas(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_rest_between_tabatas), String.valueOf(value));
    }

    public static String getRestDescription() {
        // Working copy under current_, with the description's string resource default when absent.
        return PreferenceHelper.getString(current(R.string.key_rest_description),
                ResourceUtils.getString(R.string.default_rest_description));
    }

    public static String getRestDescription2() {
        // Default values copy under the plain key.
        return getString(R.string.key_rest_description, R.string.default_rest_description);
    }

    public static void setRestDescription(String value) {
        // Writes the plain key at once.
        put(null, R.string.key_rest_description, value);
    }

    public static void setRestDescription(SharedPreferences.Editor editor, String value) {
        // A null value removes the working copy, after which getRestDescription gives the resource
        // default.
        put(editor, current(R.string.key_rest_description), value);
    }

    public static String getRestImage() {
        // Null when absent.
        return PreferenceHelper.getString("rest_image", null);
    }

    public static void setRestImage(SharedPreferences.Editor editor, String value) {
        put(editor, "rest_image", value);
    }

    public static int getRestRepsBpm() {
        // current_ copy parsed by toInt.
        return toInt(getNumber(current(R.string.key_rest_reps_bpm), R.integer.rest_reps_bpm_default_value));
    }

    public static String getRestRepsBpm2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_rest_reps_bpm, R.integer.rest_reps_bpm_default_value);
    }

    public static void setRestRepsBpm(String value) {
        put(null, R.string.key_rest_reps_bpm, value);
    }

    public static void setRestRepsBpm(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_rest_reps_bpm), String.valueOf(value));
    }

    public static int getRestRepsCount() {
        // current_ copy parsed by toInt.
        return toInt(getNumber(current(R.string.key_rest_reps_count),
                R.integer.rest_reps_count_default_value));
    }

    public static String getRestRepsCount2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_rest_reps_count, R.integer.rest_reps_count_default_value);
    }

    public static void setRestRepsCount(String value) {
        put(null, R.string.key_rest_reps_count, value);
    }

    public static void setRestRepsCount(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_rest_reps_count), String.valueOf(value));
    }

    public static boolean getRestRepsMode() {
        // Default values switch under the plain key.
        return getBoolean(R.string.key_rest_reps_mode, R.bool.rest_reps_mode_default_value);
    }

    public static boolean isRestRepsMode() {
        // Working copy under current_, with the same bool resource default as getRestRepsMode.
        return PreferenceHelper.getBoolean(current(R.string.key_rest_reps_mode),
                ResourceUtils.getBoolean(R.bool.rest_reps_mode_default_value));
    }

    public static void setRestRepsMode(boolean value) {
        put(null, R.string.key_rest_reps_mode, value);
    }

    public static void setRestRepsMode(SharedPreferences.Editor editor, boolean value) {
        // Stored as a boolean, unlike the numeric working copies, which are text.
        put(editor, current(R.string.key_rest_reps_mode), value);
    }

    public static boolean isRestoreDefaultValuesDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean(restoreDefaultValuesDialog, true);
    }

    public static void setRestoreDefaultValuesDialog(boolean value) {
        put(null, restoreDefaultValuesDialog, value);
    }

    public static boolean hasSecondAction() {
        // Presence of the workouts_list_no_main_screen_action key, whatever its value.
        return contains(R.string.key_workouts_list_no_main_screen_action);
    }

    public static void setSecondAction(String value) {
        // Same write as setWorkoutsListNoMainScreenAction, applied at once.
        setWorkoutsListNoMainScreenAction(value);
    }

    public static void setSecondCachedImageSize(SharedPreferences.Editor editor, int value) {
        put(editor, "second_cached_image_size", value);
    }

    public static void setSecondResetDone(SharedPreferences.Editor editor, boolean value) {
        put(editor, "second_reset_done", value);
    }

    public static void setSecondResetPending(SharedPreferences.Editor editor, boolean value) {
        put(editor, "second_reset_pending", value);
    }

    public static boolean getSecondaryIntervalOption(Tabata tabata) {
        // Literal keys for override and global, global defaulting to false.
        return bool(tabata, "workout_secondary_interval_option",
                PreferenceHelper.getBoolean("secondary_interval_option", false));
    }

    public static int getSequence2WorkoutsMessageShownCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("sequence_2_workouts_message_shown_count", 0);
    }

    public static void setSequence2WorkoutsMessageShownCount(SharedPreferences.Editor editor, int value) {
        put(editor, "sequence_2_workouts_message_shown_count", value);
    }

    public static void setSequenceResetDone(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sequence_reset_done", value);
    }

    public static void setSequenceResetPending(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sequence_reset_pending", value);
    }

    public static boolean isSequenceSavingAllowed() {
        // True with premium from PurchaseManager; without it, only if the stored flag is true.
        return PurchaseManager.hasPremium() || PreferenceHelper.getBoolean("sequence_saving_allowed", false);
    }

    public static boolean isSequencesOfferShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("sequences_offer_shown", false);
    }

    public static void setSequencesOfferShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sequences_offer_shown", value);
    }

    public static boolean isSetCycleEnabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("set_cycle_enabled", false);
    }

    public static boolean isSetCycleEnabledFor(Tabata tabata) {
        // Override key workout_set_cycle_enabled.
        return bool(tabata, KEY_SET_CYCLE_ENABLED, isSetCycleEnabled());
    }

    public static String getSetDescriptions() {
        // Null when absent.
        return PreferenceHelper.getString("set_descriptions", null);
    }

    public static boolean hasSetDescriptions() {
        // TextUtils.isEmpty, so empty stored text counts as none.
        return !TextUtils.isEmpty(PreferenceHelper.getString("set_descriptions", null));
    }

    public static void setSetDescriptions(SharedPreferences.Editor editor, String value) {
        put(editor, "set_descriptions", value);
    }

    public static String getSetImages() {
        // Null when absent.
        return PreferenceHelper.getString("set_images", null);
    }

    public static void setSetImages(SharedPreferences.Editor editor, String value) {
        put(editor, "set_images", value);
    }

    public static boolean isSetsCountButtonPressed() {
        // Literal false default.
        return PreferenceHelper.getBoolean("sets_count_button_pressed", false);
    }

    public static void setSetsCountButtonPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sets_count_button_pressed", value);
    }

    /**
     * Stores the value in the workout's own settings and saves the workout when it is in the
     * list. A null value removes the setting.
     */
    public static void putSetting(Tabata tabata, String key, String value) {
        // A null workout is ignored; nothing is stored or saved.
        if (tabata == null) {
            return;
        }
        // null goes through removeSettings, which saves only if the key was present.
        if (value == null) {
            removeSettings(tabata, key);
            return;
        }
        // Creates the map on first use so a workout without overrides can take one.
        if (tabata.settings == null) {
            tabata.settings = new HashMap<>();
        }
        tabata.settings.put(key, value);
        // Saves even when the new value equals the old one.
        save(tabata);
    }

    public static void removeSetting(Tabata tabata, String key) {
        // Single-key form of removeSettings.
        removeSettings(tabata, key);
    }

    public static void setSetting(Tabata tabata, String key, String value) {
        // Same as putSetting.
        putSetting(tabata, key, value);
    }

    public static void notifySettingChanged(SharedPreferences.Editor editor, boolean value) {
        put(editor, "setting_changed", value);
    }

    public static void clearSettings(Tabata tabata) {
        // Saves only when something was cleared; an empty or absent map is left as is.
        if (tabata != null && tabata.settings != null && !tabata.settings.isEmpty()) {
            tabata.settings.clear();
            save(tabata);
        }
    }

    /** Saves a workout of the list after a change of its settings. */
    private static void save(Tabata tabata) {
        // A workout not in the stored list gives a negative index and is changed in memory only.
        int position = TabataStorage.indexOfId(tabata.id);
        if (position >= 0) {
            TabataStorage.update(tabata, position, false, false);
        }
    }

    public static void removeSettings(Tabata tabata, String... keys) {
        // A null workout or missing map means nothing to remove and no save.
        if (tabata == null || tabata.settings == null) {
            return;
        }
        boolean changed = false;
        for (String key : keys) {
            // Map.remove returns the old value, non-null when the key was held; changed collects
            // this over all keys, so removing only absent keys causes no save.
            changed |= tabata.settings.remove(key) != null;
        }
        if (changed) {
            save(tabata);
        }
    }

    public static boolean isWearDoNotVibrate() {
        // Global switch with a bool resource default; resetWearVibrationOptions removes it.
        return getBoolean(R.string.key_setup_android_wear_do_not_vibrate_on_this_device,
                R.bool.setup_android_wear_do_not_vibrate_on_this_device_default_value);
    }

    public static void setWearDoNotVibrate(boolean value) {
        put(null, R.string.key_setup_android_wear_do_not_vibrate_on_this_device, value);
    }

    public static boolean isSetupAndroidWearEverySecond() {
        // Global switch; resetWearVibrationOptions removes it.
        return getBoolean(R.string.key_setup_android_wear_every_second,
                R.bool.setup_android_wear_every_second_default_value);
    }

    public static void setSetupAndroidWearEverySecond(boolean value) {
        put(null, R.string.key_setup_android_wear_every_second, value);
    }

    public static String getVibrationFourth() {
        // Text under key_setup_android_wear_finish with a string resource default;
        // resetWearVibrationPatterns removes it.
        return getString(R.string.key_setup_android_wear_finish,
                R.string.default_setup_android_wear_finish);
    }

    public static void setVibrationFourth(String value) {
        put(null, R.string.key_setup_android_wear_finish, value);
    }

    public static String getSetupAndroidWearInlineAction() {
        // Text with a string resource default; resetWearActionOptions removes it.
        return getString(R.string.key_setup_android_wear_inline_action,
                R.string.default_setup_android_wear_inline_action);
    }

    public static void setSetupAndroidWearInlineAction(String value) {
        put(null, R.string.key_setup_android_wear_inline_action, value);
    }

    public static boolean isWearMaxPriority() {
        // Global switch; resetWearNotificationOptions removes it.
        return getBoolean(R.string.key_setup_android_wear_max_priority,
                R.bool.setup_android_wear_max_priority_default_value);
    }

    public static void setWearMaxPriority(boolean value) {
        put(null, R.string.key_setup_android_wear_max_priority, value);
    }

    public static String getVibrationFirst() {
        // Text under key_setup_android_wear_prepare; resetWearVibrationPatterns removes it.
        return getString(R.string.key_setup_android_wear_prepare,
                R.string.default_setup_android_wear_prepare);
    }

    public static void setVibrationFirst(String value) {
        put(null, R.string.key_setup_android_wear_prepare, value);
    }

    public static String getVibrationThird() {
        // Text under key_setup_android_wear_rest; resetWearVibrationPatterns removes it.
        return getString(R.string.key_setup_android_wear_rest,
                R.string.default_setup_android_wear_rest);
    }

    public static void setVibrationThird(String value) {
        put(null, R.string.key_setup_android_wear_rest, value);
    }

    public static String getVibrationSecond() {
        // Text under key_setup_android_wear_work; resetWearVibrationPatterns removes it.
        return getString(R.string.key_setup_android_wear_work,
                R.string.default_setup_android_wear_work);
    }

    public static void setVibrationSecond(String value) {
        put(null, R.string.key_setup_android_wear_work, value);
    }

    public static String getShortcutAction() {
        // Text with a string resource default.
        return getString(R.string.key_shortcut_action, R.string.default_shortcut_action);
    }

    public static void setShortcutAction(String value) {
        put(null, R.string.key_shortcut_action, value);
    }

    public static void setShortcutWorkoutsListAdded(SharedPreferences.Editor editor, boolean value) {
        put(editor, "shortcut_workouts_list_added", value);
    }

    public static void setShortcutWorkoutsListClicked(SharedPreferences.Editor editor, boolean value) {
        put(editor, "shortcut_workouts_list_clicked", value);
    }

    public static boolean isShortcutsOnMainScreen() {
        // Negation: true while the no-main-screen switch is off.
        return !isShortcutWorkoutsListNoMainScreen();
    }

    public static boolean isShortcutWorkoutsListNoMainScreen() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_shortcut_workouts_list_no_main_screen,
                R.bool.shortcut_workouts_list_no_main_screen_default_value);
    }

    public static void setShortcutWorkoutsListNoMainScreen(boolean value) {
        put(null, R.string.key_shortcut_workouts_list_no_main_screen, value);
    }

    public static boolean isShowCounter() {
        // Literal false default.
        return PreferenceHelper.getBoolean("show_counter", false);
    }

    public static boolean isShowCounterFor(Tabata tabata) {
        // Override key workout_show_counter.
        return bool(tabata, KEY_SHOW_COUNTER, isShowCounter());
    }

    public static void setShouldShowCustomizeIntervalsInfo(SharedPreferences.Editor editor, boolean value) {
        put(editor, "show_customize_intervals_info", value);
    }

    public static boolean shouldShowCustomizeIntervalsInfo() {
        // Literal true default.
        return PreferenceHelper.getBoolean("show_customize_intervals_info", true);
    }

    public static boolean isShowFraction() {
        // Literal false default.
        return PreferenceHelper.getBoolean("show_fraction", false);
    }

    public static boolean isShowFractionFor(Tabata tabata) {
        // Override key workout_show_fraction.
        return bool(tabata, KEY_SHOW_FRACTION, isShowFraction());
    }

    public static void setShowIntervalTimeTooltip(SharedPreferences.Editor editor, boolean value) {
        put(editor, "show_interval_time_tooltip", value);
    }

    public static boolean shouldShowIntervalTimeTooltip() {
        // Literal true default.
        return PreferenceHelper.getBoolean("show_interval_time_tooltip", true);
    }

    public static boolean isShowListOfIntervalsButtonPressed() {
        // Literal false default.
        return PreferenceHelper.getBoolean("show_list_of_intervals_button_pressed", false);
    }

    public static void setShowListOfIntervalsButtonPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "show_list_of_intervals_button_pressed", value);
    }

    public static boolean isShowProgressBar() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_show_progress_bar, R.bool.show_progress_bar_default_value);
    }

    public static boolean isShowProgressFor(Tabata tabata) {
        // Override key workout_show_progress_bar.
        return bool(tabata, workoutShowProgressBar, isShowProgressBar());
    }

    public static void setShowProgressBar(boolean value) {
        put(null, R.string.key_show_progress_bar, value);
    }

    public static boolean showRemainingTime() {
        // Literal false default.
        return PreferenceHelper.getBoolean("show_remaining_time", false);
    }

    public static boolean showRemainingTime(Tabata tabata) {
        // Override key workout_show_remaining_time as a literal.
        return bool(tabata, "workout_show_remaining_time", showRemainingTime());
    }

    public static void setShowSetTitleTooltip(SharedPreferences.Editor editor, boolean value) {
        put(editor, "show_set_title_tooltip", value);
    }

    public static boolean shouldShowSetTitleTooltip() {
        // Literal true default.
        return PreferenceHelper.getBoolean("show_set_title_tooltip", true);
    }

    public static void setShouldShowSoundSettingsHint(SharedPreferences.Editor editor, boolean value) {
        put(editor, "show_sound_settings_hint", value);
    }

    public static boolean shouldShowSoundSettingsHint() {
        // Literal true default.
        return PreferenceHelper.getBoolean("show_sound_settings_hint", true);
    }

    public static boolean isShowTotalTime() {
        // Literal false default.
        return PreferenceHelper.getBoolean("show_total_time", false);
    }

    public static boolean isShowTotalTimeFor(Tabata tabata) {
        // Override key workout_show_total_time.
        return bool(tabata, KEY_SHOW_TOTAL_TIME, isShowTotalTime());
    }

    public static boolean shouldShowWearPremiumDialog() {
        // Literal true default.
        return PreferenceHelper.getBoolean("show_wear_premium_dialog", true);
    }

    public static int getShownAdCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("shown_ad_count", 0);
    }

    public static void setShownAdCount(int value) {
        put(null, "shown_ad_count", value);
    }

    public static boolean isShuffleSequenceDialog() {
        // Literal false default.
        return PreferenceHelper.getBoolean(shuffleSequenceDialog, false);
    }

    public static void setShuffleSequenceDialog(boolean value) {
        put(null, shuffleSequenceDialog, value);
    }

    /**
     * The workout settings screen's skip-last-rest switch (keyWorkoutSkipLastRest) shows the negation
     * of this, so this is "the last rest is kept" and the switch shows the stored value.
     */
    public static boolean isSkipFirstRest(Tabata tabata) {
        return !isSkipLastSetRest(tabata);
    }

    public static void setSkipFirstRestChanged(SharedPreferences.Editor editor, boolean value) {
        put(editor, "skip_first_rest_changed", value);
    }

    public static void setSkipFirstRestHandled(SharedPreferences.Editor editor, boolean value) {
        put(editor, "skip_first_rest_handled", value);
    }

    public static boolean isLastRestEnabled(Tabata parent, Tabata child) {
        return isSkipLastRest(parent, child);
    }

    public static boolean isLastRestIntervalEnabled() {
        return isSkipLastSetRest();
    }

    public static boolean isSkipLastRest(Tabata parent, Tabata child) {
        // Lookup order: parent's workout_skip_last_rest, then the child's, then the global switch.
        // With no parent value, a child value of "true" and a global false, the result is true.
        return bool(parent, keyWorkoutSkipLastRest, bool(child, keyWorkoutSkipLastRest,
                isSkipLastSetRest()));
    }

    public static boolean isSkipLastSetRest() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_skip_last_rest, R.bool.skip_last_rest_default_value);
    }

    public static boolean isSkipLastSetRest(Tabata tabata) {
        // Single-workout lookup of workout_skip_last_rest; isSkipFirstRest negates it.
        return bool(tabata, keyWorkoutSkipLastRest, isSkipLastSetRest());
    }

    public static void setSkipLastRest(boolean value) {
        put(null, R.string.key_skip_last_rest, value);
    }

    public static boolean isSkipLastRestBeforeRestBetweenSets() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_skip_last_rest_before_rest_between_sets,
                R.bool.skip_last_rest_before_rest_between_sets_default_value);
    }

    public static boolean isSkipLastRestBeforeRestBetweenSets(Tabata tabata) {
        // Override key workout_skip_last_rest_before_rest_between_sets.
        return bool(tabata, workoutSkipLastRestBeforeRestBetweenSets,
                isSkipLastRestBeforeRestBetweenSets());
    }

    public static boolean isSkipLastRestBeforeRestBetweenSets(Tabata parent, Tabata child) {
        // Same three-step order as isSkipLastRest(parent, child), on its own key.
        return bool(parent, workoutSkipLastRestBeforeRestBetweenSets, bool(child,
                workoutSkipLastRestBeforeRestBetweenSets, isSkipLastRestBeforeRestBetweenSets()));
    }

    public static void setSkipLastRestBeforeRestBetweenSets(boolean value) {
        put(null, R.string.key_skip_last_rest_before_rest_between_sets, value);
    }

    public static boolean isSkipLastRestOfferShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("skip_last_rest_offer_shown", false);
    }

    public static void setSkipLastRestOfferShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "skip_last_rest_offer_shown", value);
    }

    public static boolean getSkipLastRestOptionDialogShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("skip_last_rest_option_dialog_shown", false);
    }

    public static void setSkipLastRestOptionDialogShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "skip_last_rest_option_dialog_shown", value);
    }

    public static boolean isSmallCards() {
        // Literal false default.
        return PreferenceHelper.getBoolean("small_cards", false);
    }

    public static void setSmallCards(boolean value) {
        put(null, "small_cards", value);
    }

    public static boolean getSound() {
        // Literal false default; no bool resource is read for this switch.
        return PreferenceHelper.getBoolean(keySound, false);
    }

    public static boolean getSound(Tabata tabata) {
        // Override key workout_sound.
        return bool(tabata, keyWorkoutSound, getSound());
    }

    public static void setSound(boolean value) {
        put(null, keySound, value);
    }

    public static String getSoundCoolDown() {
        // Text with a string resource default.
        return getString(R.string.key_sound_cool_down, R.string.default_sound_cool_down);
    }

    public static String getSoundCoolDown(Tabata tabata) {
        // Override key workout_sound_cool_down.
        return string(tabata, keyWorkoutSoundCoolDown, getSoundCoolDown());
    }

    public static void setSoundCoolDown(String value) {
        put(null, R.string.key_sound_cool_down, value);
    }

    public static String getSoundEverySecondEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_every_second_each,
                R.string.default_sound_every_second_each);
    }

    public static String getSoundEverySecondEach(Tabata tabata) {
        // Override key workout_sound_every_second_each.
        return string(tabata, keyWorkoutSoundEverySecondEach, getSoundEverySecondEach());
    }

    public static void setSoundEverySecondEach(String value) {
        put(null, R.string.key_sound_every_second_each, value);
    }

    public static String getSoundEverySecondWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_every_second_work,
                R.string.default_sound_every_second_work);
    }

    public static String getSoundEverySecondWork(Tabata tabata) {
        // Override key workout_sound_every_second_work.
        return string(tabata, workoutSoundEverySecondWorkKey, getSoundEverySecondWork());
    }

    public static void setSoundEverySecondWork(String value) {
        put(null, R.string.key_sound_every_second_work, value);
    }

    public static String getSoundFinish() {
        // Text with a string resource default.
        return getString(R.string.key_sound_finish, R.string.default_sound_finish);
    }

    public static String getSoundFinish(Tabata tabata) {
        // Override key workout_sound_finish.
        return string(tabata, keyWorkoutSoundFinish, getSoundFinish());
    }

    public static void setSoundFinish(String value) {
        put(null, R.string.key_sound_finish, value);
    }

    public static String getSoundHalfwayEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_halfway_each, R.string.default_sound_halfway_each);
    }

    public static String getSoundHalfwayEach(Tabata tabata) {
        // Override key workout_sound_halfway_each.
        return string(tabata, workoutSoundHalfwayEachKey, getSoundHalfwayEach());
    }

    public static void setSoundHalfwayEach(String value) {
        put(null, R.string.key_sound_halfway_each, value);
    }

    public static String getSoundHalfwayWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_halfway_work, R.string.default_sound_halfway_work);
    }

    public static String getSoundHalfwayWork(Tabata tabata) {
        // Override key workout_sound_halfway_work.
        return string(tabata, workoutSoundHalfwayWorkKey, getSoundHalfwayWork());
    }

    public static void setSoundHalfwayWork(String value) {
        put(null, R.string.key_sound_halfway_work, value);
    }

    public static String getSoundLastSecondsEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_last_seconds_each,
                R.string.default_sound_last_seconds_each);
    }

    public static String getSoundLastSecondsEach(Tabata tabata) {
        // Override key workout_sound_last_seconds_each.
        return string(tabata, keyWorkoutSoundLastSecondsEach, getSoundLastSecondsEach());
    }

    public static void setSoundLastSecondsEach(String value) {
        put(null, R.string.key_sound_last_seconds_each, value);
    }

    public static String getSoundLastSecondsEachTime() {
        // Number kept as text, with an integer resource default turned into text by getNumber.
        return getNumber(R.string.key_sound_last_seconds_each_time,
                R.integer.sound_time_last_seconds_each_default_value);
    }

    public static String getSoundLastSecondsEachTime(Tabata tabata) {
        // The override is stored text too, returned unparsed.
        return string(tabata, keyWorkoutSoundLastSecondsEachTime, getSoundLastSecondsEachTime());
    }

    public static void setSoundLastSecondsEachTime(String value) {
        put(null, R.string.key_sound_last_seconds_each_time, value);
    }

    public static String getSoundLastSecondsWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_last_seconds_work,
                R.string.default_sound_last_seconds_work);
    }

    public static String getSoundLastSecondsWork(Tabata tabata) {
        // Override key workout_sound_last_seconds_work.
        return string(tabata, keyWorkoutSoundLastSecondsWork, getSoundLastSecondsWork());
    }

    public static void setSoundLastSecondsWork(String value) {
        put(null, R.string.key_sound_last_seconds_work, value);
    }

    public static String getSoundLastSecondsWorkTime() {
        // Number kept as text with an integer resource default.
        return getNumber(R.string.key_sound_last_seconds_work_time,
                R.integer.sound_time_last_seconds_work_default_value);
    }

    public static String getSoundLastSecondsWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutSoundLastSecondsWorkTime, getSoundLastSecondsWorkTime());
    }

    public static void setSoundLastSecondsWorkTime(String value) {
        put(null, R.string.key_sound_last_seconds_work_time, value);
    }

    public static boolean isLowerMusicVolume() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_lower_music_volume,
                R.bool.sound_lower_music_volume_default_value);
    }

    public static void setLowerMusicVolume(boolean value) {
        put(null, R.string.key_sound_lower_music_volume, value);
    }

    public static boolean isLowerMusicVolumeWholeRest() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_lower_music_volume_whole_rest,
                R.bool.sound_lower_music_volume_whole_rest_default_value);
    }

    public static void setLowerMusicVolumeWholeRest(boolean value) {
        put(null, R.string.key_sound_lower_music_volume_whole_rest, value);
    }

    public static String getMediaStreamPercent() {
        // Percent kept as text with a string resource default, not through getNumber.
        return getString(R.string.key_sound_media_stream_percent,
                R.string.default_sound_media_stream_percent);
    }

    public static void setMediaStreamPercent(String value) {
        put(null, R.string.key_sound_media_stream_percent, value);
    }

    public static boolean isMediaStreamPercentVoice() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_media_stream_percent_voice,
                R.bool.sound_media_stream_percent_voice_default_value);
    }

    public static void setMediaStreamPercentVoice(boolean value) {
        put(null, R.string.key_sound_media_stream_percent_voice, value);
    }

    public static String getMetronomeEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_metronome_each, R.string.default_sound_metronome_each);
    }

    public static String getMetronomeEach(Tabata tabata) {
        // Override key workout_sound_metronome_each.
        return string(tabata, workoutSoundMetronomeEach, getMetronomeEach());
    }

    public static void setMetronomeEach(String value) {
        put(null, R.string.key_sound_metronome_each, value);
    }

    public static String getMetronomeEachBpm() {
        // Bpm kept as text with an integer resource default, returned unparsed.
        return getNumber(R.string.key_sound_metronome_each_bpm,
                R.integer.sound_metronome_each_bpm_default_value);
    }

    public static String getMetronomeEachBpm(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutSoundMetronomeEachBpm, getMetronomeEachBpm());
    }

    public static void setMetronomeEachBpm(String value) {
        put(null, R.string.key_sound_metronome_each_bpm, value);
    }

    public static String getMetronomeFast() {
        // Text with a string resource default.
        return getString(R.string.key_sound_metronome_fast, R.string.default_sound_metronome_fast);
    }

    public static String getMetronomeFast(Tabata tabata) {
        // Override key workout_sound_metronome_fast.
        return string(tabata, workoutSoundMetronomeFast, getMetronomeFast());
    }

    public static void setMetronomeFast(String value) {
        put(null, R.string.key_sound_metronome_fast, value);
    }

    public static String getMetronomeVolumePercent() {
        // Percent kept as text with a string resource default.
        return getString(R.string.key_sound_metronome_volume_percent,
                R.string.default_sound_metronome_volume_percent);
    }

    public static String getMetronomeVolumePercent(Tabata tabata) {
        // Override key workout_sound_metronome_volume_percent.
        return string(tabata, workoutSoundMetronomeVolumePercent, getMetronomeVolumePercent());
    }

    public static void setMetronomeVolumePercent(String value) {
        put(null, R.string.key_sound_metronome_volume_percent, value);
    }

    public static String getSoundMetronomeWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_metronome_work, R.string.default_sound_metronome_work);
    }

    public static String getSoundMetronomeWork(Tabata tabata) {
        // Override key workout_sound_metronome_work.
        return string(tabata, workoutSoundMetronomeWork, getSoundMetronomeWork());
    }

    public static void setSoundMetronomeWork(String value) {
        put(null, R.string.key_sound_metronome_work, value);
    }

    public static String getMetronomeWorkBpm() {
        // Bpm kept as text with an integer resource default.
        return getNumber(R.string.key_sound_metronome_work_bpm,
                R.integer.sound_metronome_work_bpm_default_value);
    }

    public static String getMetronomeWorkBpm(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutSoundMetronomeWorkBpm, getMetronomeWorkBpm());
    }

    public static void setMetronomeWorkBpm(String value) {
        put(null, R.string.key_sound_metronome_work_bpm, value);
    }

    public static String getSoundName() {
        // Null when absent.
        return PreferenceHelper.getString("sound_name", null);
    }

    public static String getSoundPause() {
        // Text with a string resource default.
        return getString(R.string.key_sound_pause, R.string.default_sound_pause);
    }

    public static String getSoundPause(Tabata tabata) {
        // Override key workout_sound_pause.
        return string(tabata, keyWorkoutSoundPause, getSoundPause());
    }

    public static void setSoundPause(String value) {
        put(null, R.string.key_sound_pause, value);
    }

    public static String getSoundPrepare() {
        // Text with a string resource default.
        return getString(R.string.key_sound_prepare, R.string.default_sound_prepare);
    }

    public static String getSoundPrepare(Tabata tabata) {
        // Override key workout_sound_prepare.
        return string(tabata, keyWorkoutSoundPrepare, getSoundPrepare());
    }

    public static void setSoundPrepare(String value) {
        put(null, R.string.key_sound_prepare, value);
    }

    public static boolean getSoundPrevNext() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_prev_next, R.bool.sound_prev_next_default_value);
    }

    public static boolean getSoundPrevNext(Tabata tabata) {
        // Override key workout_sound_prev_next.
        return bool(tabata, keyWorkoutSoundPrevNext, getSoundPrevNext());
    }

    public static void setSoundPrevNext(boolean value) {
        put(null, R.string.key_sound_prev_next, value);
    }

    public static String getSoundRandomEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_random_each, R.string.default_sound_random_each);
    }

    public static String getSoundRandomEach(Tabata tabata) {
        // Override key workout_sound_random_each.
        return string(tabata, workoutSoundRandomEachKey, getSoundRandomEach());
    }

    public static void setSoundRandomEach(String value) {
        put(null, R.string.key_sound_random_each, value);
    }

    public static String getSoundRandomEachTime() {
        // Text with a string resource default.
        return getString(R.string.key_sound_random_each_time,
                R.string.default_sound_random_each_time);
    }

    public static String getSoundRandomEachTime(Tabata tabata) {
        // Override key workout_sound_random_each_time.
        return string(tabata, workoutSoundRandomEachTime, getSoundRandomEachTime());
    }

    public static void resetSoundRandomEachTime() {
        // Removes the stored value, so the next read returns the string resource default.
        remove(null, R.string.key_sound_random_each_time);
    }

    public static void setSoundRandomEachTime(String value) {
        put(null, R.string.key_sound_random_each_time, value);
    }

    public static String getSoundRandomWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_random_work, R.string.default_sound_random_work);
    }

    public static String getSoundRandomWork(Tabata tabata) {
        // Override key workout_sound_random_work.
        return string(tabata, workoutSoundRandomWork, getSoundRandomWork());
    }

    public static void setSoundRandomWork(String value) {
        put(null, R.string.key_sound_random_work, value);
    }

    public static String getSoundRandomWorkTime() {
        // Text with a string resource default.
        return getString(R.string.key_sound_random_work_time,
                R.string.default_sound_random_work_time);
    }

    public static String getSoundRandomWorkTime(Tabata tabata) {
        // Override key workout_sound_random_work_time.
        return string(tabata, workoutSoundRandomWorkTime, getSoundRandomWorkTime());
    }

    public static void resetSoundRandomWorkTime() {
        // Removes the stored value, so the next read returns the string resource default.
        remove(null, R.string.key_sound_random_work_time);
    }

    public static void setSoundRandomWorkTime(String value) {
        put(null, R.string.key_sound_random_work_time, value);
    }

    public static String getSoundRest() {
        // Text with a string resource default.
        return getString(R.string.key_sound_rest, R.string.default_sound_rest);
    }

    public static String getSoundRest(Tabata tabata) {
        // Override key held in WORKOUT_SOUND_REST_KEY.
        return string(tabata, WORKOUT_SOUND_REST_KEY, getSoundRest());
    }

    public static void setSoundRest(String value) {
        put(null, R.string.key_sound_rest, value);
    }

    public static String getSoundRestBetweenTabatas() {
        // Text with a string resource default.
        return getString(R.string.key_sound_rest_between_tabatas,
                R.string.default_sound_rest_between_tabatas);
    }

    public static String getSoundRestBetweenTabatas(Tabata tabata) {
        // Override key workout_sound_rest_between_tabatas.
        return string(tabata, keyWorkoutSoundRestBetweenTabatas, getSoundRestBetweenTabatas());
    }

    public static void setSoundRestBetweenTabatas(String value) {
        put(null, R.string.key_sound_rest_between_tabatas, value);
    }

    public static boolean isSoundSetMaxVolume() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_set_max_volume,
                R.bool.sound_set_max_volume_default_value);
    }

    public static void setSoundSetMaxVolume(boolean value) {
        put(null, R.string.key_sound_set_max_volume, value);
    }

    public static boolean getSoundSettingsDialogShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("sound_settings_dialog_shown", false);
    }

    public static void setSoundSettingsDialogShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sound_settings_dialog_shown", value);
    }

    public static boolean isSoundSettingsHintShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("sound_settings_hint_shown", false);
    }

    public static void setSoundSettingsHintShown(SharedPreferences.Editor editor, boolean value) {
        put(editor, "sound_settings_hint_shown", value);
    }

    public static boolean isShowLowVolumeWarning() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_sound_show_low_volume_warning,
                R.bool.sound_show_low_volume_warning_default_value);
    }

    public static boolean isShowLowVolumeWarning(Tabata tabata) {
        // Override key is a literal, workout_sound_show_low_volume_warning.
        return bool(tabata, "workout_sound_show_low_volume_warning", isShowLowVolumeWarning());
    }

    public static void setShowLowVolumeWarning(boolean value) {
        put(null, R.string.key_sound_show_low_volume_warning, value);
    }

    public static String getSoundStream() {
        // Text with a string resource default; compare with the VALUE_SOUND_STREAM_* constants.
        return getString(R.string.key_sound_stream, R.string.default_sound_stream);
    }

    public static void setSoundStream(String value) {
        put(null, R.string.key_sound_stream, value);
    }

    public static String getSoundTimeEveryEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_time_every_each,
                R.string.default_sound_time_every_each);
    }

    public static String getSoundTimeEveryEach(Tabata tabata) {
        // Override key workout_sound_time_every_each.
        return string(tabata, keyWorkoutSoundTimeEveryEach, getSoundTimeEveryEach());
    }

    public static void setSoundTimeEveryEach(String value) {
        put(null, R.string.key_sound_time_every_each, value);
    }

    public static String getSoundTimeEveryEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_sound_time_every_each_time,
                R.integer.sound_time_every_each_time_default_value);
    }

    public static String getSoundTimeEveryEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutSoundTimeEveryEachTime, getSoundTimeEveryEachTime());
    }

    public static void setSoundTimeEveryEachTime(String value) {
        put(null, R.string.key_sound_time_every_each_time, value);
    }

    public static String getSoundTimeEveryWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_time_every_work,
                R.string.default_sound_time_every_work);
    }

    public static String getSoundTimeEveryWork(Tabata tabata) {
        // Override key workout_sound_time_every_work.
        return string(tabata, keyWorkoutSoundTimeEveryWork, getSoundTimeEveryWork());
    }

    public static void setSoundTimeEveryWork(String value) {
        put(null, R.string.key_sound_time_every_work, value);
    }

    public static String getSoundTimeEveryWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_sound_time_every_work_time,
                R.integer.sound_time_every_work_time_default_value);
    }

    public static String getSoundTimeEveryWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutSoundTimeEveryWorkTime, getSoundTimeEveryWorkTime());
    }

    public static void setSoundTimeEveryWorkTime(String value) {
        put(null, R.string.key_sound_time_every_work_time, value);
    }

    public static String getSoundTimeLeftEach() {
        // Text with a string resource default.
        return getString(R.string.key_sound_time_left_each, R.string.default_sound_time_left_each);
    }

    public static String getSoundTimeLeftEach(Tabata tabata) {
        // Override key workout_sound_time_left_each.
        return string(tabata, keyWorkoutSoundTimeLeftEach, getSoundTimeLeftEach());
    }

    public static void setSoundTimeLeftEach(String value) {
        put(null, R.string.key_sound_time_left_each, value);
    }

    public static String getSoundTimeLeftEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_sound_time_left_each_time,
                R.integer.sound_time_left_each_time_default_value);
    }

    public static String getSoundTimeLeftEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutSoundTimeLeftEachTime, getSoundTimeLeftEachTime());
    }

    public static void setSoundTimeLeftEachTime(String value) {
        put(null, R.string.key_sound_time_left_each_time, value);
    }

    public static String getSoundTimeLeftWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_time_left_work, R.string.default_sound_time_left_work);
    }

    public static String getSoundTimeLeftWork(Tabata tabata) {
        // Override key workout_sound_time_left_work.
        return string(tabata, keyWorkoutSoundTimeLeftWork, getSoundTimeLeftWork());
    }

    public static void setSoundTimeLeftWork(String value) {
        put(null, R.string.key_sound_time_left_work, value);
    }

    public static String getSoundTimeLeftWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_sound_time_left_work_time,
                R.integer.sound_time_left_work_time_default_value);
    }

    public static String getSoundTimeLeftWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutSoundTimeLeftWorkTime, getSoundTimeLeftWorkTime());
    }

    public static void setSoundTimeLeftWorkTime(String value) {
        put(null, R.string.key_sound_time_left_work_time, value);
    }

    public static boolean isVoice() {
        // Global voice switch; isVoiceEnabled returns the same value.
        return getBoolean(R.string.key_sound_voice, R.bool.sound_voice_default_value);
    }

    public static boolean isVoice(Tabata tabata) {
        // Override key workout_sound_voice.
        return bool(tabata, workoutSoundVoice, isVoice());
    }

    public static void setVoice(boolean value) {
        put(null, R.string.key_sound_voice, value);
    }

    public static String getSoundWork() {
        // Text with a string resource default.
        return getString(R.string.key_sound_work, R.string.default_sound_work);
    }

    public static String getSoundWork(Tabata tabata) {
        // Override key workout_sound_work.
        return string(tabata, keyWorkoutSoundWork, getSoundWork());
    }

    public static void setSoundWork(String value) {
        put(null, R.string.key_sound_work, value);
    }

    public static String getStartScreen() {
        // Null when absent.
        return PreferenceHelper.getString("start_screen", null);
    }

    public static int getStartedTabatasCount() {
        // Separate from started_tabatas_count_internal; each has its own setter.
        return PreferenceHelper.getInt("started_tabatas_count", 0);
    }

    public static void setStartedTabatasCount(SharedPreferences.Editor editor, int value) {
        put(editor, "started_tabatas_count", value);
    }

    public static int getStartedTabatasCountInternal() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("started_tabatas_count_internal", 0);
    }

    public static void setStartedTabatasCountInternal(SharedPreferences.Editor editor, int value) {
        put(editor, "started_tabatas_count_internal", value);
    }

    public static int getSwipeIntervalToDeleteMessageShownCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("swipe_interval_to_delete_message_shown_count", 0);
    }

    public static void setSwipeIntervalToDeleteMessageShownCount(SharedPreferences.Editor editor, int value) {
        put(editor, "swipe_interval_to_delete_message_shown_count", value);
    }

    public static int getSwipeToDeleteHintCount() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("swipe_to_delete_hint_count", 0);
    }

    public static void setSwipeToDeleteHintCount(SharedPreferences.Editor editor, int value) {
        put(editor, "swipe_to_delete_hint_count", value);
    }

    public static int getTabatasCount() {
        // current_ copy parsed by toInt.
        return toInt(getNumber(current(R.string.key_tabatas_count), R.integer.tabatas_count_default_value));
    }

    public static String getTabatasCount2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_tabatas_count, R.integer.tabatas_count_default_value);
    }

    public static void setTabatasCount(String value) {
        put(null, R.string.key_tabatas_count, value);
    }

    public static void setTabatasCount(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_tabatas_count), String.valueOf(value));
    }

    public static String getTabatasList() {
        // Null when absent.
        return PreferenceHelper.getString("tabatas_list", null);
    }

    public static void setTabatasList(String value) {
        put(null, "tabatas_list", value);
    }

    public static String getTabatasListInitialized() {
        // Stored under tabatas_list_json, a different key from getTabatasList's tabatas_list.
        return PreferenceHelper.getString("tabatas_list_json", null);
    }

    public static void setTabatasListInitialized(String value) {
        put(null, "tabatas_list_json", value);
    }

    public static String getTapOnScreenAction() {
        // Text with a string resource default.
        return getString(R.string.key_tap_on_screen_action, R.string.default_tap_on_screen_action);
    }

    public static String getTapOnScreenAction(Tabata tabata) {
        // Override key workout_tap_on_screen_action.
        return string(tabata, KEY_TAP_ON_SCREEN_ACTION, getTapOnScreenAction());
    }

    public static void setTapOnScreenAction(String value) {
        put(null, R.string.key_tap_on_screen_action, value);
    }

    public static boolean isTaskRemovedDialogPending() {
        // Literal false default.
        return PreferenceHelper.getBoolean("task_removed_dialog_pending", false);
    }

    public static void setTaskRemovedDialogPending(boolean value) {
        put(null, "task_removed_dialog_pending", value);
    }

    public static boolean getTertiaryIntervalOption(Tabata tabata) {
        // Literal keys for override and global, global defaulting to false.
        return bool(tabata, "workout_tertiary_interval_option",
                PreferenceHelper.getBoolean("tertiary_interval_option", false));
    }

    public static String getTextLanguage() {
        // Null when absent.
        return PreferenceHelper.getString("text_language", null);
    }

    public static String getTextSetting() {
        return PreferenceHelper.getString("text_setting", null);
    }

    public static String getThemeName() {
        // Null when absent.
        return PreferenceHelper.getString("theme_name", null);
    }

    public static void setThirdCachedImageSize(SharedPreferences.Editor editor, int value) {
        put(editor, "third_cached_image_size", value);
    }

    public static int getTimerScreenMaxImageHeightLandscape() {
        // 0 until a height is stored.
        return PreferenceHelper.getInt("timer_screen_max_image_height_landscape", 0);
    }

    public static void setTimerScreenMaxImageHeightLandscape(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_screen_max_image_height_landscape", value);
    }

    public static int getTimerScreenMaxImageHeightPortrait() {
        // 0 until a height is stored.
        return PreferenceHelper.getInt("timer_screen_max_image_height_portrait", 0);
    }

    public static void setTimerScreenMaxImageHeightPortrait(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_screen_max_image_height_portrait", value);
    }

    public static String getTimerSize() {
        // Text with a string resource default; compare with the TIMER_SIZE_* constants.
        return getString(R.string.key_timer_size, R.string.default_timer_size);
    }

    public static String getTimerSize(Tabata tabata) {
        // Override key workout_timer_size.
        return string(tabata, workoutTimerSize, getTimerSize());
    }

    public static void setTimerSize(String value) {
        put(null, R.string.key_timer_size, value);
    }

    public static boolean isTimerStateCancelled() {
        // Timer-state flags default to false; their setters take the editor from editTimerState.
        return PreferenceHelper.getBoolean("timer_state_cancelled", false);
    }

    public static void setTimerStateCancelled(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_cancelled", value);
    }

    public static int getTimerStateCurrentInterval() {
        // 0 until a timer state is stored.
        return PreferenceHelper.getInt("timer_state_current_interval", 0);
    }

    public static void setTimerStateCurrentInterval(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_state_current_interval", value);
    }

    public static int getTimerStateElapsedTime() {
        // 0 until a timer state is stored.
        return PreferenceHelper.getInt("timer_state_elapsed_time", 0);
    }

    public static void setTimerStateElapsedTime(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_state_elapsed_time", value);
    }

    public static String getTimerStateIntervals() {
        // Null when absent.
        return PreferenceHelper.getString("timer_state_intervals", null);
    }

    public static void saveTimerStateIntervals(String value) {
        // Applies at once through put(null, ...), unlike setTimerStateIntervals, which fills the
        // caller's editor.
        put(null, "timer_state_intervals", value);
    }

    public static void setTimerStateIntervals(SharedPreferences.Editor editor, String value) {
        put(editor, "timer_state_intervals", value);
    }

    public static boolean isScreenLocked() {
        // Reads timer_state_locked, the key setTimerStateLocked writes.
        return PreferenceHelper.getBoolean("timer_state_locked", false);
    }

    public static void setTimerStateLocked(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_locked", value);
    }

    public static void setTimerStateNeedToShowTitleTime(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_need_to_show_title_time", value);
    }

    public static void setTimerStateNeedToUnpause(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_need_to_unpause", value);
    }

    public static boolean isNoSetupScreen() {
        // Reads timer_state_no_setup_screen, the key setTimerStateNoSetupScreen writes.
        return PreferenceHelper.getBoolean("timer_state_no_setup_screen", false);
    }

    public static void setTimerStateNoSetupScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_no_setup_screen", value);
    }

    public static boolean isTimerStatePaused() {
        // Literal false default.
        return PreferenceHelper.getBoolean("timer_state_paused", false);
    }

    public static void setTimerStatePaused(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_paused", value);
    }

    public static int getTimerStateReps() {
        // 0 until a timer state is stored.
        return PreferenceHelper.getInt("timer_state_reps", 0);
    }

    public static void setTimerStateReps(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_state_reps", value);
    }

    public static boolean isTimerStateServiceRestarted() {
        // Literal false default.
        return PreferenceHelper.getBoolean("timer_state_service_restarted", false);
    }

    public static void setTimerStateServiceRestarted(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_service_restarted", value);
    }

    public static boolean isTimerStateStartedFromWorkoutsList() {
        // Literal false default.
        return PreferenceHelper.getBoolean("timer_state_started_from_workouts_list", false);
    }

    public static void setTimerStateStartedFromWorkoutsList(SharedPreferences.Editor editor, boolean value) {
        put(editor, "timer_state_started_from_workouts_list", value);
    }

    public static long getTimerStateStartedTimestamp() {
        // 0 until a start time is stored.
        return PreferenceHelper.getLong("timer_state_started_timestamp", 0L);
    }

    public static void setTimerStateStartedTimestamp(SharedPreferences.Editor editor, long value) {
        // Stored with putLong because the value is a long.
        put(editor, "timer_state_started_timestamp", value);
    }

    public static int getTimerStateTime() {
        // 0 until a timer state is stored.
        return PreferenceHelper.getInt("timer_state_time", 0);
    }

    public static void setTimerStateTime(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_state_time", value);
    }

    public static String getTitleTimeOrText() {
        // Reads timer_state_title_time_or_text; null when absent.
        return PreferenceHelper.getString("timer_state_title_time_or_text", null);
    }

    public static void setTimerStateTitleTimeOrText(SharedPreferences.Editor editor, String value) {
        put(editor, "timer_state_title_time_or_text", value);
    }

    public static int getTimerStateTotalTime() {
        // 0 until a timer state is stored.
        return PreferenceHelper.getInt("timer_state_total_time", 0);
    }

    public static void setTimerStateTotalTime(SharedPreferences.Editor editor, int value) {
        put(editor, "timer_state_total_time", value);
    }

    public static void clearTitle(SharedPreferences.Editor editor) {
        // Removes title; hasTitle then returns false.
        remove(editor, "title");
    }

    public static String getTitle() {
        // Null when absent.
        return PreferenceHelper.getString("title", null);
    }

    public static boolean hasTitle() {
        // TextUtils.isEmpty, so empty text counts as no title.
        return !TextUtils.isEmpty(PreferenceHelper.getString("title", null));
    }

    public static void setTitle(SharedPreferences.Editor editor, String value) {
        put(editor, "title", value);
    }

    public static boolean isTitleAnimated() {
        // Reads timer_state_need_to_show_title_time, the key setTimerStateNeedToShowTitleTime
        // writes.
        return PreferenceHelper.getBoolean("timer_state_need_to_show_title_time", false);
    }

    public static boolean isToolbarFiltersShown() {
        // Literal false default.
        return PreferenceHelper.getBoolean("toolbar_filters_shown", false);
    }

    public static void setToolbarFiltersShown(boolean value) {
        put(null, "toolbar_filters_shown", value);
    }

    public static boolean isTooltipAddFirstWorkout() {
        // Tooltip flags default to true: each tooltip stays on until its setter stores false.
        return PreferenceHelper.getBoolean("tooltip_add_first_workout", true);
    }

    public static void setTooltipAddFirstWorkout(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_add_first_workout", value);
    }

    public static boolean isTooltipColor() {
        return PreferenceHelper.getBoolean("tooltip_color", true);
    }

    public static void setTooltipColor(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_color", value);
    }

    public static boolean isTooltipCustomizeIntervals() {
        return PreferenceHelper.getBoolean("tooltip_customize_intervals", true);
    }

    public static void setTooltipCustomizeIntervals(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_customize_intervals", value);
    }

    public static boolean isTooltipCycles() {
        return PreferenceHelper.getBoolean("tooltip_cycles", true);
    }

    public static void setTooltipCycles(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_cycles", value);
    }

    public static boolean isTooltipDescription() {
        return PreferenceHelper.getBoolean("tooltip_description", true);
    }

    public static void setTooltipDescription(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_description", value);
    }

    public static boolean isTooltipDone() {
        return PreferenceHelper.getBoolean("tooltip_done", true);
    }

    public static void setTooltipDone(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_done", value);
    }

    public static boolean isTooltipDoneSequence() {
        return PreferenceHelper.getBoolean("tooltip_done_sequence", true);
    }

    public static void setTooltipDoneSequence(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_done_sequence", value);
    }

    public static boolean isTooltipEditWorkout() {
        return PreferenceHelper.getBoolean("tooltip_edit_workout", true);
    }

    public static void setTooltipEditWorkout(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_edit_workout", value);
    }

    public static boolean isTooltipRepsBpm() {
        return PreferenceHelper.getBoolean("tooltip_reps_bpm", true);
    }

    public static void setTooltipRepsBpm(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_reps_bpm", value);
    }

    public static boolean isTooltipRepsMode() {
        return PreferenceHelper.getBoolean("tooltip_reps_mode", true);
    }

    public static void setTooltipRepsMode(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_reps_mode", value);
    }

    public static boolean isTooltipRestoreDefaultValues() {
        return PreferenceHelper.getBoolean("tooltip_restore_default_values", true);
    }

    public static void setTooltipRestoreDefaultValues(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_restore_default_values", value);
    }

    public static boolean isTooltipSetsCountCustomizeScreen() {
        return PreferenceHelper.getBoolean("tooltip_sets_count_customize_screen", true);
    }

    public static void setTooltipSetsCountCustomizeScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_sets_count_customize_screen", value);
    }

    public static boolean isTooltipSetsCountSequenceScreen() {
        return PreferenceHelper.getBoolean("tooltip_sets_count_sequence_screen", true);
    }

    public static void setTooltipSetsCountSequenceScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_sets_count_sequence_screen", value);
    }

    public static boolean isTooltipSetsCountSetupScreen() {
        return PreferenceHelper.getBoolean("tooltip_sets_count_setup_screen", true);
    }

    public static void setTooltipSetsCountSetupScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_sets_count_setup_screen", value);
    }

    public static boolean isTooltipShowListOfIntervalsClick() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_click", true);
    }

    public static void setTooltipShowListOfIntervalsClick(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_click", value);
    }

    public static boolean isTooltipShowListOfIntervalsCustomizeScreen() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_customize_screen", true);
    }

    public static void setTooltipShowListOfIntervalsCustomizeScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_customize_screen", value);
    }

    public static boolean isTooltipShowListOfIntervalsEditScreen() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_edit_screen", true);
    }

    public static void setTooltipShowListOfIntervalsEditScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_edit_screen", value);
    }

    public static boolean isTooltipShowListOfIntervalsSequenceScreen() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_sequence_screen", true);
    }

    public static void setTooltipShowListOfIntervalsSequenceScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_sequence_screen", value);
    }

    public static boolean isTooltipShowListOfIntervalsSetDescription() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_set_description", true);
    }

    public static void setTooltipShowListOfIntervalsSetDescription(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_set_description", value);
    }

    public static boolean isTooltipShowListOfIntervalsSetupScreen() {
        return PreferenceHelper.getBoolean("tooltip_show_list_of_intervals_setup_screen", true);
    }

    public static void setTooltipShowListOfIntervalsSetupScreen(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_show_list_of_intervals_setup_screen", value);
    }

    public static boolean isTooltipStartWorkout() {
        return PreferenceHelper.getBoolean("tooltip_start_workout", true);
    }

    public static void setShowStartTooltip(SharedPreferences.Editor editor, boolean value) {
        // Writes tooltip_start_workout, the key isTooltipStartWorkout reads.
        put(editor, "tooltip_start_workout", value);
    }

    public static boolean isTooltipTitle() {
        return PreferenceHelper.getBoolean("tooltip_title", true);
    }

    public static void setTooltipTitle(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_title", value);
    }

    public static boolean isTooltipWorkoutsList() {
        return PreferenceHelper.getBoolean("tooltip_workouts_list", true);
    }

    public static void setTooltipWorkoutsList(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tooltip_workouts_list", value);
    }

    public static String getTopLeftButton() {
        // Text with a string resource default.
        return getString(R.string.key_top_left_button, R.string.default_top_left_button);
    }

    public static String getTopLeftButtonFor(Tabata tabata) {
        // Override key workout_top_left_button.
        return string(tabata, KEY_TOP_LEFT_BUTTON, getTopLeftButton());
    }

    public static void setTopLeftButton(String value) {
        put(null, R.string.key_top_left_button, value);
    }

    public static String getTopRightButton() {
        // Text with a string resource default.
        return getString(R.string.key_top_right_button, R.string.default_top_right_button);
    }

    public static String getTopRightButtonFor(Tabata tabata) {
        // Override key workout_top_right_button.
        return string(tabata, KEY_TOP_RIGHT_BUTTON, getTopRightButton());
    }

    public static void setTopRightButton(String value) {
        put(null, R.string.key_top_right_button, value);
    }

    public static int getTotalCyclesCount() {
        // Statistics counters are 0 until stored; their setters take an editor so several can be
        // applied at once.
        return PreferenceHelper.getInt("total_cycles_count", 0);
    }

    public static void setTotalCyclesCount(SharedPreferences.Editor editor, int value) {
        put(editor, "total_cycles_count", value);
    }

    public static int getTotalIntervalsCount() {
        return PreferenceHelper.getInt("total_intervals_count", 0);
    }

    public static void setTotalIntervalsCount(SharedPreferences.Editor editor, int value) {
        put(editor, "total_intervals_count", value);
    }

    public static int getTotalIntervalsCountInRepsMode() {
        return PreferenceHelper.getInt("total_intervals_count_in_reps_mode", 0);
    }

    public static void setTotalIntervalsCountInRepsMode(SharedPreferences.Editor editor, int value) {
        put(editor, "total_intervals_count_in_reps_mode", value);
    }

    public static int getTotalRepsCount() {
        return PreferenceHelper.getInt("total_reps_count", 0);
    }

    public static void setTotalRepsCount(SharedPreferences.Editor editor, int value) {
        put(editor, "total_reps_count", value);
    }

    public static long getTotalTabatasTimeInSeconds() {
        // Long total in seconds, stored with putLong.
        return PreferenceHelper.getLong("total_tabatas_time_in_seconds", 0L);
    }

    public static void setTotalTabatasTimeInSeconds(SharedPreferences.Editor editor, long value) {
        put(editor, "total_tabatas_time_in_seconds", value);
    }

    public static long getTotalWorkingTimeInSeconds() {
        // Long total in seconds, stored with putLong.
        return PreferenceHelper.getLong("total_working_time_in_seconds", 0L);
    }

    public static void setTotalWorkingTimeInSeconds(SharedPreferences.Editor editor, long value) {
        put(editor, "total_working_time_in_seconds", value);
    }

    public static boolean isTrackStatsFor(Tabata tabata) {
        // Override key workout_google_fit; without it the global Google Fit switch decides.
        return bool(tabata, KEY_TRACK_STATS, isGoogleFit());
    }

    public static boolean isTtsEngineChecked() {
        // Literal false default.
        return PreferenceHelper.getBoolean("tts_engine_checked", false);
    }

    public static boolean isTtsErrorPending() {
        // Literal false default.
        return PreferenceHelper.getBoolean("tts_error_pending", false);
    }

    public static void setTtsErrorPending(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tts_error_pending", value);
    }

    public static String getTtsLanguage() {
        // Null when absent.
        return PreferenceHelper.getString("tts_language", null);
    }

    public static void setTtsLanguage(SharedPreferences.Editor editor, String value) {
        put(editor, "tts_language", value);
    }

    public static boolean getTtsLastIsUserTextLocaleTheSame() {
        // Literal false default.
        return PreferenceHelper.getBoolean("tts_last_is_user_text_locale_the_same", false);
    }

    public static void setTtsLastIsUserTextLocaleTheSame(boolean value) {
        put(null, "tts_last_is_user_text_locale_the_same", value);
    }

    public static boolean isTtsStarted() {
        // Literal false default.
        return PreferenceHelper.getBoolean("tts_started", false);
    }

    public static boolean isTtsSuggestionPending() {
        return PreferenceHelper.getBoolean("tts_suggestion_pending", false);
    }

    public static void setTtsSuggestionPending(SharedPreferences.Editor editor, boolean value) {
        put(editor, "tts_suggestion_pending", value);
    }

    public static String getTtsUserTextCountry() {
        // Null when absent.
        return PreferenceHelper.getString("tts_user_text_country", null);
    }

    public static void setTtsUserTextCountry(SharedPreferences.Editor editor, String value) {
        put(editor, "tts_user_text_country", value);
    }

    public static String getTtsUserTextLanguage() {
        // Null when absent.
        return PreferenceHelper.getString("tts_user_text_language", null);
    }

    public static void setTtsUserTextLanguage(SharedPreferences.Editor editor, String value) {
        put(editor, "tts_user_text_language", value);
    }

    public static String getTtsVoiceName() {
        // Null when absent.
        return PreferenceHelper.getString("tts_voice_name", null);
    }

    public static void setTtsVoiceName(SharedPreferences.Editor editor, String value) {
        put(editor, "tts_voice_name", value);
    }

    public static long incrementUniqueId() {
        // Long counter: the first call returns 1, each later call one more.
        return increment("unique_id");
    }

    public static long getUpdateAppDialogNextShowTimestamp() {
        // 0 until a time is stored.
        return PreferenceHelper.getLong("update_app_dialog_next_show_timestamp", 0L);
    }

    public static void setUpdateAppDialogNextShowTimestamp(long value) {
        put(null, "update_app_dialog_next_show_timestamp", value);
    }

    public static boolean isUseBlackColor() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_use_black_color, R.bool.use_black_color_default_value);
    }

    public static void setUseBlackColor(boolean value) {
        put(null, R.string.key_use_black_color, value);
    }

    public static boolean isCondensedFontEnabled(Tabata tabata) {
        // Override key workout_use_condensed_font; falls back to the global condensed-font switch
        // and does not consult canUseCondensedFont.
        return bool(tabata, workoutUseCondensedFont, isUseCondensedFont());
    }

    /** The condensed font applies only with the embedded font. */
    public static boolean canUseCondensedFont() {
        return isEmbeddedFont();
    }

    public static boolean isUseCondensedFont() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_use_condensed_font, R.bool.use_condensed_font_default_value);
    }

    public static void setUseCondensedFont(boolean value) {
        put(null, R.string.key_use_condensed_font, value);
    }

    public static boolean isUseIntervalsUiByDefault() {
        // Bool resource default named for intervals UI, under the intervals-mode key.
        return getBoolean(R.string.key_use_intervals_mode_by_default, R.bool.use_intervals_ui_by_default_default_value);
    }

    public static void setUseIntervalsUiByDefault(boolean value) {
        put(null, R.string.key_use_intervals_mode_by_default, value);
    }

    public static boolean isUseLegacyDemoTabataLogic() {
        // Literal false default.
        return PreferenceHelper.getBoolean("use_legacy_demo_tabata_logic", false);
    }

    public static void setUseLegacyDemoTabataLogic(SharedPreferences.Editor editor, boolean value) {
        put(editor, "use_legacy_demo_tabata_logic", value);
    }

    public static boolean isUseLegacyNoMainScreenActionLogic() {
        // Literal false default.
        return PreferenceHelper.getBoolean("use_legacy_no_main_screen_action_logic", false);
    }

    public static void setUseLegacyNoMainScreenActionLogic(SharedPreferences.Editor editor, boolean value) {
        put(editor, "use_legacy_no_main_screen_action_logic", value);
    }

    public static void setUseLegacyRepsLogic(SharedPreferences.Editor editor, boolean value) {
        put(editor, "use_legacy_reps_logic", value);
    }

    public static boolean isLegacyRestBetweenSets() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_use_legacy_rest_between_sets_logic,
                R.bool.use_legacy_rest_between_sets_logic_default_value);
    }

    public static boolean isLegacyRestBetweenSetsFor(Tabata tabata) {
        // Override key workout_use_legacy_rest_between_sets_logic.
        return bool(tabata, KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC,
                isLegacyRestBetweenSets());
    }

    public static boolean resolveLegacyRestBetweenSets(Tabata parent, Tabata child) {
        // Parent, then child, then global, on workout_use_legacy_rest_between_sets_logic.
        return bool(parent, KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC, bool(child,
                KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC, isLegacyRestBetweenSets()));
    }

    public static void setLegacyRestBetweenSets(boolean value) {
        put(null, R.string.key_use_legacy_rest_between_sets_logic, value);
    }

    public static boolean isKeepRestBeforeCoolDown() {
        return getBoolean(R.string.key_use_legacy_skip_last_rest_logic,
                R.bool.use_legacy_skip_last_rest_logic_default_value);
    }

    public static void setLegacySkipLastRest(boolean value) {
        put(null, R.string.key_use_legacy_skip_last_rest_logic, value);
    }

    public static boolean useOldDemoWorkoutMessage() {
        // Literal false default.
        return PreferenceHelper.getBoolean("use_old_demo_workout_message", false);
    }

    public static boolean isUselessCombinationCheckEnabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("useless_combination_check_enabled", false);
    }

    public static boolean getVibration(Tabata tabata) {
        // Override key workout_vibration, falling back to isVibration.
        return bool(tabata, KEY_VIBRATION, isVibration());
    }

    public static boolean isVibration() {
        // Literal false default.
        return PreferenceHelper.getBoolean(vibration, false);
    }

    public static void setVibration(boolean value) {
        put(null, vibration, value);
    }

    public static boolean getVibrationEverySecondEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_every_second_each,
                R.bool.vibration_every_second_each_default_value);
    }

    public static boolean getVibrationEverySecondEach(Tabata tabata) {
        // Override key workout_vibration_every_second_each.
        return bool(tabata, workoutVibrationEverySecondEach, getVibrationEverySecondEach());
    }

    public static void setVibrationEverySecondEach(boolean value) {
        put(null, R.string.key_vibration_every_second_each, value);
    }

    public static boolean getVibrationEverySecondWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_every_second_work,
                R.bool.vibration_every_second_work_default_value);
    }

    public static boolean getVibrationEverySecondWork(Tabata tabata) {
        // Override key workout_vibration_every_second_work.
        return bool(tabata, workoutVibrationEverySecondWork, getVibrationEverySecondWork());
    }

    public static void setVibrationEverySecondWork(boolean value) {
        put(null, R.string.key_vibration_every_second_work, value);
    }

    public static boolean getVibrationFinish() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_finish, R.bool.vibration_finish_default_value);
    }

    public static boolean getVibrationFinish(Tabata tabata) {
        // Override key workout_vibration_finish.
        return bool(tabata, workoutVibrationFinish, getVibrationFinish());
    }

    public static void setVibrationFinish(boolean value) {
        put(null, R.string.key_vibration_finish, value);
    }

    public static boolean getVibrationHalfwayEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_halfway_each,
                R.bool.vibration_halfway_each_default_value);
    }

    public static boolean getVibrationHalfwayEach(Tabata tabata) {
        // Override key workout_vibration_halfway_each.
        return bool(tabata, workoutVibrationHalfwayEach, getVibrationHalfwayEach());
    }

    public static void setVibrationHalfwayEach(boolean value) {
        put(null, R.string.key_vibration_halfway_each, value);
    }

    public static boolean getVibrationHalfwayWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_halfway_work,
                R.bool.vibration_halfway_work_default_value);
    }

    public static boolean getVibrationHalfwayWork(Tabata tabata) {
        // Override key workout_vibration_halfway_work.
        return bool(tabata, workoutVibrationHalfwayWork, getVibrationHalfwayWork());
    }

    public static void setVibrationHalfwayWork(boolean value) {
        put(null, R.string.key_vibration_halfway_work, value);
    }

    public static boolean getVibrationLastSecondsEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_last_seconds_each,
                R.bool.vibration_last_seconds_each_default_value);
    }

    public static boolean getVibrationLastSecondsEach(Tabata tabata) {
        // Override key workout_vibration_last_seconds_each.
        return bool(tabata, workoutVibrationLastSecondsEach, getVibrationLastSecondsEach());
    }

    public static void setVibrationLastSecondsEach(boolean value) {
        put(null, R.string.key_vibration_last_seconds_each, value);
    }

    public static String getVibrationLastSecondsEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_last_seconds_each_time,
                R.integer.vibration_time_last_seconds_each_default_value);
    }

    public static String getVibrationLastSecondsEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVibrationLastSecondsEachTime,
                getVibrationLastSecondsEachTime());
    }

    public static void setVibrationLastSecondsEachTime(String value) {
        put(null, R.string.key_vibration_last_seconds_each_time, value);
    }

    public static boolean getVibrationLastSecondsWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_last_seconds_work,
                R.bool.vibration_last_seconds_work_default_value);
    }

    public static boolean getVibrationLastSecondsWork(Tabata tabata) {
        // Override key workout_vibration_last_seconds_work.
        return bool(tabata, workoutVibrationLastSecondsWork, getVibrationLastSecondsWork());
    }

    public static void setVibrationLastSecondsWork(boolean value) {
        put(null, R.string.key_vibration_last_seconds_work, value);
    }

    public static String getVibrationLastSecondsWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_last_seconds_work_time,
                R.integer.vibration_time_last_seconds_work_default_value);
    }

    public static String getVibrationLastSecondsWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVibrationLastSecondsWorkTime,
                getVibrationLastSecondsWorkTime());
    }

    public static void setVibrationLastSecondsWorkTime(String value) {
        put(null, R.string.key_vibration_last_seconds_work_time, value);
    }

    public static boolean getVibrationPause() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_pause, R.bool.vibration_pause_default_value);
    }

    public static boolean getVibrationPause(Tabata tabata) {
        // Override key workout_vibration_pause.
        return bool(tabata, workoutVibrationPause, getVibrationPause());
    }

    public static void setVibrationPause(boolean value) {
        put(null, R.string.key_vibration_pause, value);
    }

    public static boolean getVibrationPrevNext() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_prev_next,
                R.bool.vibration_prev_next_default_value);
    }

    public static boolean getVibrationPrevNext(Tabata tabata) {
        // Override key workout_vibration_prev_next.
        return bool(tabata, workoutVibrationPrevNext, getVibrationPrevNext());
    }

    public static void setVibrationPrevNext(boolean value) {
        put(null, R.string.key_vibration_prev_next, value);
    }

    public static boolean getVibrationStates() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_states, R.bool.vibration_states_default_value);
    }

    public static boolean getVibrationStates(Tabata tabata) {
        // Override key workout_vibration_states.
        return bool(tabata, workoutVibrationStates, getVibrationStates());
    }

    public static void setVibrationStates(boolean value) {
        put(null, R.string.key_vibration_states, value);
    }

    public static boolean isVibrationTimeEveryEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_time_every_each,
                R.bool.vibration_time_every_each_default_value);
    }

    public static boolean isVibrationTimeEveryEach(Tabata tabata) {
        // Override key workout_vibration_time_every_each.
        return bool(tabata, keyWorkoutVibrationTimeEveryEach, isVibrationTimeEveryEach());
    }

    public static void setVibrationTimeEveryEach(boolean value) {
        put(null, R.string.key_vibration_time_every_each, value);
    }

    public static String getVibrationTimeEveryEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_time_every_each_time,
                R.integer.vibration_time_every_each_time_default_value);
    }

    public static String getVibrationTimeEveryEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutVibrationTimeEveryEachTime,
                getVibrationTimeEveryEachTime());
    }

    public static void setVibrationTimeEveryEachTime(String value) {
        put(null, R.string.key_vibration_time_every_each_time, value);
    }

    public static boolean getVibrationTimeEveryWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_time_every_work,
                R.bool.vibration_time_every_work_default_value);
    }

    public static boolean getVibrationTimeEveryWork(Tabata tabata) {
        // Override key workout_vibration_time_every_work.
        return bool(tabata, keyWorkoutVibrationTimeEveryWork, getVibrationTimeEveryWork());
    }

    public static void setVibrationTimeEveryWork(boolean value) {
        put(null, R.string.key_vibration_time_every_work, value);
    }

    public static String getVibrationTimeEveryWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_time_every_work_time,
                R.integer.vibration_time_every_work_time_default_value);
    }

    public static String getVibrationTimeEveryWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutVibrationTimeEveryWorkTime,
                getVibrationTimeEveryWorkTime());
    }

    public static void setVibrationTimeEveryWorkTime(String value) {
        put(null, R.string.key_vibration_time_every_work_time, value);
    }

    public static boolean getVibrationTimeLeftEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_time_left_each,
                R.bool.vibration_time_left_each_default_value);
    }

    public static boolean getVibrationTimeLeftEach(Tabata tabata) {
        // Override key workout_vibration_time_left_each.
        return bool(tabata, keyWorkoutVibrationTimeLeftEach, getVibrationTimeLeftEach());
    }

    public static void setVibrationTimeLeftEach(boolean value) {
        put(null, R.string.key_vibration_time_left_each, value);
    }

    public static String getVibrationTimeLeftEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_time_left_each_time,
                R.integer.vibration_time_left_each_time_default_value);
    }

    public static String getVibrationTimeLeftEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutVibrationTimeLeftEachTime, getVibrationTimeLeftEachTime());
    }

    public static void setVibrationTimeLeftEachTime(String value) {
        put(null, R.string.key_vibration_time_left_each_time, value);
    }

    public static boolean getVibrationTimeLeftWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_vibration_time_left_work,
                R.bool.vibration_time_left_work_default_value);
    }

    public static boolean getVibrationTimeLeftWork(Tabata tabata) {
        // Override key workout_vibration_time_left_work.
        return bool(tabata, workoutVibrationTimeLeftWork, getVibrationTimeLeftWork());
    }

    public static void setVibrationTimeLeftWork(boolean value) {
        put(null, R.string.key_vibration_time_left_work, value);
    }

    public static String getVibrationTimeLeftWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_vibration_time_left_work_time,
                R.integer.vibration_time_left_work_time_default_value);
    }

    public static String getVibrationTimeLeftWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, keyWorkoutVibrationTimeLeftWorkTime, getVibrationTimeLeftWorkTime());
    }

    public static void setVibrationTimeLeftWorkTime(String value) {
        put(null, R.string.key_vibration_time_left_work_time, value);
    }

    /** The workout settings screen's background switch (keyWorkoutBackground). */
    public static boolean isVoiceAssistant(Tabata tabata) {
        return bool(tabata, keyWorkoutBackground, getBackground());
    }

    public static void setVoiceAssistantChecked(SharedPreferences.Editor editor, boolean value) {
        // Editor form under a literal key.
        put(editor, "voice_assistant_checked", value);
    }

    public static boolean isVoiceAssistantEnabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("voice_assistant_enabled", false);
    }

    public static void setVoiceAssistantHandled(SharedPreferences.Editor editor, boolean value) {
        put(editor, "voice_assistant_handled", value);
    }

    public static boolean getVoiceCountRepsEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_count_reps_each,
                R.bool.voice_count_reps_each_default_value);
    }

    public static boolean getVoiceCountRepsEach(Tabata tabata) {
        // Override key workout_voice_count_reps_each.
        return bool(tabata, workoutVoiceCountRepsEach, getVoiceCountRepsEach());
    }

    public static void setVoiceCountRepsEach(boolean value) {
        put(null, R.string.key_voice_count_reps_each, value);
    }

    public static boolean getVoiceCountRepsWork(Tabata tabata) {
        // The global fallback is read inline here from its resource key and bool default.
        return bool(tabata, workoutVoiceCountRepsWork,
                getBoolean(R.string.key_voice_count_reps_work,
                        R.bool.voice_count_reps_work_default_value));
    }

    public static void setVoiceCountRepsWork(boolean value) {
        put(null, R.string.key_voice_count_reps_work, value);
    }

    public static boolean isVoiceCurrentCycle() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_cycle,
                R.bool.voice_current_cycle_default_value);
    }

    public static boolean isVoiceCurrentCycle(Tabata tabata) {
        // Override key workout_voice_current_cycle.
        return bool(tabata, workoutVoiceCurrentCycle, isVoiceCurrentCycle());
    }

    public static void setVoiceCurrentCycle(boolean value) {
        put(null, R.string.key_voice_current_cycle, value);
    }

    public static boolean isVoiceCurrentInterval() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval,
                R.bool.voice_current_interval_default_value);
    }

    public static boolean isVoiceCurrentInterval(Tabata tabata) {
        // Override key workout_voice_current_interval.
        return bool(tabata, workoutVoiceCurrentInterval, isVoiceCurrentInterval());
    }

    public static void setVoiceCurrentInterval(boolean value) {
        put(null, R.string.key_voice_current_interval, value);
    }

    public static boolean isVoiceCurrentIntervalAnnounceOnlyIfHasDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_announce_only_if_has_description,
                R.bool.voice_current_interval_announce_only_if_has_description_default_value);
    }

    public static boolean isVoiceCurrentIntervalAnnounceOnlyIfHasDescription(Tabata tabata) {
        // Override key workout_voice_current_interval_announce_only_if_has_description.
        return bool(tabata, workoutVoiceCurrentIntervalAnnounceOnlyIfHasDescription,
                isVoiceCurrentIntervalAnnounceOnlyIfHasDescription());
    }

    public static void setVoiceCurrentIntervalAnnounceOnlyIfHasDescription(boolean value) {
        put(null, R.string.key_voice_current_interval_announce_only_if_has_description, value);
    }

    public static boolean isVoiceCurrentIntervalDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_description,
                R.bool.voice_current_interval_description_default_value);
    }

    public static boolean isVoiceCurrentIntervalDescription(Tabata tabata) {
        // Override key workout_voice_current_interval_description.
        return bool(tabata, keyWorkoutVoiceCurrentIntervalDescription,
                isVoiceCurrentIntervalDescription());
    }

    public static void setVoiceCurrentIntervalDescription(boolean value) {
        put(null, R.string.key_voice_current_interval_description, value);
    }

    public static boolean isVoiceCurrentIntervalDontPronounceName() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_dont_pronounce_name,
                R.bool.voice_current_interval_dont_pronounce_name_default_value);
    }

    public static boolean isVoiceCurrentIntervalDontPronounceName(Tabata tabata) {
        // Override key workout_voice_current_interval_dont_pronounce_name.
        return bool(tabata, workoutVoiceCurrentIntervalDontPronounceName,
                isVoiceCurrentIntervalDontPronounceName());
    }

    public static void setVoiceCurrentIntervalDontPronounceName(boolean value) {
        put(null, R.string.key_voice_current_interval_dont_pronounce_name, value);
    }

    public static boolean isVoiceCurrentIntervalNumber() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_number,
                R.bool.voice_current_interval_number_default_value);
    }

    public static boolean isVoiceCurrentIntervalNumber(Tabata tabata) {
        // Override key workout_voice_current_interval_number.
        return bool(tabata, workoutVoiceCurrentIntervalNumber, isVoiceCurrentIntervalNumber());
    }

    public static void setVoiceCurrentIntervalNumber(boolean value) {
        put(null, R.string.key_voice_current_interval_number, value);
    }

    public static boolean isVoiceCurrentIntervalSetDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_set_description,
                R.bool.voice_current_interval_set_description_default_value);
    }

    public static boolean isVoiceCurrentIntervalSetDescription(Tabata tabata) {
        // Override key workout_voice_current_interval_set_description.
        return bool(tabata, workoutVoiceCurrentIntervalSetDescription,
                isVoiceCurrentIntervalSetDescription());
    }

    public static void setVoiceCurrentIntervalSetDescription(boolean value) {
        put(null, R.string.key_voice_current_interval_set_description, value);
    }

    public static boolean isVoiceCurrentIntervalTime() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_time,
                R.bool.voice_current_interval_time_default_value);
    }

    public static boolean isVoiceCurrentIntervalTime(Tabata tabata) {
        // Override key workout_voice_current_interval_time.
        return bool(tabata, keyWorkoutVoiceCurrentIntervalTime, isVoiceCurrentIntervalTime());
    }

    public static void setVoiceCurrentIntervalTime(boolean value) {
        put(null, R.string.key_voice_current_interval_time, value);
    }

    public static boolean isVoiceCurrentIntervalWorkoutTitle() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_interval_workout_title,
                R.bool.voice_current_interval_workout_title_default_value);
    }

    public static boolean isVoiceCurrentIntervalWorkoutTitle(Tabata tabata) {
        // Override key workout_voice_current_interval_workout_title.
        return bool(tabata, workoutVoiceCurrentIntervalWorkoutTitle,
                isVoiceCurrentIntervalWorkoutTitle());
    }

    public static void setVoiceCurrentIntervalWorkoutTitle(boolean value) {
        put(null, R.string.key_voice_current_interval_workout_title, value);
    }

    public static boolean isVoiceCurrentSet() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_current_set, R.bool.voice_current_set_default_value);
    }

    public static boolean isVoiceCurrentSet(Tabata tabata) {
        // Override key workout_voice_current_set.
        return bool(tabata, workoutVoiceCurrentSet, isVoiceCurrentSet());
    }

    public static void setVoiceCurrentSet(boolean value) {
        put(null, R.string.key_voice_current_set, value);
    }

    public static boolean isVoiceEverySecondEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_every_second_each,
                R.bool.voice_every_second_each_default_value);
    }

    public static boolean isVoiceEverySecondEach(Tabata tabata) {
        // Override key workout_voice_every_second_each.
        return bool(tabata, workoutVoiceEverySecondEach, isVoiceEverySecondEach());
    }

    public static void setVoiceEverySecondEach(boolean value) {
        put(null, R.string.key_voice_every_second_each, value);
    }

    public static boolean isVoiceEverySecondWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_every_second_work,
                R.bool.voice_every_second_work_default_value);
    }

    public static boolean isVoiceEverySecondWork(Tabata tabata) {
        // Override key workout_voice_every_second_work.
        return bool(tabata, workoutVoiceEverySecondWork, isVoiceEverySecondWork());
    }

    public static void setVoiceEverySecondWork(boolean value) {
        put(null, R.string.key_voice_every_second_work, value);
    }

    public static boolean isVoiceFinish() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_finish, R.bool.voice_finish_default_value);
    }

    public static boolean isVoiceFinish(Tabata tabata) {
        // Override key workout_voice_finish.
        return bool(tabata, workoutVoiceFinish, isVoiceFinish());
    }

    public static void setVoiceFinish(boolean value) {
        put(null, R.string.key_voice_finish, value);
    }

    public static boolean isVoiceHalfwayEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_halfway_each, R.bool.voice_halfway_each_default_value);
    }

    public static boolean isVoiceHalfwayEach(Tabata tabata) {
        // Override key workout_voice_halfway_each.
        return bool(tabata, workoutVoiceHalfwayEach, isVoiceHalfwayEach());
    }

    public static void setVoiceHalfwayEach(boolean value) {
        put(null, R.string.key_voice_halfway_each, value);
    }

    public static boolean isVoiceHalfwayWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_halfway_work, R.bool.voice_halfway_work_default_value);
    }

    public static boolean isVoiceHalfwayWork(Tabata tabata) {
        // Override key workout_voice_halfway_work.
        return bool(tabata, workoutVoiceHalfwayWork, isVoiceHalfwayWork());
    }

    public static void setVoiceHalfwayWork(boolean value) {
        put(null, R.string.key_voice_halfway_work, value);
    }

    public static boolean isVoiceLastCycle() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_last_cycle, R.bool.voice_last_cycle_default_value);
    }

    public static boolean isVoiceLastCycle(Tabata tabata) {
        // Override key workout_voice_last_cycle.
        return bool(tabata, workoutVoiceLastCycle, isVoiceLastCycle());
    }

    public static void setVoiceLastCycle(boolean value) {
        put(null, R.string.key_voice_last_cycle, value);
    }

    public static boolean isVoiceLastSecondsEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_last_seconds_each,
                R.bool.voice_last_seconds_each_default_value);
    }

    public static boolean isVoiceLastSecondsEach(Tabata tabata) {
        // Override key workout_voice_last_seconds_each.
        return bool(tabata, workoutVoiceLastSecondsEach, isVoiceLastSecondsEach());
    }

    public static void setVoiceLastSecondsEach(boolean value) {
        put(null, R.string.key_voice_last_seconds_each, value);
    }

    public static String getVoiceLastSecondsEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_last_seconds_each_time,
                R.integer.voice_time_last_seconds_each_default_value);
    }

    public static String getVoiceLastSecondsEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVoiceLastSecondsEachTime, getVoiceLastSecondsEachTime());
    }

    public static void setVoiceLastSecondsEachTime(String value) {
        put(null, R.string.key_voice_last_seconds_each_time, value);
    }

    public static boolean isVoiceLastSecondsWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_last_seconds_work,
                R.bool.voice_last_seconds_work_default_value);
    }

    public static boolean isVoiceLastSecondsWork(Tabata tabata) {
        // Override key workout_voice_last_seconds_work.
        return bool(tabata, workoutVoiceLastSecondsWork, isVoiceLastSecondsWork());
    }

    public static void setVoiceLastSecondsWork(boolean value) {
        put(null, R.string.key_voice_last_seconds_work, value);
    }

    public static String getVoiceLastSecondsWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_last_seconds_work_time,
                R.integer.voice_time_last_seconds_work_default_value);
    }

    public static String getVoiceLastSecondsWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVoiceLastSecondsWorkTime, getVoiceLastSecondsWorkTime());
    }

    public static void setVoiceLastSecondsWorkTime(String value) {
        put(null, R.string.key_voice_last_seconds_work_time, value);
    }

    public static boolean isVoiceNextInterval() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval,
                R.bool.voice_next_interval_default_value);
    }

    public static boolean isVoiceNextInterval(Tabata tabata) {
        // Override key workout_voice_next_interval.
        return bool(tabata, workoutVoiceNextInterval, isVoiceNextInterval());
    }

    public static void setVoiceNextInterval(boolean value) {
        put(null, R.string.key_voice_next_interval, value);
    }

    public static boolean isVoiceNextIntervalAddNextWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_add_next_work,
                R.bool.voice_next_interval_add_next_work_default_value);
    }

    public static boolean isVoiceNextIntervalAddNextWork(Tabata tabata) {
        // Override key workout_voice_next_interval_add_next_work.
        return bool(tabata, workoutVoiceNextIntervalAddNextWork, isVoiceNextIntervalAddNextWork());
    }

    public static void setVoiceNextIntervalAddNextWork(boolean value) {
        put(null, R.string.key_voice_next_interval_add_next_work, value);
    }

    public static boolean isVoiceNextIntervalAnnounceOnlyIfHasDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_announce_only_if_has_description,
                R.bool.voice_next_interval_announce_only_if_has_description_default_value);
    }

    public static boolean isVoiceNextIntervalAnnounceOnlyIfHasDescription(Tabata tabata) {
        // Override key workout_voice_next_interval_announce_only_if_has_description.
        return bool(tabata, workoutVoiceNextIntervalAnnounceOnlyIfHasDescription,
                isVoiceNextIntervalAnnounceOnlyIfHasDescription());
    }

    public static void setVoiceNextIntervalAnnounceOnlyIfHasDescription(boolean value) {
        put(null, R.string.key_voice_next_interval_announce_only_if_has_description, value);
    }

    public static boolean isVoiceNextIntervalDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_description,
                R.bool.voice_next_interval_description_default_value);
    }

    public static boolean isVoiceNextIntervalDescription(Tabata tabata) {
        // Override key workout_voice_next_interval_description.
        return bool(tabata, workoutVoiceNextIntervalDescription, isVoiceNextIntervalDescription());
    }

    public static void setVoiceNextIntervalDescription(boolean value) {
        put(null, R.string.key_voice_next_interval_description, value);
    }

    public static boolean isVoiceNextIntervalDontPronounceName() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_dont_pronounce_name,
                R.bool.voice_next_interval_dont_pronounce_name_default_value);
    }

    public static boolean isVoiceNextIntervalDontPronounceName(Tabata tabata) {
        // Override key workout_voice_next_interval_dont_pronounce_name.
        return bool(tabata, workoutVoiceNextIntervalDontPronounceName,
                isVoiceNextIntervalDontPronounceName());
    }

    public static void setVoiceNextIntervalDontPronounceName(boolean value) {
        put(null, R.string.key_voice_next_interval_dont_pronounce_name, value);
    }

    public static boolean isVoiceNextIntervalNumber() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_number,
                R.bool.voice_next_interval_number_default_value);
    }

    public static boolean isVoiceNextIntervalNumber(Tabata tabata) {
        // Override key workout_voice_next_interval_number.
        return bool(tabata, workoutVoiceNextIntervalNumber, isVoiceNextIntervalNumber());
    }

    public static void setVoiceNextIntervalNumber(boolean value) {
        put(null, R.string.key_voice_next_interval_number, value);
    }

    public static boolean isVoiceNextIntervalSetDescription() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_set_description,
                R.bool.voice_next_interval_set_description_default_value);
    }

    public static boolean isVoiceNextIntervalSetDescription(Tabata tabata) {
        // Override key workout_voice_next_interval_set_description.
        return bool(tabata, workoutVoiceNextIntervalSetDescription,
                isVoiceNextIntervalSetDescription());
    }

    public static void setVoiceNextIntervalSetDescription(boolean value) {
        put(null, R.string.key_voice_next_interval_set_description, value);
    }

    public static boolean isVoiceNextIntervalTime() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_time,
                R.bool.voice_next_interval_time_default_value);
    }

    public static boolean isVoiceNextIntervalTime(Tabata tabata) {
        // Override key workout_voice_next_interval_time.
        return bool(tabata, workoutVoiceNextIntervalTime, isVoiceNextIntervalTime());
    }

    public static void setVoiceNextIntervalTime(boolean value) {
        put(null, R.string.key_voice_next_interval_time, value);
    }

    public static String getVoiceNextIntervalUpNextTime() {
        // Number kept as text with an integer resource default.
        return getNumber(R.string.key_voice_next_interval_up_next_time,
                R.integer.voice_next_interval_up_next_time_default_value);
    }

    public static String getVoiceNextIntervalUpNextTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVoiceNextIntervalUpNextTime, getVoiceNextIntervalUpNextTime());
    }

    public static void setVoiceNextIntervalUpNextTime(String value) {
        put(null, R.string.key_voice_next_interval_up_next_time, value);
    }

    public static boolean isVoiceNextIntervalWorkoutTitle() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_next_interval_workout_title,
                R.bool.voice_next_interval_workout_title_default_value);
    }

    public static boolean isVoiceNextIntervalWorkoutTitle(Tabata tabata) {
        // Override key workout_voice_next_interval_workout_title.
        return bool(tabata, workoutVoiceNextIntervalWorkoutTitle,
                isVoiceNextIntervalWorkoutTitle());
    }

    public static void setVoiceNextIntervalWorkoutTitle(boolean value) {
        put(null, R.string.key_voice_next_interval_workout_title, value);
    }

    public static boolean isVoicePause() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_pause, R.bool.voice_pause_default_value);
    }

    public static boolean isVoicePause(Tabata tabata) {
        // Override key workout_voice_pause.
        return bool(tabata, workoutVoicePause, isVoicePause());
    }

    public static void setVoicePause(boolean value) {
        put(null, R.string.key_voice_pause, value);
    }

    public static boolean isVoicePrevNext() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_prev_next, R.bool.voice_prev_next_default_value);
    }

    public static boolean isVoicePrevNext(Tabata tabata) {
        // Override key workout_voice_prev_next.
        return bool(tabata, workoutVoicePrevNext, isVoicePrevNext());
    }

    public static void setVoicePrevNext(boolean value) {
        put(null, R.string.key_voice_prev_next, value);
    }

    public static boolean isVoiceText(Tabata tabata) {
        // Literal keys for both the override and the global switch, which defaults to false.
        return bool(tabata, "workout_voice_text", PreferenceHelper.getBoolean("voice_text", false));
    }

    public static boolean isVoiceTimeEveryEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_time_every_each,
                R.bool.voice_time_every_each_default_value);
    }

    public static boolean isVoiceTimeEveryEach(Tabata tabata) {
        // Override key workout_voice_time_every_each.
        return bool(tabata, workoutVoiceTimeEveryEach, isVoiceTimeEveryEach());
    }

    public static void setVoiceTimeEveryEach(boolean value) {
        put(null, R.string.key_voice_time_every_each, value);
    }

    public static String getVoiceTimeEveryEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_time_every_each_time,
                R.integer.voice_time_every_each_time_default_value);
    }

    public static String getVoiceTimeEveryEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVoiceTimeEveryEachTime, getVoiceTimeEveryEachTime());
    }

    public static void setVoiceTimeEveryEachTime(String value) {
        put(null, R.string.key_voice_time_every_each_time, value);
    }

    public static boolean isVoiceTimeEveryWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_time_every_work,
                R.bool.voice_time_every_work_default_value);
    }

    public static boolean isVoiceTimeEveryWork(Tabata tabata) {
        // Override key held in WORKOUT_VOICE_TIME_EVERY_WORK_KEY.
        return bool(tabata, WORKOUT_VOICE_TIME_EVERY_WORK_KEY, isVoiceTimeEveryWork());
    }

    public static void setVoiceTimeEveryWork(boolean value) {
        put(null, R.string.key_voice_time_every_work, value);
    }

    public static String getVoiceTimeEveryWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_time_every_work_time,
                R.integer.voice_time_every_work_time_default_value);
    }

    public static String getVoiceTimeEveryWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, workoutVoiceTimeEveryWorkTime, getVoiceTimeEveryWorkTime());
    }

    public static void setVoiceTimeEveryWorkTime(String value) {
        put(null, R.string.key_voice_time_every_work_time, value);
    }

    public static boolean isVoiceTimeLeftEach() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_time_left_each,
                R.bool.voice_time_left_each_default_value);
    }

    public static boolean isVoiceTimeLeftEach(Tabata tabata) {
        // Override key held in WORKOUT_VOICE_TIME_LEFT_EACH_KEY.
        return bool(tabata, WORKOUT_VOICE_TIME_LEFT_EACH_KEY, isVoiceTimeLeftEach());
    }

    public static void setVoiceTimeLeftEach(boolean value) {
        put(null, R.string.key_voice_time_left_each, value);
    }

    public static String getVoiceTimeLeftEachTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_time_left_each_time,
                R.integer.voice_time_left_each_time_default_value);
    }

    public static String getVoiceTimeLeftEachTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, WORKOUT_VOICE_TIME_LEFT_EACH_TIME_KEY, getVoiceTimeLeftEachTime());
    }

    public static void setVoiceTimeLeftEachTime(String value) {
        put(null, R.string.key_voice_time_left_each_time, value);
    }

    public static boolean isVoiceTimeLeftWork() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_time_left_work,
                R.bool.voice_time_left_work_default_value);
    }

    public static boolean isVoiceTimeLeftWork(Tabata tabata) {
        // Override key held in WORKOUT_VOICE_TIME_LEFT_WORK_KEY.
        return bool(tabata, WORKOUT_VOICE_TIME_LEFT_WORK_KEY, isVoiceTimeLeftWork());
    }

    public static void setVoiceTimeLeftWork(boolean value) {
        put(null, R.string.key_voice_time_left_work, value);
    }

    public static String getVoiceTimeLeftWorkTime() {
        // Number kept as text.
        return getNumber(R.string.key_voice_time_left_work_time,
                R.integer.voice_time_left_work_time_default_value);
    }

    public static String getVoiceTimeLeftWorkTime(Tabata tabata) {
        // Override returned as stored text.
        return string(tabata, WORKOUT_VOICE_TIME_LEFT_WORK_TIME_KEY, getVoiceTimeLeftWorkTime());
    }

    public static void setVoiceTimeLeftWorkTime(String value) {
        put(null, R.string.key_voice_time_left_work_time, value);
    }

    public static boolean isTtsEnabled() {
        // Returns isVoiceTts() unchanged.
        return isVoiceTts();
    }

    public static boolean isVoiceEnabled() {
        // Returns isVoice() unchanged.
        return isVoice();
    }

    public static boolean isVoiceEnabled(Tabata tabata) {
        // Returns isVoice(tabata) unchanged.
        return isVoice(tabata);
    }

    public static boolean isVoiceTts() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_voice_tts, R.bool.voice_tts_default_value);
    }

    public static boolean isVoiceTts(Tabata tabata) {
        // Override key workout_voice_tts.
        return bool(tabata, workoutVoiceTts, isVoiceTts());
    }

    public static void setVoiceTts(SharedPreferences.Editor editor, boolean value) {
        // Takes an editor, unlike most global setters, so the change lands when the caller applies
        // it.
        put(editor, R.string.key_voice_tts, value);
    }

    public static boolean getWakeUpScreen() {
        // Global switch with a bool resource default.
        return getBoolean(R.string.key_wake_up_screen, R.bool.wake_up_screen_default_value);
    }

    public static void setWakeUpScreen(boolean value) {
        put(null, R.string.key_wake_up_screen, value);
    }

    public static int getWearLaunchesLeft() {
        // 0 until a count is stored.
        return PreferenceHelper.getInt("wear_launches_left", 0);
    }

    public static boolean isWearLimitReached() {
        // Literal false default.
        return PreferenceHelper.getBoolean("wear_limit_reached", false);
    }

    public static void setWearLimitReached(boolean value) {
        put(null, "wear_limit_reached", value);
    }

    public static int getWearPromoCounter() {
        // 0 when absent; read only.
        return PreferenceHelper.getInt("wear_promo_counter", 0);
    }

    public static int getWork() {
        // current_ copy parsed by toInt, resource default when absent, 0 for non-numeric text.
        return toInt(getNumber(current(R.string.key_work), R.integer.work_default_value));
    }

    public static String getWork2() {
        // Default values copy under the plain key, as stored text.
        return getNumber(R.string.key_work, R.integer.work_default_value);
    }

    public static void putWork(SharedPreferences.Editor editor, String value) {
        // Writes the Default values work key, not the current_ copy, into the given editor;
        // setWork(editor, int) is the one that writes current_.
        put(editor, R.string.key_work, value);
    }

    public static void setWork(String value) {
        // Writes the plain key at once.
        put(null, R.string.key_work, value);
    }

    public static void setWork(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_work), String.valueOf(value));
    }

    public static String getWorkDescription() {
        // Working copy under current_, with a string resource default.
        return PreferenceHelper.getString(current(R.string.key_work_description),
                ResourceUtils.getString(R.string.default_work_description));
    }

    public static String getWorkDescription2() {
        // Default values copy under the plain key.
        return getString(R.string.key_work_description, R.string.default_work_description);
    }

    public static void setWorkDescription(String value) {
        put(null, R.string.key_work_description, value);
    }

    public static void setWorkDescription(SharedPreferences.Editor editor, String value) {
        // A null value removes the working copy, after which getWorkDescription gives the resource
        // default.
        put(editor, current(R.string.key_work_description), value);
    }

    public static String getWorkImage() {
        // Null when absent.
        return PreferenceHelper.getString("work_image", null);
    }

    public static void setWorkImage(SharedPreferences.Editor editor, String value) {
        put(editor, "work_image", value);
    }

    public static int getWorkRepsBpm() {
        // current_ copy parsed by toInt.
        return toInt(getNumber(current(R.string.key_work_reps_bpm), R.integer.work_reps_bpm_default_value));
    }

    public static String getWorkRepsBpm2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_work_reps_bpm, R.integer.work_reps_bpm_default_value);
    }

    public static void putWorkRepsBpm(SharedPreferences.Editor editor, String value) {
        // Plain key in the given editor; setWorkRepsBpm(editor, int) writes current_ instead.
        put(editor, R.string.key_work_reps_bpm, value);
    }

    public static void setWorkRepsBpm(String value) {
        put(null, R.string.key_work_reps_bpm, value);
    }

    public static void setWorkRepsBpm(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_work_reps_bpm), String.valueOf(value));
    }

    public static int getWorkRepsCount() {
        // current_ copy parsed by toInt.
        return toInt(getNumber(current(R.string.key_work_reps_count),
                R.integer.work_reps_count_default_value));
    }

    public static String getWorkRepsCount2() {
        // Default values copy as stored text.
        return getNumber(R.string.key_work_reps_count, R.integer.work_reps_count_default_value);
    }

    public static void putWorkRepsCount(SharedPreferences.Editor editor, String value) {
        // Plain key in the given editor; setWorkRepsCount(editor, int) writes current_ instead.
        put(editor, R.string.key_work_reps_count, value);
    }

    public static void setWorkRepsCount(String value) {
        put(null, R.string.key_work_reps_count, value);
    }

    public static void setWorkRepsCount(SharedPreferences.Editor editor, int value) {
        // Writes the current_ copy as text.
        put(editor, current(R.string.key_work_reps_count), String.valueOf(value));
    }

    public static boolean getWorkRepsMode() {
        // Default values switch under the plain key.
        return getBoolean(R.string.key_work_reps_mode, R.bool.work_reps_mode_default_value);
    }

    public static boolean isWorkRepsMode() {
        // Working copy under current_, with the same bool resource default.
        return PreferenceHelper.getBoolean(current(R.string.key_work_reps_mode),
                ResourceUtils.getBoolean(R.bool.work_reps_mode_default_value));
    }

    public static void setWorkRepsMode(boolean value) {
        put(null, R.string.key_work_reps_mode, value);
    }

    public static void setWorkRepsMode(SharedPreferences.Editor editor, boolean value) {
        // Stored as a boolean under the current_ key.
        put(editor, current(R.string.key_work_reps_mode), value);
    }

    public static void setWorkoutInProgress(boolean value) {
        put(null, "workout_in_progress", value);
    }

    public static boolean isWorkoutKeyguardWarningEnabled() {
        // Literal false default.
        return PreferenceHelper.getBoolean("workout_keyguard_warning_enabled", false);
    }

    public static boolean isWorkoutLastedLonger() {
        // Literal false default.
        return PreferenceHelper.getBoolean("workout_lasted_longer", false);
    }

    public static void setWorkoutLastedLonger(boolean value) {
        put(null, "workout_lasted_longer", value);
    }

    public static String getWorkoutsListAction() {
        // Text with a string resource default; compare with the workouts-list action constants.
        return getString(R.string.key_workouts_list_action, R.string.default_workouts_list_action);
    }

    public static void setWorkoutsListAction(String value) {
        put(null, R.string.key_workouts_list_action, value);
    }

    public static boolean isWorkoutsListActionAvailable() {
        // Literal false default.
        return PreferenceHelper.getBoolean("workouts_list_action_available", false);
    }

    public static boolean isWorkoutsListButtonMigration() {
        // Reads workouts_list_button_migration.
        return PreferenceHelper.getBoolean("workouts_list_button_migration", false);
    }

    public static void migrateWorkoutsListButton(boolean value) {
        // Stores the given flag under the key isWorkoutsListButtonMigration reads.
        put(null, "workouts_list_button_migration", value);
    }

    public static boolean isWorkoutsListButtonPressed() {
        // Literal false default.
        return PreferenceHelper.getBoolean("workouts_list_button_pressed", false);
    }

    public static void setWorkoutsListButtonPressed(SharedPreferences.Editor editor, boolean value) {
        put(editor, "workouts_list_button_pressed", value);
    }

    public static void setWorkoutsListHighlighted(boolean value) {
        put(null, "workouts_list_highlighted", value);
    }

    public static String getWorkoutsListNoMainScreenAction() {
        // Text with a string resource default; hasSecondAction checks for this key.
        return getString(R.string.key_workouts_list_no_main_screen_action,
                R.string.default_workouts_list_no_main_screen_action);
    }

    public static void setWorkoutsListNoMainScreenAction(String value) {
        // Once written, hasSecondAction returns true, even if the value equals the default.
        put(null, R.string.key_workouts_list_no_main_screen_action, value);
    }

    public static boolean isWorkoutsListOpened() {
        // Literal false default.
        return PreferenceHelper.getBoolean("workouts_list_opened", false);
    }

    public static void putWorkoutsListOpened(SharedPreferences.Editor editor, boolean value) {
        put(editor, "workouts_list_opened", value);
    }

    // Restore-defaults groups of the Android Wear screen.

    public static void resetWearVibrationPatterns(SharedPreferences.Editor editor) {
        // Removes the four wear vibration pattern keys so each getter returns its string resource
        // default. With a null editor each removal applies on its own.
        remove(editor, R.string.key_setup_android_wear_prepare);
        remove(editor, R.string.key_setup_android_wear_work);
        remove(editor, R.string.key_setup_android_wear_rest);
        remove(editor, R.string.key_setup_android_wear_finish);
    }

    public static void resetWearVibrationOptions(SharedPreferences.Editor editor) {
        // After removal both switches read their bool resource defaults again.
        remove(editor, R.string.key_setup_android_wear_do_not_vibrate_on_this_device);
        remove(editor, R.string.key_setup_android_wear_every_second);
    }

    public static void resetWearNotificationOptions(SharedPreferences.Editor editor) {
        // Removing the key restores the bool resource default for isWearMaxPriority.
        remove(editor, R.string.key_setup_android_wear_max_priority);
    }

    public static void resetWearActionOptions(SharedPreferences.Editor editor) {
        // getSetupAndroidWearInlineAction then returns its string resource default.
        remove(editor, R.string.key_setup_android_wear_inline_action);
    }
}
