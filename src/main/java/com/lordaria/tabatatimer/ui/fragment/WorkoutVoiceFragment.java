/*
 * Shows and edits the voice announcement settings of one workout. The workout is loaded from the
 * id in the fragment's arguments, each preference is filled from that workout's stored values, and
 * changes are written back through AppPreferences.putSetting. A change passes first through
 * onPreferenceChange, which stores most values at once and marks the host activity as changed,
 * then schedules applyPreferenceChange so the summaries are rebuilt after the preference holds its
 * new value. The TTS switch takes its own path: it starts or releases the TextToSpeechManager,
 * whose listener callbacks (onReady, onStopped, onPausedChanged, onFinished) refresh the switch
 * and every TTS-dependent title, limit and summary. The fields changingConfigurations,
 * listenerRegistered and savedState carry lifecycle state across pause, stop and recreation, so
 * the listener is re-attached and the engine is not started again on a configuration change.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorInSettingsDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Voice settings of a workout.
 */
public class WorkoutVoiceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        TextToSpeechManager.TtsListener {
    /**
     * Workout being edited. It is loaded in onCreate from the argument id and stays null when the
     * id is negative or storage returns nothing; most methods then log through logTabataMissing
     * and return early.
     */
    private Tabata tabata;
    /**
     * TTS master switch. Its stored value is written by onPausedChanged and not by the preference
     * framework, because onPreferenceChange returns false for its key.
     */
    private TwoStatePreference ttsEnabled;
    private Preference ttsSettings;
    private Preference installTts;
    private TwoStatePreference currentIntervalEnabled;
    private TwoStatePreference currentIntervalNumber;
    private TwoStatePreference currentIntervalTime;
    private TwoStatePreference currentIntervalDescription;
    private TwoStatePreference currentIntervalDontPronounceName;
    private TwoStatePreference currentIntervalAnnounceOnlyIfHasDescription;
    private TwoStatePreference currentIntervalWorkoutTitle;
    private TwoStatePreference currentIntervalSetDescription;
    private TwoStatePreference currentSet;
    private TwoStatePreference currentCycle;
    private TwoStatePreference lastCycle;
    private TwoStatePreference prevNext;
    private TwoStatePreference finishEnabled;
    private TwoStatePreference pauseEnabled;
    private TwoStatePreference nextIntervalEnabled;
    private TwoStatePreference nextIntervalNumber;
    private TwoStatePreference nextIntervalTime;
    private TwoStatePreference nextIntervalDescription;
    private TwoStatePreference nextIntervalDontPronounceName;
    private TwoStatePreference nextIntervalAnnounceOnlyIfHasDescription;
    private TwoStatePreference nextIntervalWorkoutTitle;
    private TwoStatePreference nextIntervalSetDescription;
    /**
     * List of up-next times. appendEntrySuffix appends the default caption to the entry whose
     * value matches the default resource.
     */
    private ListPreference nextIntervalUpNextList;
    private TwoStatePreference addNextWork;
    private TwoStatePreference lastSecondsWorkEnabled;
    /**
     * Numeric field whose clamping maximum, range filter and input length all depend on whether
     * TTS is on; updateLastSecondsSummary and updateLengthFilters refresh them when that changes.
     */
    private EditTextPreference lastSecondsWorkTime;
    private TwoStatePreference lastSecondsEachEnabled;
    private EditTextPreference lastSecondsEachTime;
    private TwoStatePreference halfwayWork;
    private TwoStatePreference halfwayEach;
    private TwoStatePreference timeLeftWorkEnabled;
    private EditTextPreference timeLeftWorkTime;
    private TwoStatePreference timeLeftEachEnabled;
    private EditTextPreference timeLeftEachTime;
    private TwoStatePreference timeEveryWorkEnabled;
    private EditTextPreference timeEveryWorkTime;
    private TwoStatePreference timeEveryEachEnabled;
    private EditTextPreference timeEveryEachTime;
    private TwoStatePreference everySecondWork;
    private TwoStatePreference everySecondEach;
    private TwoStatePreference countRepsWork;
    private TwoStatePreference countRepsEach;

    /**
     * Set in onPause from the activity. When it is true, onStart does not start the speech engine
     * again, so a recreated screen reuses the engine that is already running.
     */
    private boolean changingConfigurations;
    /**
     * Whether the TTS manager had a listener at pause time. onStop always clears the listener, so
     * onStart re-attaches this fragment when this flag is set.
     */
    private boolean listenerRegistered;
    /**
     * Holds the two flags under keys "1" and "2". saveStateFlags rebuilds it and
     * onSaveInstanceState stores it under the class's simple name, which is where onCreate reads
     * it back.
     */
    private Bundle savedState;

    /**
     * Builds the fragment with the workout id stored in its arguments under "arg_tabata_id";
     * getTabataId reads it back under the same key.
     */
    public static WorkoutVoiceFragment newInstance(long tabataId) {
        WorkoutVoiceFragment fragment = new WorkoutVoiceFragment();
        Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the stored workout id, or -1 when there are no arguments or the key is absent.
     * Callers treat any negative result as "no workout to load".
     */
    private long getTabataId() {
        return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1L) : -1L;
    }

    /**
     * Inflates the voice preference XML, restores the lifecycle flags and loads the workout. When
     * the import-update flag is set and findById no longer finds the workout, the activity is
     * finished and loading is skipped. Otherwise the flag is cleared, so the repeated checks in
     * onCreateView and onResume pass straight through.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.workout_preferences_voice);

        // Both flags default to false when no bundle was saved under this class's simple name.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());

            changingConfigurations = savedState != null && savedState.getBoolean("1", false);
            listenerRegistered = savedState != null && savedState.getBoolean("2", false);
        }

        // Needed so that onOptionsItemSelected receives the home arrow.
        setHasOptionsMenu(true);

        if (getTabataId() >= 0) {
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        // finish is wrapped in a try because getActivity can return null here. A
                        // failure is logged and the method goes on to load the workout.
                        getActivity().finish();
                        return;
                    } catch (Throwable e) {
                        Analytics.logExceptionWithResId("1348", e, R.string.message_unknown_error);
                    }
                } else {
                    // The workout still exists, so the flag is cleared and later checks skip this
                    // branch.
                    AppPreferences.setImportUpdateWorkoutEditScreen(false);
                }
            }

            // A null result is reported by logTabataMissing, which also shows an error toast. The
            // fragment stays open with tabata null, and the binding and refresh methods then
            // return early.
            tabata = TabataStorage.getById(getTabataId());
            if (tabata == null) { logTabataMissing("1"); }
        }
    }

    /**
     * Repeats the import-update check: if the flag is still set and the workout is gone, the
     * activity is finished and the view is returned without binding. Binding and the first summary
     * pass share one try, so a failure in either is logged and leaves the rest of that work
     * undone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    return view;
                } catch (Throwable e) {
                    Analytics.logExceptionWithResId("1349", e, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }

        setupActionBar();

        try {
            // bindPreferences must run before updateSummaries, because the summary code
            // dereferences the preference fields that binding assigns.
            bindPreferences();
            updateSummaries();
        } catch (Throwable e) { Analytics.logExceptionWithResId("565", e, R.string.message_unknown_error); }

        return view;
    }

    /**
     * Titles the action bar, shows the up arrow, and tints the bar and both system bars from the
     * workout's color id. The cast requires the host to be an AppCompatActivity. Without a workout
     * the default colors stay and the miss is logged.
     */
    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_voice);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (tabata != null) {
                // ColorHelper gives two colors for one color id: the background color for the bar
                // and the status-bar color, which is used for both system bars.
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
                applyWindowColor(ColorHelper.getStatusBarColor(tabata.colorId));
            } else { logTabataMissing("2"); }
        }
    }

    /**
     * Applies the same color to the status bar and the navigation bar. It does nothing when the
     * activity or its window is gone.
     */
    private void applyWindowColor(int statusBarColor) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(statusBarColor);
            getActivity().getWindow().setNavigationBarColor(statusBarColor);
        }
    }

    /**
     * Looks up each preference by key, shows the value stored for this workout and registers this
     * fragment as its listener. The lookups are cast and used without null checks, so every key
     * must exist in the voice preference XML. Numeric fields show their stored value clamped
     * between min and max resources by SettingsFragment.getValueOrDefault. For the two
     * last-seconds fields the max is the TTS variant when TTS is on for this workout.
     */
    private void bindPreferences() {
        if (tabata == null) {
            logTabataMissing("3");
            return;
        }

        ttsEnabled = (TwoStatePreference) findPreference(AppPreferences.workoutVoiceTts);
        ttsEnabled.setChecked(AppPreferences.isVoiceTts(tabata));
        ttsEnabled.setOnPreferenceChangeListener(this);

        // A TTS error left pending from an earlier run is handled now: onFinished removes the
        // workout's TTS setting and opens the error dialog.
        if (AppPreferences.getNeedToShowTtsErrorDialog()) { onFinished(); }

        // The TTS settings and install entries trigger actions instead of holding values, so they
        // get click listeners rather than change listeners.
        ttsSettings = findPreference(
                ResourceUtils.getString(R.string.key_workout_voice_tts_settings));
        ttsSettings.setOnPreferenceClickListener(this);

        installTts = findPreference(
                ResourceUtils.getString(R.string.key_workout_voice_install_tts));
        installTts.setOnPreferenceClickListener(this);

        currentIntervalEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentInterval);
        currentIntervalEnabled.setChecked(AppPreferences.isVoiceCurrentInterval(tabata));
        currentIntervalEnabled.setOnPreferenceChangeListener(this);

        currentIntervalNumber = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentIntervalNumber);
        currentIntervalNumber.setChecked(AppPreferences.isVoiceCurrentIntervalNumber(tabata));
        currentIntervalNumber.setOnPreferenceChangeListener(this);

        currentIntervalTime = (TwoStatePreference) findPreference(
                AppPreferences.keyWorkoutVoiceCurrentIntervalTime);
        currentIntervalTime.setChecked(AppPreferences.isVoiceCurrentIntervalTime(tabata));
        currentIntervalTime.setOnPreferenceChangeListener(this);

        currentIntervalDescription = (TwoStatePreference) findPreference(
                AppPreferences.keyWorkoutVoiceCurrentIntervalDescription);
        currentIntervalDescription.setChecked(AppPreferences.isVoiceCurrentIntervalDescription(tabata));
        currentIntervalDescription.setOnPreferenceChangeListener(this);

        currentIntervalDontPronounceName = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentIntervalDontPronounceName);
        currentIntervalDontPronounceName.setChecked(AppPreferences.isVoiceCurrentIntervalDontPronounceName(tabata));
        currentIntervalDontPronounceName.setOnPreferenceChangeListener(this);

        currentIntervalAnnounceOnlyIfHasDescription = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentIntervalAnnounceOnlyIfHasDescription);
        currentIntervalAnnounceOnlyIfHasDescription.setChecked(AppPreferences.isVoiceCurrentIntervalAnnounceOnlyIfHasDescription(tabata));
        currentIntervalAnnounceOnlyIfHasDescription.setOnPreferenceChangeListener(this);

        currentIntervalWorkoutTitle = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentIntervalWorkoutTitle);
        currentIntervalWorkoutTitle.setChecked(AppPreferences.isVoiceCurrentIntervalWorkoutTitle(tabata));
        currentIntervalWorkoutTitle.setOnPreferenceChangeListener(this);

        currentIntervalSetDescription = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentIntervalSetDescription);
        currentIntervalSetDescription.setChecked(AppPreferences.isVoiceCurrentIntervalSetDescription(tabata));
        currentIntervalSetDescription.setOnPreferenceChangeListener(this);

        currentSet = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentSet);
        currentSet.setChecked(AppPreferences.isVoiceCurrentSet(tabata));
        currentSet.setOnPreferenceChangeListener(this);

        currentCycle = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCurrentCycle);
        currentCycle.setChecked(AppPreferences.isVoiceCurrentCycle(tabata));
        currentCycle.setOnPreferenceChangeListener(this);

        lastCycle = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceLastCycle);
        lastCycle.setChecked(AppPreferences.isVoiceLastCycle(tabata));
        lastCycle.setOnPreferenceChangeListener(this);

        prevNext = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoicePrevNext);
        prevNext.setChecked(AppPreferences.isVoicePrevNext(tabata));
        prevNext.setOnPreferenceChangeListener(this);

        finishEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceFinish);
        finishEnabled.setChecked(AppPreferences.isVoiceFinish(tabata));
        finishEnabled.setOnPreferenceChangeListener(this);

        pauseEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoicePause);
        pauseEnabled.setChecked(AppPreferences.isVoicePause(tabata));
        pauseEnabled.setOnPreferenceChangeListener(this);

        nextIntervalEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextInterval);
        nextIntervalEnabled.setChecked(AppPreferences.isVoiceNextInterval(tabata));
        nextIntervalEnabled.setOnPreferenceChangeListener(this);

        nextIntervalNumber = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalNumber);
        nextIntervalNumber.setChecked(AppPreferences.isVoiceNextIntervalNumber(tabata));
        nextIntervalNumber.setOnPreferenceChangeListener(this);

        nextIntervalTime = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalTime);
        nextIntervalTime.setChecked(AppPreferences.isVoiceNextIntervalTime(tabata));
        nextIntervalTime.setOnPreferenceChangeListener(this);

        nextIntervalDescription = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalDescription);
        nextIntervalDescription.setChecked(AppPreferences.isVoiceNextIntervalDescription(tabata));
        nextIntervalDescription.setOnPreferenceChangeListener(this);

        nextIntervalDontPronounceName = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalDontPronounceName);
        nextIntervalDontPronounceName.setChecked(AppPreferences.isVoiceNextIntervalDontPronounceName(tabata));
        nextIntervalDontPronounceName.setOnPreferenceChangeListener(this);

        nextIntervalAnnounceOnlyIfHasDescription = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalAnnounceOnlyIfHasDescription);
        nextIntervalAnnounceOnlyIfHasDescription.setChecked(AppPreferences.isVoiceNextIntervalAnnounceOnlyIfHasDescription(tabata));
        nextIntervalAnnounceOnlyIfHasDescription.setOnPreferenceChangeListener(this);

        nextIntervalWorkoutTitle = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalWorkoutTitle);
        nextIntervalWorkoutTitle.setChecked(AppPreferences.isVoiceNextIntervalWorkoutTitle(tabata));
        nextIntervalWorkoutTitle.setOnPreferenceChangeListener(this);

        nextIntervalSetDescription = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalSetDescription);
        nextIntervalSetDescription.setChecked(AppPreferences.isVoiceNextIntervalSetDescription(tabata));
        nextIntervalSetDescription.setOnPreferenceChangeListener(this);

        nextIntervalUpNextList = (ListPreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalUpNextTime);
        nextIntervalUpNextList.setValue(AppPreferences.getVoiceNextIntervalUpNextTime(tabata));
        // Only the displayed entry text gains the default caption. The entry values are left
        // alone, so the value set just above still matches its entry.
        appendEntrySuffix(nextIntervalUpNextList, R.string.default_voice_next_interval_up_next_time);
        nextIntervalUpNextList.setOnPreferenceChangeListener(this);

        addNextWork = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceNextIntervalAddNextWork);
        addNextWork.setChecked(AppPreferences.isVoiceNextIntervalAddNextWork(tabata));
        addNextWork.setOnPreferenceChangeListener(this);

        lastSecondsWorkEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceLastSecondsWork);
        lastSecondsWorkEnabled.setChecked(AppPreferences.isVoiceLastSecondsWork(tabata));
        lastSecondsWorkEnabled.setOnPreferenceChangeListener(this);

        lastSecondsWorkTime = (EditTextPreference) findPreference(
                AppPreferences.workoutVoiceLastSecondsWorkTime);
        // Shows the stored value clamped into min..max, with the max chosen by TTS state. Only the
        // field text is set here; the workout's stored setting is not rewritten.
        lastSecondsWorkTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                AppPreferences.getVoiceLastSecondsWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_work_max_value_tts :
                                R.integer.voice_time_last_seconds_work_max_value))));
        // The last-seconds fields get no filter here. Their range and length filters come from
        // updateLengthFilters, reached through updateSummaries calling updateLastSecondsSummary
        // with isForWork true.
        lastSecondsWorkTime.setOnPreferenceChangeListener(this);

        lastSecondsEachEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceLastSecondsEach);
        lastSecondsEachEnabled.setChecked(AppPreferences.isVoiceLastSecondsEach(tabata));
        lastSecondsEachEnabled.setOnPreferenceChangeListener(this);

        lastSecondsEachTime = (EditTextPreference) findPreference(
                AppPreferences.workoutVoiceLastSecondsEachTime);
        lastSecondsEachTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                AppPreferences.getVoiceLastSecondsEachTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_each_max_value_tts :
                                R.integer.voice_time_last_seconds_each_max_value))));
        lastSecondsEachTime.setOnPreferenceChangeListener(this);

        halfwayWork = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceHalfwayWork);
        halfwayWork.setChecked(AppPreferences.isVoiceHalfwayWork(tabata));
        halfwayWork.setOnPreferenceChangeListener(this);

        halfwayEach = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceHalfwayEach);
        halfwayEach.setChecked(AppPreferences.isVoiceHalfwayEach(tabata));
        halfwayEach.setOnPreferenceChangeListener(this);

        timeLeftWorkEnabled = (TwoStatePreference) findPreference(
                AppPreferences.keyWorkoutVoiceTimeLeftWorkKey);
        timeLeftWorkEnabled.setChecked(AppPreferences.isVoiceTimeLeftWork(tabata));
        timeLeftWorkEnabled.setOnPreferenceChangeListener(this);

        timeLeftWorkTime = (EditTextPreference) findPreference(
                AppPreferences.keyWorkoutVoiceTimeLeftWorkTimeKey);
        timeLeftWorkTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_time_left_work_time),
                AppPreferences.getVoiceTimeLeftWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value))));
        // Appends a NumberRangeInputFilter built from the same min and max resources used for
        // clamping above, keeping the EditText's existing filters.
        timeLeftWorkTime.getEditText().setFilters(
                SettingsFragment.appendInputFilter(timeLeftWorkTime.getEditText().getFilters(),
                        new NumberRangeInputFilter(
                                ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value),
                                ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value))));
        timeLeftWorkTime.setOnPreferenceChangeListener(this);

        timeLeftEachEnabled = (TwoStatePreference) findPreference(
                AppPreferences.keyWorkoutVoiceTimeLeftEachKey);
        timeLeftEachEnabled.setChecked(AppPreferences.isVoiceTimeLeftEach(tabata));
        timeLeftEachEnabled.setOnPreferenceChangeListener(this);

        timeLeftEachTime = (EditTextPreference) findPreference(
                AppPreferences.keyWorkoutVoiceTimeLeftEachTimeKey);
        timeLeftEachTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_time_left_each_time),
                AppPreferences.getVoiceTimeLeftEachTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value))));
        timeLeftEachTime.getEditText().setFilters(
                SettingsFragment.appendInputFilter(timeLeftEachTime.getEditText().getFilters(),
                        new NumberRangeInputFilter(
                                ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value),
                                ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value))));
        timeLeftEachTime.setOnPreferenceChangeListener(this);

        timeEveryWorkEnabled = (TwoStatePreference) findPreference(
                AppPreferences.keyWorkoutVoiceTimeEveryWorkKey);
        timeEveryWorkEnabled.setChecked(AppPreferences.isVoiceTimeEveryWork(tabata));
        timeEveryWorkEnabled.setOnPreferenceChangeListener(this);

        timeEveryWorkTime = (EditTextPreference) findPreference(
                AppPreferences.workoutVoiceTimeEveryWorkTime);
        timeEveryWorkTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_time_every_work_time),
                AppPreferences.getVoiceTimeEveryWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value))));
        timeEveryWorkTime.getEditText().setFilters(
                SettingsFragment.appendInputFilter(timeEveryWorkTime.getEditText().getFilters(),
                        new NumberRangeInputFilter(
                                ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value),
                                ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value))));
        timeEveryWorkTime.setOnPreferenceChangeListener(this);

        timeEveryEachEnabled = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceTimeEveryEach);
        timeEveryEachEnabled.setChecked(AppPreferences.isVoiceTimeEveryEach(tabata));
        timeEveryEachEnabled.setOnPreferenceChangeListener(this);

        timeEveryEachTime = (EditTextPreference) findPreference(
                AppPreferences.workoutVoiceTimeEveryEachTime);
        timeEveryEachTime.setText(String.valueOf(
                SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_time_every_each_time),
                AppPreferences.getVoiceTimeEveryEachTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value))));
        timeEveryEachTime.getEditText().setFilters(
                SettingsFragment.appendInputFilter(timeEveryEachTime.getEditText().getFilters(),
                        new NumberRangeInputFilter(
                                ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value),
                                ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value))));
        timeEveryEachTime.setOnPreferenceChangeListener(this);

        everySecondWork = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceEverySecondWork);
        everySecondWork.setChecked(AppPreferences.isVoiceEverySecondWork(tabata));
        everySecondWork.setOnPreferenceChangeListener(this);

        everySecondEach = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceEverySecondEach);
        everySecondEach.setChecked(AppPreferences.isVoiceEverySecondEach(tabata));
        everySecondEach.setOnPreferenceChangeListener(this);

        countRepsWork = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCountRepsWork);
        countRepsWork.setChecked(AppPreferences.getVoiceCountRepsWork(tabata));
        countRepsWork.setOnPreferenceChangeListener(this);

        countRepsEach = (TwoStatePreference) findPreference(
                AppPreferences.workoutVoiceCountRepsEach);
        countRepsEach.setChecked(AppPreferences.getVoiceCountRepsEach(tabata));
        countRepsEach.setOnPreferenceChangeListener(this);
    }

    /**
     * Appends LocalizedStrings.defaultCaptionLabel to the entry whose value equals the default
     * value resource. The endsWith check makes repeated calls harmless: if the default value sits
     * at index 2 with entry text E, the first call turns it into E plus the label, and a second
     * call sees the label and changes nothing. A missing value (index -1), null entries or an
     * index past the end leave the list as it is.
     */
    private void appendEntrySuffix(ListPreference preference, int defaultValueResId) {
        int index = preference.findIndexOfValue(ResourceUtils.getString(defaultValueResId));
        CharSequence[] entries = preference.getEntries();
        if (index >= 0 && entries != null && entries.length > index && entries[index] != null &&
                !entries[index].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
            entries[index] = entries[index] + LocalizedStrings.defaultCaptionLabel;
            preference.setEntries(entries);
        }
    }

    /**
     * Called from the end of updateCurrentIntervalSummaries and from applyPreferenceChange when
     * set, cycle or last-cycle changes. It reads stored values, and onPreferenceChange stores a
     * toggle before posting the refresh, so a toggle flipped a moment ago is already counted. For
     * example, with TTS off and current interval off the toggle is disabled; with TTS on and only
     * last cycle on it is enabled.
     */
    private void updatePrevNextEnabled() {
        if (tabata == null) {
            logTabataMissing("13");
            return;
        }

        if (prevNext != null) {
            // prevNext is usable when current-interval announcing is on even without TTS, or
            // when TTS is on with any of set, cycle or last-cycle announcing. Only its enabled
            // state is set; its summary is left as is.
            prevNext.setEnabled(AppPreferences.isVoiceCurrentInterval(tabata) ||
                    (AppPreferences.isVoiceTts(tabata) &&
                    (AppPreferences.isVoiceCurrentSet(tabata) || AppPreferences.isVoiceCurrentCycle(tabata) ||
                            AppPreferences.isVoiceLastCycle(tabata))));
        }
    }

    /**
     * Sets the first summaries after binding. When TTS is on, the switch summary goes through
     * onStopped so the stored TTS language appears. A work-side time field whose enable toggle is
     * off shows the use-each-interval text instead of a number, while the each-interval time
     * fields always show their value.
     */
    private void updateSummaries() {
        if (tabata == null) {
            logTabataMissing("4");
            return;
        }

        if (AppPreferences.isVoiceTts(tabata)) {
            onStopped();
        } else {
            ttsEnabled.setSummary(R.string.summary_voice_tts_off);
        }

        if (AppPreferences.isVoiceLastSecondsWork(tabata)) {
            lastSecondsWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_voice_last_seconds_work_time_tts,
                    AppPreferences.getVoiceLastSecondsWorkTime(tabata), tabata));
        } else {
            lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        // Clamped exactly as in bindPreferences, so the toggle summary reflects the same number
        // the field shows.
        int workValue = SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                AppPreferences.getVoiceLastSecondsWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_work_max_value_tts :
                                R.integer.voice_time_last_seconds_work_max_value));
        // isForWork true: besides this toggle's summary, it also refreshes both last-seconds
        // fields and the TTS-dependent toggle summaries, including both interval groups, in this
        // one call.
        updateLastSecondsSummary(lastSecondsWorkEnabled, workValue, true);

        lastSecondsEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_voice_last_seconds_each_time_tts,
                AppPreferences.getVoiceLastSecondsEachTime(tabata), tabata));

        int eachValue = SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                AppPreferences.getVoiceLastSecondsEachTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_each_max_value_tts :
                                R.integer.voice_time_last_seconds_each_max_value));
        // isForWork false: only the each-interval toggle summary is set, since the shared refresh
        // has just run.
        updateLastSecondsSummary(lastSecondsEachEnabled, eachValue, false);

        if (AppPreferences.isVoiceTimeLeftWork(tabata)) {
            timeLeftWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_voice_time_left_work_time,
                    AppPreferences.getVoiceTimeLeftWorkTime(tabata), tabata));
        } else {
            timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        timeLeftEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_voice_time_left_each_time,
                AppPreferences.getVoiceTimeLeftEachTime(tabata), tabata));

        if (AppPreferences.isVoiceTimeEveryWork(tabata)) {
            timeEveryWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_voice_time_every_work_time,
                    AppPreferences.getVoiceTimeEveryWorkTime(tabata), tabata));
        } else {
            timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        timeEveryEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_voice_time_every_each_time,
                AppPreferences.getVoiceTimeEveryEachTime(tabata), tabata));
    }

    /**
     * Shows the up-next time stored for this workout. It is called when the list changes and when
     * the next-interval group is active; otherwise updateNextIntervalSummaries puts the
     * requirement hint there instead.
     */
    private void updateUpNextSummary() {
        if (nextIntervalUpNextList != null) {
            nextIntervalUpNextList.setSummary(
                    WorkoutChangedSettingsFragment.getSettingSummary(R.string.title_voice_next_interval_up_next_time,
                    AppPreferences.getVoiceNextIntervalUpNextTime(tabata), tabata));
        }
    }

    /**
     * Sets the summary of a last-seconds toggle. With TTS on that summary is cleared; without TTS,
     * values 1 to 5 each pick a fixed resource and any other value clears it. For example, TTS off
     * with value 3 gives summary_voice_last_seconds_3, and TTS off with 0 or 7 gives none. With
     * isForWork true it also re-derives every title, value, filter and summary that depends on
     * TTS. Errors are logged and swallowed.
     */
    private void updateLastSecondsSummary(Preference lastSecondsEnabled, int value, boolean isForWork) {
        if (tabata == null) {
            logTabataMissing("5");
            return;
        }

        try {
            boolean isTts = AppPreferences.isVoiceTts(tabata);

            if (lastSecondsEnabled != null) {
                if (isTts) {
                    lastSecondsEnabled.setSummary(null);
                } else {
                    switch (value) {
                        case 1:
                            lastSecondsEnabled.setSummary(R.string.summary_voice_last_seconds_1);
                            break;
                        case 2:
                            lastSecondsEnabled.setSummary(R.string.summary_voice_last_seconds_2);
                            break;
                        case 3:
                            lastSecondsEnabled.setSummary(R.string.summary_voice_last_seconds_3);
                            break;
                        case 4:
                            lastSecondsEnabled.setSummary(R.string.summary_voice_last_seconds_4);
                            break;
                        case 5:
                            lastSecondsEnabled.setSummary(R.string.summary_voice_last_seconds_5);
                            break;
                        default:
                            lastSecondsEnabled.setSummary(null);
                            break;
                    }
                }
            }

            // The block below depends only on the TTS state, not on which toggle was passed in, so
            // running it once per refresh covers both work and each.
            if (isForWork) {
                if (lastSecondsWorkTime != null) {
                    lastSecondsWorkTime.setTitle(isTts ? R.string.title_voice_last_seconds_work_time_tts :
                            R.string.title_voice_last_seconds_work_time);
                    lastSecondsWorkTime.setDialogTitle(isTts ? R.string.title_voice_last_seconds_work_time_tts :
                            R.string.title_voice_last_seconds_work_time);
                    // The value is recomputed here because the clamping max depends on TTS, which
                    // may have just changed; the field text is replaced by the newly clamped
                    // number.
                    value = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                            AppPreferences.getVoiceLastSecondsWorkTime(tabata),
                            ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                            ResourceUtils.getInteger(
                                    AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_work_max_value_tts :
                                            R.integer.voice_time_last_seconds_work_max_value));
                    lastSecondsWorkTime.setText(String.valueOf(value));

                    // The summary is replaced only while the toggle is on; otherwise the
                    // use-each-interval text set earlier stays.
                    if (AppPreferences.isVoiceLastSecondsWork(tabata)) {
                        lastSecondsWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_voice_last_seconds_work_time_tts,
                                AppPreferences.getVoiceLastSecondsWorkTime(tabata), tabata));
                    }

                    // Swaps the field's range and length filters to match the mode just applied to
                    // its title and value.
                    updateLengthFilters(lastSecondsWorkTime, isTts);
                }

                if (lastSecondsEachTime != null) {
                    lastSecondsEachTime.setTitle(isTts ? R.string.title_voice_last_seconds_each_time_tts :
                            R.string.title_voice_last_seconds_each_time);
                    lastSecondsEachTime.setDialogTitle(isTts ? R.string.title_voice_last_seconds_each_time_tts :
                            R.string.title_voice_last_seconds_each_time);
                    value = SettingsFragment.getValueOrDefault(
                            ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                            AppPreferences.getVoiceLastSecondsEachTime(tabata),
                            ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                            ResourceUtils.getInteger(
                                    AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_each_max_value_tts :
                                            R.integer.voice_time_last_seconds_each_max_value));
                    lastSecondsEachTime.setText(String.valueOf(value));
                    lastSecondsEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_voice_last_seconds_each_time_tts,
                            AppPreferences.getVoiceLastSecondsEachTime(tabata), tabata));

                    updateLengthFilters(lastSecondsEachTime, isTts);
                }

                // Without TTS, these toggles show the enable-TTS hint. With TTS, each shows either
                // no summary or its own description resource.
                String requireSpeakingSummary = ResourceUtils.getString(R.string.summary_voice_enable_tts);

                if (currentSet != null) {
                    currentSet.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (currentCycle != null) {
                    currentCycle.setSummary(isTts ? ResourceUtils.getString(R.string.summary_voice_current_cycle) :
                            requireSpeakingSummary);
                }

                if (lastCycle != null) {
                    lastCycle.setSummary(isTts ? ResourceUtils.getString(R.string.summary_voice_last_cycle) :
                            requireSpeakingSummary);
                }

                if (timeLeftWorkEnabled != null) {
                    timeLeftWorkEnabled.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (timeLeftEachEnabled != null) {
                    timeLeftEachEnabled.setSummary(isTts ? null : requireSpeakingSummary);
                }

                // Both interval groups depend on TTS as well, so they are rebuilt in this same
                // pass.
                updateCurrentIntervalSummaries();
                updateNextIntervalSummaries();

                if (timeEveryWorkEnabled != null) {
                    timeEveryWorkEnabled.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (timeEveryEachEnabled != null) {
                    timeEveryEachEnabled.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (everySecondWork != null) {
                    everySecondWork.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (everySecondEach != null) {
                    everySecondEach.setSummary(isTts ? null : requireSpeakingSummary);
                }

                if (countRepsWork != null) {
                    countRepsWork.setSummary(isTts ? ResourceUtils.getString(R.string.summary_voice_count_reps) :
                            requireSpeakingSummary);
                }

                if (countRepsEach != null) {
                    countRepsEach.setSummary(isTts ? ResourceUtils.getString(R.string.summary_voice_count_reps) :
                            requireSpeakingSummary);
                }
            }
        } catch (Throwable e) { Analytics.logException("480", e); }
    }

    /**
     * Builds a sample of what the current-interval announcement would say from the checked
     * sub-toggles and shows it under the master toggle, then sets each sub-toggle's enabled state
     * and hint. The sample is built in this order: set description line, workout title line, the
     * number "1. ", the interval-1 title, then the sample description. It reads isChecked, so it
     * must run after the preferences hold their new state; the delayed call from
     * onPreferenceChange ensures this.
     */
    private void updateCurrentIntervalSummaries() {
        if (tabata == null) {
            logTabataMissing("6");
            return;
        }

        if (currentIntervalEnabled != null) {
            boolean isTts = AppPreferences.isVoiceTts(tabata);

            String enabledSummary = null;

            // enabledSummary stays null when TTS is on but current-interval announcing is off, so
            // the master toggle then shows no summary. currentIntervalAnnounceOnlyIfHasDescription is not part of this
            // check.
            if (isTts && currentIntervalEnabled.isChecked() && currentIntervalNumber != null && currentIntervalTime != null &&
                    currentIntervalDescription != null && currentIntervalDontPronounceName != null && currentIntervalWorkoutTitle != null
                    && currentIntervalSetDescription != null) {
                StringBuilder res = new StringBuilder(80);

                if (currentIntervalSetDescription.isChecked()) {
                    res.append(ResourceUtils.getString(R.string.summary_voice_set_description));
                    res.append("\n");
                }

                if (currentIntervalWorkoutTitle.isChecked()) {
                    res.append(ResourceUtils.getString(R.string.summary_voice_workout_title));
                    res.append("\n");
                }

                if (currentIntervalNumber.isChecked()) {
                    res.append("1. ");
                }

                // The title is left out only when description and don't-pronounce-name are both
                // on. Examples: description on with don't-pronounce-name on gives only the
                // push-ups sample; description on with don't-pronounce-name off gives the title, a
                // space, then push-ups; description off gives only the title.
                boolean hasTitle = false;
                if (!currentIntervalDescription.isChecked() || !currentIntervalDontPronounceName.isChecked()) {
                    res.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
                    hasTitle = true;
                }

                if (currentIntervalDescription.isChecked()) {
                    if (hasTitle) {
                        res.append(" ");
                    }

                    res.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }

                // With time on, the pieces go into the tts_current_interval_time format together
                // with a 30-second sample; otherwise the joined pieces are shown as they are.
                if (currentIntervalTime.isChecked()) {
                    // sample time for the summary preview
                    String time = TimeFormatter.formatTtsTime(30, false, true, true);
                    enabledSummary = ResourceUtils.getString(R.string.tts_current_interval_time,
                            res.toString(), time);
                } else {
                    enabledSummary = res.toString();
                }
            }

            // Without TTS, the master toggle shows its fixed description instead of the sample.
            currentIntervalEnabled.setSummary(!isTts ?
                    ResourceUtils.getString(R.string.summary_voice_current_interval) : enabledSummary);

            // Hint for the sub-toggles. Without TTS it asks to enable TTS; with TTS but the master
            // toggle off it asks to enable the current-interval item; with both on, only the
            // description toggle uses it, as its general explanation.
            String requireSpeakingSummary = isTts ?
                    (!currentIntervalEnabled.isChecked() ? ResourceUtils.getString(R.string.summary_voice_enable_item,
                            ResourceUtils.getString(R.string.title_voice_current_interval)) :
                         ResourceUtils.getString(R.string.summary_voice_current_interval_description)) :
                       ResourceUtils.getString(R.string.summary_voice_enable_tts);

            // Sub-toggles are usable only while TTS and the master toggle are both on.
            boolean enabled = isTts && currentIntervalEnabled.isChecked();

            if (currentIntervalNumber != null) {
                currentIntervalNumber.setEnabled(enabled);
                currentIntervalNumber.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (currentIntervalTime != null) {
                currentIntervalTime.setEnabled(enabled);
                currentIntervalTime.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (currentIntervalDescription != null) {
                currentIntervalDescription.setEnabled(enabled);
                currentIntervalDescription.setSummary(requireSpeakingSummary);
            }

            if (currentIntervalDontPronounceName != null) {
                currentIntervalDontPronounceName.setEnabled(enabled);
                // Don't-pronounce-name and announce-only-if-description work on top of the
                // description toggle. While enabled, they therefore ask for description to be
                // turned on until it is checked.
                currentIntervalDontPronounceName.setSummary(enabled ?
                        (currentIntervalDescription != null && currentIntervalDescription.isChecked() ? null :
                                ResourceUtils.getString(R.string.summary_voice_enable_item,
                                        ResourceUtils.getString(R.string.title_voice_current_interval_description))) :
                        requireSpeakingSummary);
            }

            if (currentIntervalAnnounceOnlyIfHasDescription != null) {
                currentIntervalAnnounceOnlyIfHasDescription.setEnabled(enabled);
                currentIntervalAnnounceOnlyIfHasDescription.setSummary(enabled ?
                        (currentIntervalDescription != null && currentIntervalDescription.isChecked() ? null :
                                ResourceUtils.getString(R.string.summary_voice_enable_item,
                                        ResourceUtils.getString(R.string.title_voice_current_interval_description))) :
                        requireSpeakingSummary);
            }

            if (currentIntervalWorkoutTitle != null) {
                currentIntervalWorkoutTitle.setEnabled(enabled);
                currentIntervalWorkoutTitle.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (currentIntervalSetDescription != null) {
                currentIntervalSetDescription.setEnabled(enabled);
                currentIntervalSetDescription.setSummary(enabled ?
                        ResourceUtils.getString(R.string.summary_voice_current_interval_set_description) :
                        requireSpeakingSummary);
            }

            // This runs last because prevNext's enabled state depends on current-interval
            // announcing, which may just have changed.
            updatePrevNextEnabled();
        }
    }

    /**
     * Mirrors updateCurrentIntervalSummaries for the next-interval group, but this method sets
     * only summaries and never changes this group's enabled states. It also builds the
     * add-next-work preview, which names two intervals each with its own sample time.
     */
    private void updateNextIntervalSummaries() {
        if (tabata == null) {
            logTabataMissing("7");
            return;
        }

        if (nextIntervalEnabled != null) {
            boolean isTts = AppPreferences.isVoiceTts(tabata);

            String enabledSummary = null;
            String enabledSummaryAddNextWork = null;

            if (isTts && nextIntervalEnabled.isChecked() && nextIntervalNumber != null && nextIntervalTime != null &&
                    nextIntervalDescription != null && nextIntervalDontPronounceName != null && nextIntervalWorkoutTitle != null
                    && nextIntervalSetDescription != null) {
                StringBuilder res = new StringBuilder(80);
                // resAddNextNameOne collects the optional "2. " followed by the interval-2 title.
                // resAddNextNameTwo collects the same title and description pieces as res, but
                // without the set-description, workout-title and number parts.
                StringBuilder resAddNextNameOne = new StringBuilder(50);
                StringBuilder resAddNextNameTwo = new StringBuilder(50);

                if (nextIntervalSetDescription.isChecked()) {
                    res.append(ResourceUtils.getString(R.string.summary_voice_set_description));
                    res.append("\n");
                }

                if (nextIntervalWorkoutTitle.isChecked()) {
                    res.append(ResourceUtils.getString(R.string.summary_voice_workout_title));
                    res.append("\n");
                }

                if (nextIntervalNumber.isChecked()) {
                    String numberTwo = "2. ";
                    res.append(numberTwo);
                    resAddNextNameOne.append(numberTwo);
                }
                resAddNextNameOne.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(2)));

                boolean hasTitle = false;
                if (!nextIntervalDescription.isChecked() || !nextIntervalDontPronounceName.isChecked()) {
                    res.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
                    resAddNextNameTwo.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
                    hasTitle = true;
                }

                if (nextIntervalDescription.isChecked()) {
                    if (hasTitle) {
                        res.append(" ");
                        resAddNextNameTwo.append(" ");
                    }

                    res.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                    resAddNextNameTwo.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }

                // With time on, the up-next sample uses 30 seconds, and the add-next-work sample
                // pairs the first name with 20 seconds and the second with 30. With time off, the
                // without-time formats receive the same pieces with no durations.
                if (nextIntervalTime.isChecked()) {
                    // sample time for the summary preview
                    String time = TimeFormatter.formatTtsTime(30, false, true, true);
                    enabledSummary = ResourceUtils.getString(R.string.tts_up_next_time,
                            res.toString(), time);
                    enabledSummaryAddNextWork = ResourceUtils.getString(R.string.tts_add_next_work_summary_time,
                            resAddNextNameOne.toString(), TimeFormatter.formatTtsTime(20, false, true, true),
                            resAddNextNameTwo.toString(), TimeFormatter.formatTtsTime(30, false, true, true));
                } else {
                    enabledSummary = ResourceUtils.getString(R.string.tts_up_next_without_time,
                            res.toString());
                    enabledSummaryAddNextWork = ResourceUtils.getString(R.string.tts_add_next_work_without_summary_time,
                            resAddNextNameOne.toString(), resAddNextNameTwo.toString());
                }
            }

            // Without TTS the master toggle shows the enable-TTS hint, unlike the current-interval
            // group, which shows a fixed description.
            nextIntervalEnabled.setSummary(!isTts ?
                    ResourceUtils.getString(R.string.summary_voice_enable_tts) : enabledSummary);

            String requireSpeakingSummary = isTts ?
                    (!nextIntervalEnabled.isChecked() ? ResourceUtils.getString(R.string.summary_voice_enable_item,
                            ResourceUtils.getString(R.string.title_voice_next_interval)) :
                            ResourceUtils.getString(R.string.summary_voice_next_interval_description)) :
                    ResourceUtils.getString(R.string.summary_voice_enable_tts);

            boolean enabled = isTts && nextIntervalEnabled.isChecked();

            if (nextIntervalNumber != null) {
                nextIntervalNumber.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (nextIntervalTime != null) {
                nextIntervalTime.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (nextIntervalDescription != null) {
                nextIntervalDescription.setSummary(requireSpeakingSummary);
            }

            if (nextIntervalDontPronounceName != null) {
                nextIntervalDontPronounceName.setSummary(enabled ?
                        (nextIntervalDescription != null && nextIntervalDescription.isChecked() ? null :
                                ResourceUtils.getString(R.string.summary_voice_enable_item,
                                        ResourceUtils.getString(R.string.title_voice_next_interval_description))) :
                        requireSpeakingSummary);
            }

            if (nextIntervalAnnounceOnlyIfHasDescription != null) {
                nextIntervalAnnounceOnlyIfHasDescription.setSummary(enabled ?
                        (nextIntervalDescription != null && nextIntervalDescription.isChecked() ? null :
                                ResourceUtils.getString(R.string.summary_voice_enable_item,
                                        ResourceUtils.getString(R.string.title_voice_next_interval_description))) :
                        requireSpeakingSummary);
            }

            if (nextIntervalWorkoutTitle != null) {
                nextIntervalWorkoutTitle.setSummary(enabled ? null : requireSpeakingSummary);
            }

            if (nextIntervalSetDescription != null) {
                nextIntervalSetDescription.setSummary(enabled ?
                        ResourceUtils.getString(R.string.summary_voice_next_interval_set_description) :
                        requireSpeakingSummary);
            }

            // The list shows the stored time only while the group is active; otherwise it carries
            // the requirement hint.
            if (nextIntervalUpNextList != null) {
                if (enabled) {
                    updateUpNextSummary();
                } else {
                    nextIntervalUpNextList.setSummary(requireSpeakingSummary);
                }
            }

            if (addNextWork != null) {
                // When active, addNextWork shows the two-interval preview built above.
                addNextWork.setSummary(enabled ? enabledSummaryAddNextWork : requireSpeakingSummary);
            }
        }
    }

    /**
     * Rebuilds the filters of a last-seconds field for the given TTS mode. It keeps every existing
     * filter except range and length filters, appends a range filter whose max is the TTS or
     * non-TTS resource, then appends a length filter. Removing the old ones first keeps repeated
     * calls from stacking outdated limits. Only the two last-seconds keys are expected; any other
     * key is logged and just gains a length filter on top of its current filters.
     */
    private void updateLengthFilters(final EditTextPreference editTextPreference, boolean isTts) {
        if (editTextPreference != null) {
            try {
                ArrayList<InputFilter> filters = new ArrayList<>();
                InputFilter[] filtersArray = editTextPreference.getEditText().getFilters();
                if (filtersArray != null) {
                    for (InputFilter filter : filtersArray) {
                        if (filter != null && !(filter instanceof NumberRangeInputFilter) && !(filter instanceof InputFilter.LengthFilter)) {
                            filters.add(filter);
                        }
                    }
                }

                // The key is matched against the workout-level key resources to pick the min and
                // max pair.
                if (editTextPreference.getKey().equals(ResourceUtils.getString(R.string.key_workout_voice_last_seconds_work_time))) {
                    editTextPreference.getEditText().setFilters(
                            SettingsFragment.appendInputFilter(filters.toArray(new InputFilter[0]),
                                    new NumberRangeInputFilter(
                                            ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                                            isTts ? ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_max_value_tts) :
                                                    ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_max_value))));
                } else if (editTextPreference.getKey().equals(
                        ResourceUtils.getString(R.string.key_workout_voice_last_seconds_each_time))) {
                    editTextPreference.getEditText().setFilters(
                            SettingsFragment.appendInputFilter(filters.toArray(new InputFilter[0]),
                                    new NumberRangeInputFilter(
                                            ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                                            isTts ? ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_max_value_tts) :
                                                    ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_max_value))));
                } else { logShouldNeverHappen("2." + editTextPreference.getKey()); }

                // input length limit: 5 with TTS, 1 without
                editTextPreference.getEditText().setFilters(
                        SettingsFragment.appendInputFilter(editTextPreference.getEditText().getFilters(),
                                new InputFilter.LengthFilter(isTts ? 5 : 1)));
            } catch (Throwable e) { Analytics.logException("481", e); }
        }
    }

    /**
     * Receives every change from the preferences bound above. A null value or a missing workout
     * rejects the change. Toggle and list values are stored for the workout at once; the TTS
     * switch and the six numeric fields are not, because onTtsSwitchChanged and
     * applyPreferenceChange store them after their own handling. Returns true so the framework
     * applies the new value, except for the TTS switch.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        if (newValue == null) {
            Logger.debug("newValue == null");
            // Returning false leaves the preference at its previous value.
            return false;
        }

        if (tabata == null) {
            logTabataMissing("11");
            return false;
        }

        try {
            final String key = preference.getKey();

            // Keys are read into locals here and handed to the delayed call as plain strings.
            String prefKeyTtsEnabled = ttsEnabled.getKey();
            String prefKeyCurrentIntervalEnabled = currentIntervalEnabled.getKey();
            String prefKeyCurrentIntervalNumber = currentIntervalNumber.getKey();
            String prefKeyCurrentIntervalTime = currentIntervalTime.getKey();
            String prefKeyCurrentIntervalDescription = currentIntervalDescription.getKey();
            String prefKeyCurrentIntervalDontPronounceName = currentIntervalDontPronounceName.getKey();
            String prefKeyCurrentIntervalWorkoutTitle = currentIntervalWorkoutTitle.getKey();
            String prefKeyCurrentIntervalSetDescription = currentIntervalSetDescription.getKey();
            String prefKeyCurrentSet = currentSet.getKey();
            String prefKeyCurrentCycle = currentCycle.getKey();
            String prefKeyLastCycle = lastCycle.getKey();
            String prefKeyNextIntervalEnabled = nextIntervalEnabled.getKey();
            String prefKeyNextIntervalNumber = nextIntervalNumber.getKey();
            String prefKeyNextIntervalTime = nextIntervalTime.getKey();
            String prefKeyNextIntervalDescription = nextIntervalDescription.getKey();
            String prefKeyNextIntervalDontPronounceName = nextIntervalDontPronounceName.getKey();
            String prefKeyNextIntervalWorkoutTitle = nextIntervalWorkoutTitle.getKey();
            String prefKeyNextIntervalSetDescription = nextIntervalSetDescription.getKey();
            String prefKeyNextIntervalUpNextList = nextIntervalUpNextList.getKey();
            String prefKeyNextIntervalAddNextWork = addNextWork.getKey();
            String prefKeyLastSecondsWorkTime = lastSecondsWorkTime.getKey();
            String prefKeyLastSecondsEachTime = lastSecondsEachTime.getKey();
            String prefKeyTimeLeftWorkTime = timeLeftWorkTime.getKey();
            String prefKeyTimeLeftEachTime = timeLeftEachTime.getKey();
            String prefKeyTimeEveryWorkTime = timeEveryWorkTime.getKey();
            String prefKeyTimeEveryEachTime = timeEveryEachTime.getKey();

            if (!key.equals(prefKeyTtsEnabled) && !key.equals(prefKeyLastSecondsWorkTime) &&
                    !key.equals(prefKeyLastSecondsEachTime) && !key.equals(prefKeyTimeLeftWorkTime) &&
                    !key.equals(prefKeyTimeLeftEachTime) && !key.equals(prefKeyTimeEveryWorkTime) &&
                    !key.equals(prefKeyTimeEveryEachTime)) {
                // Stored as text, so a toggle is saved as "true" or "false".
                AppPreferences.putSetting(tabata, key, newValue.toString());
            }

            // Every accepted change, the TTS switch included, marks the host as changed. The cast
            // requires the host to be a WorkoutSettingsActivity.
            if (getActivity() != null) {
                ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
            } else { logActivityMissing(false, "1"); }

            // Because false is returned, the switch's checked state is not changed here.
            // onPausedChanged sets it and stores the value, either straight from
            // onTtsSwitchChanged or later through the listener callback.
            if (key.equals(prefKeyTtsEnabled)) {
                onTtsSwitchChanged();
                return false;  // skip the default change event handler
            }

            // Delayed by 32 ms so the framework has applied the new value before the summary code
            // reads isChecked.
            AppUtils.postDelayed(() -> applyPreferenceChange(key, prefKeyCurrentIntervalEnabled, prefKeyCurrentIntervalNumber,
                    prefKeyCurrentIntervalTime, prefKeyCurrentIntervalDescription, prefKeyCurrentIntervalDontPronounceName,
                    prefKeyCurrentIntervalWorkoutTitle, prefKeyCurrentIntervalSetDescription, prefKeyCurrentSet,
                    prefKeyCurrentCycle, prefKeyLastCycle, prefKeyNextIntervalEnabled, prefKeyNextIntervalNumber,
                    prefKeyNextIntervalTime, prefKeyNextIntervalDescription, prefKeyNextIntervalDontPronounceName,
                    prefKeyNextIntervalWorkoutTitle, prefKeyNextIntervalSetDescription, prefKeyNextIntervalAddNextWork,
                    prefKeyNextIntervalUpNextList, prefKeyLastSecondsWorkTime, prefKeyLastSecondsEachTime,
                    prefKeyTimeLeftWorkTime, prefKeyTimeLeftEachTime, prefKeyTimeEveryWorkTime,
                    prefKeyTimeEveryEachTime, newValue, preference), 32L);
        } catch (Throwable e) { Analytics.logExceptionWithResId("564", e, R.string.message_unknown_error); }

        return true;
    }

    /**
     * Runs the refresh for the group the changed key belongs to. Keys are tested in order and the
     * first matching branch wins. Keys matched by no branch, such as halfway, pause, finish,
     * every-second or count-reps, cause no refresh here. For the six numeric fields, the typed
     * text is validated for the workout, then stored, written back into the field and shown in
     * that field's summary.
     */
    void applyPreferenceChange(String key, String prefKeyCurrentIntervalEnabled,
            String prefKeyCurrentIntervalNumber,
            String prefKeyCurrentIntervalTime, String prefKeyCurrentIntervalDescription,
            String prefKeyCurrentIntervalDontPronounceName, String prefKeyCurrentIntervalWorkoutTitle,
            String prefKeyCurrentIntervalSetDescription, String prefKeyCurrentSet,
            String prefKeyCurrentCycle, String prefKeyLastCycle, String prefKeyNextIntervalEnabled,
            String prefKeyNextIntervalNumber, String prefKeyNextIntervalTime,
            String prefKeyNextIntervalDescription, String prefKeyNextIntervalDontPronounceName,
            String prefKeyNextIntervalWorkoutTitle, String prefKeyNextIntervalSetDescription,
            String prefKeyNextIntervalAddNextWork, String prefKeyNextIntervalUpNextList,
            String prefKeyLastSecondsWorkTime, String prefKeyLastSecondsEachTime,
            String prefKeyTimeLeftWorkTime, String prefKeyTimeLeftEachTime,
            String prefKeyTimeEveryWorkTime, String prefKeyTimeEveryEachTime, Object newValue,
            Preference preference) {

        try {
            // Any key of the current-interval group rebuilds the whole group, which also
            // re-evaluates prev/next at its end.
            if (key.equals(prefKeyCurrentIntervalEnabled) || key.equals(prefKeyCurrentIntervalNumber) ||
                    key.equals(prefKeyCurrentIntervalTime) || key.equals(prefKeyCurrentIntervalDescription) ||
                    key.equals(prefKeyCurrentIntervalDontPronounceName) || key.equals(prefKeyCurrentIntervalWorkoutTitle) ||
                    key.equals(prefKeyCurrentIntervalSetDescription)) {
                updateCurrentIntervalSummaries();
            } else if (key.equals(prefKeyCurrentSet) || key.equals(prefKeyCurrentCycle) ||
                    key.equals(prefKeyLastCycle)) {
                // Set, cycle and last-cycle only affect whether prev/next is enabled.
                updatePrevNextEnabled();
            } else if (key.equals(prefKeyNextIntervalEnabled) || key.equals(prefKeyNextIntervalNumber) ||
                    key.equals(prefKeyNextIntervalTime) || key.equals(prefKeyNextIntervalDescription) ||
                    key.equals(prefKeyNextIntervalDontPronounceName) || key.equals(prefKeyNextIntervalWorkoutTitle) ||
                    key.equals(prefKeyNextIntervalSetDescription) || key.equals(prefKeyNextIntervalAddNextWork)) {
                updateNextIntervalSummaries();
            } else if (key.equals(prefKeyNextIntervalUpNextList)) {
                updateUpNextSummary();
            } else if (key.equals(prefKeyLastSecondsWorkTime) || key.equals(prefKeyLastSecondsEachTime) ||
                    key.equals(prefKeyTimeLeftWorkTime) || key.equals(prefKeyTimeLeftEachTime) ||
                    key.equals(prefKeyTimeEveryWorkTime) || key.equals(prefKeyTimeEveryEachTime)) {
                // getVoiceKey maps the workout field key to the voice key that
                // getValidValueForTabata validates against. The validated number, not the typed
                // text, is what gets stored and shown.
                int value = SettingsFragment.getValidValueForTabata(getVoiceKey(key), newValue.toString(), false, tabata);
                AppPreferences.putSetting(tabata, key, String.valueOf(value));
                ((EditTextPreference) preference).setText(String.valueOf(value));

                if (lastSecondsWorkTime != null && key.equals(prefKeyLastSecondsWorkTime)) {
                    lastSecondsWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_last_seconds_work_time_tts,
                            String.valueOf(value), tabata));
                }

                if (lastSecondsEachTime != null && key.equals(prefKeyLastSecondsEachTime)) {
                    lastSecondsEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_voice_last_seconds_each_time_tts,
                            String.valueOf(value), tabata));
                }

                if (timeLeftWorkTime != null && key.equals(prefKeyTimeLeftWorkTime)) {
                    timeLeftWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_time_left_work_time,
                            String.valueOf(value), tabata));
                }

                if (timeLeftEachTime != null && key.equals(prefKeyTimeLeftEachTime)) {
                    timeLeftEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_voice_time_left_each_time,
                            String.valueOf(value), tabata));
                }

                if (timeEveryWorkTime != null && key.equals(prefKeyTimeEveryWorkTime)) {
                    timeEveryWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_time_every_work_time,
                            String.valueOf(value), tabata));
                }

                if (timeEveryEachTime != null && key.equals(prefKeyTimeEveryEachTime)) {
                    timeEveryEachTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_voice_time_every_each_time,
                            String.valueOf(value), tabata));
                }

                // Both branches pass isForWork false, so only the toggle summary follows the new
                // value; titles and filters stay as they are.
                if (lastSecondsWorkEnabled != null && key.equals(prefKeyLastSecondsWorkTime)) {
                    updateLastSecondsSummary(lastSecondsWorkEnabled, value, false);
                } else if (lastSecondsEachEnabled != null && key.equals(prefKeyLastSecondsEachTime)) {
                    updateLastSecondsSummary(lastSecondsEachEnabled, value, false);
                }
            } else if (lastSecondsWorkEnabled != null && lastSecondsWorkTime != null &&
                    key.equals(lastSecondsWorkEnabled.getKey())) {
                if (AppPreferences.isVoiceLastSecondsWork(tabata)) {
                    lastSecondsWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_last_seconds_work_time_tts,
                            AppPreferences.getVoiceLastSecondsWorkTime(tabata), tabata));
                } else {
                    lastSecondsWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                }
            } else if (timeLeftWorkEnabled != null && timeLeftWorkTime != null &&
                    key.equals(timeLeftWorkEnabled.getKey())) {
                if (AppPreferences.isVoiceTimeLeftWork(tabata)) {
                    timeLeftWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_time_left_work_time,
                            AppPreferences.getVoiceTimeLeftWorkTime(tabata), tabata));
                } else {
                    timeLeftWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                }
            } else if (timeEveryWorkEnabled != null && timeEveryWorkTime != null &&
                    key.equals(timeEveryWorkEnabled.getKey())) {
                if (AppPreferences.isVoiceTimeEveryWork(tabata)) {
                    timeEveryWorkTime.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_voice_time_every_work_time,
                            AppPreferences.getVoiceTimeEveryWorkTime(tabata), tabata));
                } else {
                    timeEveryWorkTime.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                }
            }
        } catch (Throwable e) { Analytics.logExceptionWithResId("969", e, R.string.message_unknown_error); }
    }

    /**
     * Runs before the switch's stored value changes, so the stored state still holds the old value
     * and false means TTS is being turned on. When turning on and the no-argument isVoiceTts
     * already reports true, the switch is set at once. Otherwise the engine is started for this
     * workout and the switch stays disabled until onPausedChanged enables it. Turning off stores
     * false, refreshes the summary, and releases the shared engine only when the no-argument check
     * also reports TTS off.
     */
    private void onTtsSwitchChanged() {
        if (tabata == null) {
            logTabataMissing("8");
            return;
        }

        if (!AppPreferences.isVoiceTts(tabata)) {  // turn ON
            if (AppPreferences.isVoiceTts()) {
                onPausedChanged(true);
                onStopped();
            } else {
                // The listener is set before start, so any callback raised by start reaches this
                // fragment.
                TextToSpeechManager.getInstance().setListener(this);
                TextToSpeechManager.getInstance().start(tabata);

                if (ttsEnabled != null) {
                    ttsEnabled.setEnabled(false);
                }
            }

            // Turning TTS on also clears the flag read by isHelpTempoVoice.
            if (AppPreferences.isHelpTempoVoice()) {
                AppPreferences.setHelpTempoVoice(null, false);
            }
        } else {  // turn OFF
            onPausedChanged(false);
            onStopped();

            // The engine is shared, so it is released only when the no-argument check reports TTS
            // off as well.
            if (!AppPreferences.isVoiceTts()) {
                TextToSpeechManager.getInstance().release();
            }
        }
    }

    /**
     * Stores paused as this workout's TTS setting, then re-enables the switch and checks it to
     * match. onTtsSwitchChanged passes true when turning TTS on and false when turning it off.
     * Everything that depends on TTS is then refreshed through updateLastSecondsSummary.
     */
    @Override
    public void onPausedChanged(boolean paused) {
        if (tabata == null) {
            logTabataMissing("9");
            return;
        }

        if (ttsEnabled == null) { return; }

        // Written here because onPreferenceChange returned false for this key, so the framework
        // stored nothing.
        AppPreferences.putSetting(tabata, ttsEnabled.getKey(), Boolean.toString(paused));
        ttsEnabled.setEnabled(true);
        ttsEnabled.setChecked(paused);

        // Clamped with the max for the TTS state stored just above, so the setting must be written
        // before these values are computed.
        int value1 = SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_work_time),
                AppPreferences.getVoiceLastSecondsWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_work_max_value_tts :
                                R.integer.voice_time_last_seconds_work_max_value));

        if (lastSecondsWorkEnabled != null && lastSecondsWorkTime != null) {
            updateLastSecondsSummary(lastSecondsWorkEnabled, value1, true);
        }

        int value2 = SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_voice_last_seconds_each_time),
                AppPreferences.getVoiceLastSecondsEachTime(tabata),
                ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value),
                ResourceUtils.getInteger(
                        AppPreferences.isVoiceTts(tabata) ? R.integer.voice_time_last_seconds_each_max_value_tts :
                                R.integer.voice_time_last_seconds_each_max_value));

        if (lastSecondsEachEnabled != null && lastSecondsEachTime != null) {
            updateLastSecondsSummary(lastSecondsEachEnabled, value2, false);
        }

        // When TTS goes off, last-seconds values the workout set explicitly are rewritten with
        // their newly clamped numbers, so the stored value fits the non-TTS limit. Keys the
        // workout never set stay absent.
        if (!paused && tabata.settings != null) {
            if (tabata.settings.containsKey(AppPreferences.workoutVoiceLastSecondsWorkTime)) {
                AppPreferences.putSetting(tabata, AppPreferences.workoutVoiceLastSecondsWorkTime, String.valueOf(value1));
            }

            if (tabata.settings.containsKey(AppPreferences.workoutVoiceLastSecondsEachTime)) {
                AppPreferences.putSetting(tabata, AppPreferences.workoutVoiceLastSecondsEachTime, String.valueOf(value2));
            }
        }
    }

    /**
     * Refreshes only the switch summary. With TTS on it names the stored TTS language, or shows
     * the unable-to-determine text when none is stored; with TTS off it shows the off text.
     */
    @Override
    public void onStopped() {
        if (ttsEnabled != null) {
            boolean isTts = AppPreferences.isVoiceTts(tabata);
            String locale = AppPreferences.getTtsLanguage();
            if (isTts && AppUtils.isEmpty(locale)) {
                locale = ResourceUtils.getString(R.string.voice_unable_to_determine);
            }

            ttsEnabled.setSummary(isTts ? ResourceUtils.getString(R.string.summary_voice_tts_on, locale) :
                    ResourceUtils.getString(R.string.summary_voice_tts_off));
        }
    }

    /**
     * Language selection runs only when a TTS language is stored; otherwise the stored voice
     * fields are left as they are.
     */
    @Override
    public void onReady() {
        if (!AppUtils.isEmpty(AppPreferences.getTtsLanguage())) {
            selectTtsLanguage();
        }
    }

    /**
     * Resolves which engine locale to use and stores its language and country. It lists the
     * engine's locales by display name in App.getTtsLocale(), then picks, in order: the stored
     * voice name if it is among them; a fallback locale sharing the first two letters of the
     * stored user language; or the stored TTS language string itself. Language and country are
     * stored only if the chosen name maps to a listed locale. Work is done only when the engine's
     * primary instance is ready, and every path returns false.
     */
    private boolean selectTtsLanguage() {
        if (tabata == null) {
            logTabataMissing("12");
            return false;
        }

        try {
            if (ttsEnabled != null) {
                String ttsPackageName = AppPreferences.getTtsLanguage();
                // With no stored TTS language, the voice name, user language and country are
                // cleared together in one editor.
                if (AppUtils.isEmpty(ttsPackageName) || ttsPackageName == null) {
                    SharedPreferences.Editor editor = AppPreferences.newEditor();

                    AppPreferences.setTtsVoiceName(editor, null);
                    AppPreferences.setTtsUserTextLanguage(editor, null);
                    AppPreferences.setTtsUserTextCountry(editor, null);

                    if (editor != null) { editor.apply(); }
                } else {
                    if (TextToSpeechManager.getInstance().isPrimaryReady()) {
                        ArrayList<Locale> locales = TextToSpeechManager.getInstance().listLocales();
                        HashMap<String, Locale> localesMap = new HashMap<>(locales.size());
                        ArrayList<String> displayLocales = new ArrayList<>(locales.size());
                        Locale displayLocale = App.getTtsLocale();

                        // Locales with an empty display name are skipped; when two locales share a
                        // display name, the map keeps the later one.
                        for (Locale locale : locales) {
                            if (locale != null) {
                                String locStr = locale.getDisplayName(displayLocale);

                                if (!AppUtils.isEmpty(locStr)) {
                                    localesMap.put(locStr, locale);
                                    displayLocales.add(locStr);
                                }
                            }
                        }

                        // Sorting only orders the names; locale lookups go through the map.
                        Collections.sort(displayLocales);

                        String[] keysArray = displayLocales.toArray(new String[0]);
                        String selectedVoiceName;

                        // A missing voice name is first set to the stored TTS language string, so
                        // the search below starts from that name.
                        if (AppUtils.isEmpty(AppPreferences.getTtsVoiceName())) {
                            AppPreferences.setTtsVoiceName((SharedPreferences.Editor) null, ttsPackageName);
                        }

                        selectedVoiceName = AppPreferences.getTtsVoiceName();

                        boolean voiceNameFound = false;
                        if (!AppUtils.isEmpty(selectedVoiceName) && selectedVoiceName != null) {
                            for (String key : keysArray) {
                                if (selectedVoiceName.equals(key)) {
                                    voiceNameFound = true;
                                    break;
                                }
                            }
                        }

                        if (!voiceNameFound) {
                            String userLang = AppPreferences.getTtsUserTextLanguage();
                            if (!AppUtils.isEmpty(userLang) && userLang != null) {
                                Locale locale = TextToSpeechManager.getInstance().getFallbackLocale();
                                // Only the first two letters are compared, ignoring case. For
                                // example, a user language "en" and a fallback locale en_US
                                // compare "en" with "en" and match; the fallback is then taken
                                // only if it is in the engine's list and its display name is among
                                // the names.
                                if (locale != null && locale.getLanguage() != null &&
                                        userLang.length() >= 2 && locale.getLanguage().length() >= 2
                                        && userLang.substring(0, 2).equalsIgnoreCase(locale.getLanguage().substring(0, 2))) {
                                    for (Locale locale2 : locales) {
                                        if (locale.equals(locale2)) {
                                            String locale2name = locale.getDisplayName(displayLocale);
                                            if (!AppUtils.isEmpty(locale2name)) {
                                                for (String key : keysArray) {
                                                    if (locale2name.equals(key)) {
                                                        AppPreferences.setTtsVoiceName((SharedPreferences.Editor) null, locale2name);
                                                        selectedVoiceName = locale2name;
                                                        voiceNameFound = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Last resort: the stored TTS language string is saved as the voice
                            // name, and the lookup below updates language and country only if that
                            // string equals a display name.
                            if (!voiceNameFound) {
                                AppPreferences.setTtsVoiceName((SharedPreferences.Editor) null, ttsPackageName);

                                for (String key : keysArray) {
                                    if (ttsPackageName.equals(key)) {
                                        break;
                                    }
                                }

                                selectedVoiceName = ttsPackageName;
                            }
                        }

                        // If selectedVoiceName is not one of the display names, the lookup returns
                        // null, nothing is stored and the miss is logged.
                        Locale selectedLocale = localesMap.get(selectedVoiceName);
                        if (selectedLocale != null) {
                            SharedPreferences.Editor editor = AppPreferences.newEditor();

                            AppPreferences.setTtsUserTextLanguage(editor, selectedLocale.getLanguage());
                            AppPreferences.setTtsUserTextCountry(editor, selectedLocale.getCountry());

                            if (editor != null) { editor.apply(); }
                        } else {
                            logShouldNeverHappen("1");
                        }
                    }
                }
            }
        } catch (Throwable e) { Analytics.logExceptionWithResId("365", e, R.string.message_unknown_error); }

        return false;
    }

    /**
     * Handles a TTS failure. It removes this workout's own TTS setting when present, logs that the
     * dialog is shown, clears the pending-dialog flag and opens the error dialog with the TTS
     * locale's language name, or an empty string when that name is empty. It also runs from
     * bindPreferences when the flag was left set earlier.
     */
    @Override
    public void onFinished() {
        try {
            if (tabata != null && tabata.settings != null && !tabata.settings.isEmpty() &&
                    tabata.settings.containsKey(AppPreferences.workoutVoiceTts)) {
                AppPreferences.removeSetting(tabata, AppPreferences.workoutVoiceTts);
            }

            Locale locale = App.getTtsLocale();
            // getDisplayLanguage with the locale itself names the language in that language; for
            // example, a German locale gives "Deutsch".
            String textLanguage = locale.getDisplayLanguage(locale);

            Analytics.logItemView("c_tts_error_dialog_shown");

            AppPreferences.setNeedToShowTtsErrorDialog(null, false);
            TtsErrorInSettingsDialog.newInstance(AppUtils.isEmpty(textLanguage) ? "" : textLanguage).show(getFragmentManager(), null);
        } catch (Throwable e) { Analytics.logExceptionWithResId("357", e, R.string.message_unknown_error); }
    }

    /**
     * Re-attaches the TTS listener if one was present at pause. It then starts the engine when
     * this workout stores TTS explicitly as "true", unless the restart is due to a configuration
     * change. A workout with no TTS entry of its own does not start the engine here.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (listenerRegistered) {
            TextToSpeechManager.getInstance().setListener(this);
        }

        if (tabata == null) {
            logTabataMissing("10");
            return;
        }

        if (!changingConfigurations && tabata.settings != null && !tabata.settings.isEmpty() &&
                tabata.settings.containsKey(AppPreferences.workoutVoiceTts) &&
                Boolean.parseBoolean(tabata.settings.get(AppPreferences.workoutVoiceTts))) {
            TextToSpeechManager.getInstance().setListener(this);
            TextToSpeechManager.getInstance().start(tabata);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is logged on every resume.
        Analytics.logScreenView(getActivity(), "s_workout_settings_voice");

        // The import-update check runs once more, so a workout that disappeared while the screen
        // was paused closes the activity.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                } catch (Throwable e) {
                    Analytics.logExceptionWithResId("1350", e, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }
    }

    /**
     * Records whether the activity is being recreated and whether the TTS manager has a listener.
     * onStop clears the listener next, so it must be read here first.
     */
    @Override
    public void onPause() {
        super.onPause();

        changingConfigurations = (getActivity() != null && getActivity().isChangingConfigurations());
        listenerRegistered = TextToSpeechManager.getInstance().hasListener();
    }

    /**
     * Detaches this fragment from the TTS manager before super.onStop; onStart re-attaches it when
     * listenerRegistered is set.
     */
    @Override
    public void onStop() {
        TextToSpeechManager.getInstance().setListener(null);

        super.onStop();
    }

    /**
     * Dispatches the two action entries by key. It returns true for any click, including keys that
     * match neither entry.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();

            if (key.equals(ttsSettings.getKey())) {
                openTtsSettings();
            } else if (key.equals(installTts.getKey())) {
                openTtsInstallPage();
            }
        } catch (Throwable e) { Analytics.logExceptionWithResId("313", e, R.string.message_unknown_error); }

        return true;
    }

    /**
     * Opens the system TTS settings through the com.android.settings.TTS_SETTINGS action. When no
     * activity handles it, the error is logged and a no-apps toast is shown.
     */
    private void openTtsSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            Analytics.logException("325", e);
            ToastUtils.showToast(R.string.message_no_apps_error, true);
        } catch (Throwable e) { Analytics.logExceptionWithResId("366", e, R.string.message_unknown_error); }
    }

    /**
     * Opens the store page of the TTS package: first through the share_app_link format, then, if
     * no activity resolves that, through share_app_market_link. The no-apps toast appears only
     * when both fail to resolve.
     */
    private void openTtsInstallPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_link,
                    ResourceUtils.getString(R.string.install_tts_package))));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_market_link,
                        ResourceUtils.getString(R.string.install_tts_package))));
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Analytics.logException("316", e2);
                ToastUtils.showToast(R.string.message_no_apps_error, true);
            } catch (Throwable e2) {
                Analytics.logExceptionWithResId("413", e2, R.string.message_unknown_error);
            }
        } catch (Throwable e) { Analytics.logExceptionWithResId("422", e, R.string.message_unknown_error); }
    }

    /**
     * The home arrow behaves like the back button; any other item goes to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else { logActivityMissing(true, "2"); }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes the flag bundle and stores it under the class's simple name, the key onCreate
     * reads. Without a view the previous bundle is saved unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            saveStateFlags();

            outState.putBundle(getClass().getSimpleName(), savedState);
        } catch (Throwable e) { Analytics.logException("363", e); }
    }

    /**
     * Saves the flags while the view still exists, because saveStateFlags does nothing without a
     * view. After super, it detaches and clears the bound preference fields.
     */
    @Override
    public void onDestroyView() {
        saveStateFlags();

        super.onDestroyView();

        releaseListeners();
    }

    /**
     * Rebuilds savedState from the current flags, but only while a view exists; otherwise the
     * previous bundle is kept.
     */
    private void saveStateFlags() {
        if (getView() != null) {
            try {
                savedState = new Bundle(2);
                savedState.putBoolean("1", changingConfigurations);
                savedState.putBoolean("2", listenerRegistered);
            } catch (Throwable e) { Analytics.logException("364", e); }
        }
    }

    /**
     * Detaches this fragment from each bound preference and drops the field reference. It returns
     * at once when ttsEnabled is null, as it is before binding, after a binding skipped for a
     * missing workout, and after an earlier release.
     */
    private void releaseListeners() {
        if (ttsEnabled == null) { return; }

        try {
            ttsEnabled.setOnPreferenceChangeListener(null);
            ttsEnabled = null;

            ttsSettings.setOnPreferenceClickListener(null);
            ttsSettings = null;

            installTts.setOnPreferenceClickListener(null);
            installTts = null;

            currentIntervalEnabled.setOnPreferenceChangeListener(null);
            currentIntervalEnabled = null;

            currentIntervalNumber.setOnPreferenceChangeListener(null);
            currentIntervalNumber = null;

            currentIntervalTime.setOnPreferenceChangeListener(null);
            currentIntervalTime = null;

            currentIntervalDescription.setOnPreferenceChangeListener(null);
            currentIntervalDescription = null;

            currentIntervalDontPronounceName.setOnPreferenceChangeListener(null);
            currentIntervalDontPronounceName = null;

            currentIntervalAnnounceOnlyIfHasDescription.setOnPreferenceChangeListener(null);
            currentIntervalAnnounceOnlyIfHasDescription = null;

            currentIntervalWorkoutTitle.setOnPreferenceChangeListener(null);
            currentIntervalWorkoutTitle = null;

            currentIntervalSetDescription.setOnPreferenceChangeListener(null);
            currentIntervalSetDescription = null;

            currentSet.setOnPreferenceChangeListener(null);
            currentSet = null;

            currentCycle.setOnPreferenceChangeListener(null);
            currentCycle = null;

            lastCycle.setOnPreferenceChangeListener(null);
            lastCycle = null;

            prevNext.setOnPreferenceChangeListener(null);
            prevNext = null;

            finishEnabled.setOnPreferenceChangeListener(null);
            finishEnabled = null;

            pauseEnabled.setOnPreferenceChangeListener(null);
            pauseEnabled = null;

            nextIntervalEnabled.setOnPreferenceChangeListener(null);
            nextIntervalEnabled = null;

            nextIntervalNumber.setOnPreferenceChangeListener(null);
            nextIntervalNumber = null;

            nextIntervalTime.setOnPreferenceChangeListener(null);
            nextIntervalTime = null;

            nextIntervalDescription.setOnPreferenceChangeListener(null);
            nextIntervalDescription = null;

            nextIntervalDontPronounceName.setOnPreferenceChangeListener(null);
            nextIntervalDontPronounceName = null;

            nextIntervalAnnounceOnlyIfHasDescription.setOnPreferenceChangeListener(null);
            nextIntervalAnnounceOnlyIfHasDescription = null;

            nextIntervalWorkoutTitle.setOnPreferenceChangeListener(null);
            nextIntervalWorkoutTitle = null;

            nextIntervalSetDescription.setOnPreferenceChangeListener(null);
            nextIntervalSetDescription = null;

            nextIntervalUpNextList.setOnPreferenceChangeListener(null);
            nextIntervalUpNextList = null;

            addNextWork.setOnPreferenceChangeListener(null);
            addNextWork = null;

            lastSecondsWorkEnabled.setOnPreferenceChangeListener(null);
            lastSecondsWorkEnabled = null;

            lastSecondsWorkTime.setOnPreferenceChangeListener(null);
            lastSecondsWorkTime = null;

            lastSecondsEachEnabled.setOnPreferenceChangeListener(null);
            lastSecondsEachEnabled = null;

            lastSecondsEachTime.setOnPreferenceChangeListener(null);
            lastSecondsEachTime = null;

            halfwayWork.setOnPreferenceChangeListener(null);
            halfwayWork = null;

            halfwayEach.setOnPreferenceChangeListener(null);
            halfwayEach = null;

            timeLeftWorkEnabled.setOnPreferenceChangeListener(null);
            timeLeftWorkEnabled = null;

            timeLeftWorkTime.setOnPreferenceChangeListener(null);
            timeLeftWorkTime = null;

            timeLeftEachEnabled.setOnPreferenceChangeListener(null);
            timeLeftEachEnabled = null;

            timeLeftEachTime.setOnPreferenceChangeListener(null);
            timeLeftEachTime = null;

            timeEveryWorkEnabled.setOnPreferenceChangeListener(null);
            timeEveryWorkEnabled = null;

            timeEveryWorkTime.setOnPreferenceChangeListener(null);
            timeEveryWorkTime = null;

            timeEveryEachEnabled.setOnPreferenceChangeListener(null);
            timeEveryEachEnabled = null;

            timeEveryEachTime.setOnPreferenceChangeListener(null);
            timeEveryEachTime = null;

            everySecondWork.setOnPreferenceChangeListener(null);
            everySecondWork = null;

            everySecondEach.setOnPreferenceChangeListener(null);
            everySecondEach = null;

            countRepsWork.setOnPreferenceChangeListener(null);
            countRepsWork = null;

            countRepsEach.setOnPreferenceChangeListener(null);
            countRepsEach = null;
        } catch (Throwable e) { Analytics.logException("560", e); }
    }

    /**
     * Maps one of the six numeric field keys to the voice key resource used for validation. An
     * unknown key is logged, throws in debug builds, and otherwise yields an empty string.
     */
    private String getVoiceKey(String key) {
        if (lastSecondsWorkTime != null && lastSecondsWorkTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_last_seconds_work_time);
        } else if (lastSecondsEachTime != null && lastSecondsEachTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_last_seconds_each_time);
        } else if (timeLeftWorkTime != null && timeLeftWorkTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_time_left_work_time);
        } else if (timeLeftEachTime != null && timeLeftEachTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_time_left_each_time);
        } else if (timeEveryWorkTime != null && timeEveryWorkTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_time_every_work_time);
        } else if (timeEveryEachTime != null && timeEveryEachTime.getKey().equals(key)) {
            return ResourceUtils.getString(R.string.key_voice_time_every_each_time);
        }

        String msg = "key for workoutKey " + key + " is not defined";
        Logger.debug(msg);
        Analytics.logException("1154", new IllegalStateException(msg));

        if (AppUtils.isDebug()) {
            throw new IllegalStateException(msg);
        }

        return "";
    }

    /**
     * Logs a missing activity with the given tag, and shows the unknown-error toast only when
     * showMessage is true.
     */
    private void logActivityMissing(boolean showMessage, String methodName) {
        String msg = "activity == null in method " + methodName;
        Logger.debug(msg);
        Analytics.logException("209", new Exception(msg));

        if (showMessage) { ToastUtils.showToast(R.string.message_unknown_error); }
    }

    /**
     * Logs an unexpected branch with the given tag, without any toast.
     */
    private void logShouldNeverHappen(String methodName) {
        String msg = "should never happen in method " + methodName;
        Logger.debug(msg);
        Analytics.logException("359", new Exception(msg));
    }

    /**
     * Logs a missing workout with the given tag and always shows the unknown-error toast, so each
     * early return caused by a null workout is visible on screen.
     */
    private void logTabataMissing(String methodName) {
        String msg = "tabata == null in method " + methodName;
        Logger.debug(msg);
        Analytics.logException("1128", new Exception(msg));
        ToastUtils.showToast(R.string.message_unknown_error);
    }
}
