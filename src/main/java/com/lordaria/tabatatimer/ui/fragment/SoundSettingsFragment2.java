/*
 * Shows and saves, for one workout, which sound plays at each stage of the timer and the numbers
 * that go with some of them, such as times, ranges and tempos. onCreate inflates the preference
 * XML and loads the Tabata named by the id argument. onCreateView binds every preference to the
 * value stored for that workout and writes its summary, and onDestroyView releases them again. A
 * user change reaches onPreferenceChange, which marks the host as changed and posts
 * applyPreferenceChange to run 32 ms later; that method stores the value, checks numbers, and
 * enables or disables the preferences that depend on it. onCreate, onCreateView and onResume all
 * close the screen when an import flag is set and the workout can no longer be found.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.ui.preference.SoundPreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Registers itself as change listener on every preference it binds, so all user edits on this
 * screen go through one onPreferenceChange and are told apart by preference key.
 */
public class SoundSettingsFragment2 extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Workout whose settings are shown and written. It stays null when the id argument is
     * negative, when the workout is not found, or when onCreate returns early after finishing the
     * activity. bindPreferences, updateSummaries, updateToggleEnabled and onPreferenceChange each
     * stop at a null tabata.
     */
    private Tabata tabata;
    /**
     * The prepare, work, rest, rest-between and cool-down pickers are the five interval sounds;
     * updateToggleEnabled enables prevNextToggle only while one of their stored values is not the
     * silent entry.
     */
    private SoundPreference prepareSound;
    private SoundPreference workSound;
    private SoundPreference restSound;
    private SoundPreference restBetweenSound;
    private SoundPreference coolDownSound;
    /**
     * Boolean setting; its new value is stored as the Boolean's text and nothing else on the
     * screen depends on it.
     */
    private TwoStatePreference prevNextToggle;
    private SoundPreference finishSound;
    private SoundPreference pauseSound;
    private SoundPreference lastSecondsWorkSound;
    /**
     * Each EditTextPreference holds a number for the sound declared just before it. It carries a
     * range filter on its edit field and is disabled while that sound is the silent entry.
     */
    private EditTextPreference lastSecondsWorkTimePref;
    private SoundPreference lastSecondsEachSound;
    private EditTextPreference lastSecondsEachTimePref;
    private SoundPreference halfwayWorkSound;
    private SoundPreference halfwayEachSound;
    private SoundPreference timeLeftWorkSound;
    private EditTextPreference timeLeftWorkTimePref;
    private SoundPreference timeLeftEachSound;
    private EditTextPreference timeLeftEachTimePref;
    private SoundPreference timeEveryWorkSound;
    private EditTextPreference timeEveryWorkTimePref;
    private SoundPreference timeEveryEachSound;
    private EditTextPreference timeEveryEachTimePref;
    private SoundPreference randomWorkSound;
    /**
     * Holds a time range as text, always passed through RandomSoundTimePreference.formatSoundTime
     * both when loaded and when changed, instead of using a range filter.
     */
    private RandomSoundTimePreference randomWorkTimePref;
    private SoundPreference randomEachSound;
    private RandomSoundTimePreference randomEachTimePref;
    private SoundPreference metronomeWorkSound;
    /**
     * Tempo for the work metronome; bounded and filtered like the time settings, and disabled
     * while metronomeWorkSound is silent.
     */
    private EditTextPreference metronomeWorkBpm;
    private SoundPreference metronomeEachSound;
    private EditTextPreference metronomeEachBpm;
    private SoundPreference metronomeFastSound;
    /**
     * Its summary is the stored value itself, and a change also makes SoundPlayer refresh its
     * volume multiplier.
     */
    private ListPreference metronomeVolumePercentList;
    private SoundPreference everySecondWorkSound;
    private SoundPreference everySecondEachSound;

    /**
     * Puts the workout id in the arguments bundle, which the fragment keeps across re-creation;
     * getTabataId reads it back from there.
     */
    public static SoundSettingsFragment2 newInstance(long tabataId) {
        SoundSettingsFragment2 f = new SoundSettingsFragment2();
        Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        f.setArguments(args);
        return f;
    }

    private long getTabataId() {
        // Returns -1 when there are no arguments or the key is absent; every caller treats any
        // negative id as no workout.
        return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1L) : -1L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are inflated only here, so when the view is rebuilt after onDestroyView,
        // bindPreferences works on the same preference objects again.
        addPreferencesFromResource(R.xml.workout_preferences_sound);
        // Needed so that onOptionsItemSelected receives the home item from the action bar.
        setHasOptionsMenu(true);
        // Asks SoundPlayer2 to load its setup sounds before the pickers are used; onStop later
        // stops all sounds when the screen really stops.
        SoundPlayer2.loadSetupSoundsIfIdle();

        // With a negative id nothing is looked up and tabata stays null, so the binding steps
        // later stop early.
        if (getTabataId() >= 0) {
            // The same flag check runs in onCreateView and onResume. Whichever call finds the
            // workout still present clears the flag, so the later calls skip the lookup.
            if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
                // close the screen if the workout no longer exists
                if (TabataStorage.findById(getTabataId()) == null) {
                    // If finish throws, the error is logged and control falls through to getById
                    // below.
                    try {
                        getActivity().finish();
                        // Returning leaves tabata null. The flag stays set, so onCreateView
                        // repeats the check and returns its view without binding.
                        return;
                    } catch (Throwable t) {
                        // Reports the throw together with the generic error message resource.
                        Analytics.logExceptionWithResId("1339", t, R.string.message_unknown_error);
                    }
                } else {
                    // The flag is cleared only when the workout is confirmed to exist.
                    AppPreferences.setImportUpdateWorkoutEditScreen(false);
                }
            }

            // A null result here leaves every later step in its early-return branch; this call
            // reports it once with a toast.
            tabata = TabataStorage.getById(getTabataId());
            if (tabata == null) {
                logTabataMissing("1");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the list view; this method adds only the action bar and the
        // binding, and returns that same view on every path.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Repeats the onCreate check because the view can be rebuilt after onDestroyView without a
        // new onCreate. Unlike onCreate, the flag is also cleared here when the id is negative,
        // since the else branch covers every case that is not a missing workout with a valid id.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    // Returns before setupActionBar and bindPreferences, so a screen that is being
                    // closed is never bound.
                    return v;
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1340", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }

        // Runs outside the try below, so a throw from it, for example from the cast to
        // AppCompatActivity, is not caught here.
        setupActionBar();

        // bindPreferences must run before updateSummaries, which dereferences the fields it
        // assigns. A throw in either, such as a preference key missing from the XML or a wrongly
        // typed preference, is logged and the view is still returned.
        try {
            bindPreferences();
            updateSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("709", t, R.string.message_unknown_error);
        }

        return v;
    }

    private void setupActionBar() {
        // The cast throws if the host is not an AppCompatActivity, so this fragment relies on such
        // a host.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title is set whenever there is an action bar; only the colors depend on a loaded
            // workout.
            actionBar.setTitle(R.string.title_setup_sound);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (tabata != null) {
                // Action bar, status bar and navigation bar all take their colors from the
                // workout's colorId through ColorHelper.
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
                setBarColor(ColorHelper.getStatusBarColor(tabata.colorId));
            } else {
                logTabataMissing("2");
            }
        }
    }

    private void setBarColor(final int statusBarColor) {
        // Does nothing when the fragment is detached or the activity has no window; otherwise
        // status and navigation bar get the same color.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(statusBarColor);
            getActivity().getWindow().setNavigationBarColor(statusBarColor);
        }
    }

    private void bindPreferences() {
        // Without a workout nothing is bound and every preference field stays null;
        // releasePreferences checks prepareSound for exactly this case.
        if (tabata == null) {
            logTabataMissing("3");
            return;
        }

        // Each sound picker follows the same four steps: find it by key, show the value stored for
        // this workout, label the default entry, then register this fragment as listener.
        prepareSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundPrepare);
        prepareSound.setValue(AppPreferences.getSoundPrepare(tabata));
        markDefaultEntry(prepareSound, R.string.default_sound_prepare);
        prepareSound.setOnPreferenceChangeListener(this);
        workSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundWork);
        workSound.setValue(AppPreferences.getSoundWork(tabata));
        markDefaultEntry(workSound, R.string.default_sound_work);
        workSound.setOnPreferenceChangeListener(this);
        restSound = (SoundPreference) findPreference(AppPreferences.WORKOUT_SOUND_REST_KEY);
        restSound.setValue(AppPreferences.getSoundRest(tabata));
        markDefaultEntry(restSound, R.string.default_sound_rest);
        restSound.setOnPreferenceChangeListener(this);
        restBetweenSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundRestBetweenTabatas);
        restBetweenSound.setValue(AppPreferences.getSoundRestBetweenTabatas(tabata));
        markDefaultEntry(restBetweenSound, R.string.default_sound_rest_between_tabatas);
        restBetweenSound.setOnPreferenceChangeListener(this);
        coolDownSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundCoolDown);
        coolDownSound.setValue(AppPreferences.getSoundCoolDown(tabata));
        markDefaultEntry(coolDownSound, R.string.default_sound_cool_down);
        coolDownSound.setOnPreferenceChangeListener(this);
        // Bound right after the five interval sounds. updateToggleEnabled needs prevNextToggle
        // assigned and reads the stored sounds, not these fields.
        prevNextToggle = (TwoStatePreference) findPreference(AppPreferences.keyWorkoutSoundPrevNext);
        // The toggle shows the stored state, then updateToggleEnabled decides whether it can be
        // used, and only then is the listener registered.
        prevNextToggle.setChecked(AppPreferences.getSoundPrevNext(tabata));
        updateToggleEnabled();
        prevNextToggle.setOnPreferenceChangeListener(this);
        finishSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundFinish);
        finishSound.setValue(AppPreferences.getSoundFinish(tabata));
        markDefaultEntry(finishSound, R.string.default_sound_finish);
        finishSound.setOnPreferenceChangeListener(this);
        pauseSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundPause);
        pauseSound.setValue(AppPreferences.getSoundPause(tabata));
        markDefaultEntry(pauseSound, R.string.default_sound_pause);
        pauseSound.setOnPreferenceChangeListener(this);
        lastSecondsWorkSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundLastSecondsWork);
        lastSecondsWorkSound.setValue(AppPreferences.getSoundLastSecondsWork(tabata));
        markDefaultEntry(lastSecondsWorkSound, R.string.default_sound_last_seconds_work);
        lastSecondsWorkSound.setOnPreferenceChangeListener(this);

        // A numeric preference adds three steps to the pattern: its text comes from
        // getValueOrDefault given the setting key, the stored value and the min and max integers;
        // a NumberRangeInputFilter with the same bounds goes on its edit field; and it is enabled
        // only while its paired sound is not the silent entry.
        lastSecondsWorkTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundLastSecondsWorkTime);
        lastSecondsWorkTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_last_seconds_work_time),
                AppPreferences.getSoundLastSecondsWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value))));
        // The edit field's current filters are passed along with the new range filter, so
        // SettingsFragment.appendInputFilter builds the array that replaces them.
        lastSecondsWorkTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                lastSecondsWorkTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value))));
        // Reads the stored sound rather than the lastSecondsWorkSound field; right after binding
        // both hold the same value.
        lastSecondsWorkTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsWork(tabata)));
        lastSecondsWorkTimePref.setOnPreferenceChangeListener(this);

        // Each-interval variant of the pair above, bound the same way with its own keys and
        // bounds.
        lastSecondsEachSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundLastSecondsEach);
        lastSecondsEachSound.setValue(AppPreferences.getSoundLastSecondsEach(tabata));
        markDefaultEntry(lastSecondsEachSound, R.string.default_sound_last_seconds_each);
        lastSecondsEachSound.setOnPreferenceChangeListener(this);

        // Unlike the work time, its summary in updateSummaries always shows the stored value, even
        // while it is disabled.
        lastSecondsEachTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundLastSecondsEachTime);
        lastSecondsEachTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_last_seconds_each_time),
                AppPreferences.getSoundLastSecondsEachTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value))));
        lastSecondsEachTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                lastSecondsEachTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value))));
        lastSecondsEachTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsEach(tabata)));
        lastSecondsEachTimePref.setOnPreferenceChangeListener(this);

        // The halfway sounds have no paired value preference; applyPreferenceChange handles them
        // with the other plain sounds.
        halfwayWorkSound = (SoundPreference) findPreference(AppPreferences.workoutSoundHalfwayWorkKey);
        halfwayWorkSound.setValue(AppPreferences.getSoundHalfwayWork(tabata));
        markDefaultEntry(halfwayWorkSound, R.string.default_sound_halfway_work);
        halfwayWorkSound.setOnPreferenceChangeListener(this);
        halfwayEachSound = (SoundPreference) findPreference(AppPreferences.workoutSoundHalfwayEachKey);
        halfwayEachSound.setValue(AppPreferences.getSoundHalfwayEach(tabata));
        markDefaultEntry(halfwayEachSound, R.string.default_sound_halfway_each);
        halfwayEachSound.setOnPreferenceChangeListener(this);

        // Time-left pair for the work interval: the sound enables the time, and updateSummaries
        // gives the time a generic summary while the sound is silent.
        timeLeftWorkSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundTimeLeftWork);
        timeLeftWorkSound.setValue(AppPreferences.getSoundTimeLeftWork(tabata));
        markDefaultEntry(timeLeftWorkSound, R.string.default_sound_time_left_work);
        timeLeftWorkSound.setOnPreferenceChangeListener(this);
        timeLeftWorkTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundTimeLeftWorkTime);
        timeLeftWorkTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_time_left_work_time),
                AppPreferences.getSoundTimeLeftWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value))));
        timeLeftWorkTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                timeLeftWorkTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value))));
        timeLeftWorkTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftWork(tabata)));
        timeLeftWorkTimePref.setOnPreferenceChangeListener(this);

        // Time-left pair for each interval; bound like the work pair, but its time summary does
        // not depend on the sound.
        timeLeftEachSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundTimeLeftEach);
        timeLeftEachSound.setValue(AppPreferences.getSoundTimeLeftEach(tabata));
        markDefaultEntry(timeLeftEachSound, R.string.default_sound_time_left_each);
        timeLeftEachSound.setOnPreferenceChangeListener(this);
        timeLeftEachTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundTimeLeftEachTime);
        timeLeftEachTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_time_left_each_time),
                AppPreferences.getSoundTimeLeftEachTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value))));
        timeLeftEachTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                timeLeftEachTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value))));
        timeLeftEachTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftEach(tabata)));
        timeLeftEachTimePref.setOnPreferenceChangeListener(this);

        // Repeat-time pair for the work interval, same three extra steps with its own bounds.
        timeEveryWorkSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundTimeEveryWork);
        timeEveryWorkSound.setValue(AppPreferences.getSoundTimeEveryWork(tabata));
        markDefaultEntry(timeEveryWorkSound, R.string.default_sound_time_every_work);
        timeEveryWorkSound.setOnPreferenceChangeListener(this);
        timeEveryWorkTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundTimeEveryWorkTime);
        timeEveryWorkTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_time_every_work_time),
                AppPreferences.getSoundTimeEveryWorkTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value))));
        timeEveryWorkTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                timeEveryWorkTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value))));
        timeEveryWorkTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryWork(tabata)));
        timeEveryWorkTimePref.setOnPreferenceChangeListener(this);

        // Repeat-time pair for each interval, same pattern with its own key and bounds.
        timeEveryEachSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundTimeEveryEach);
        timeEveryEachSound.setValue(AppPreferences.getSoundTimeEveryEach(tabata));
        markDefaultEntry(timeEveryEachSound, R.string.default_sound_time_every_each);
        timeEveryEachSound.setOnPreferenceChangeListener(this);
        timeEveryEachTimePref = (EditTextPreference) findPreference(AppPreferences.keyWorkoutSoundTimeEveryEachTime);
        timeEveryEachTimePref.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_time_every_each_time),
                AppPreferences.getSoundTimeEveryEachTime(tabata),
                ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value))));
        timeEveryEachTimePref.getEditText().setFilters(SettingsFragment.appendInputFilter(
                timeEveryEachTimePref.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value),
                        ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value))));
        timeEveryEachTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryEach(tabata)));
        timeEveryEachTimePref.setOnPreferenceChangeListener(this);

        // Random-sound pairs differ from the numeric ones: the stored range is passed through
        // formatSoundTime with the setting key and shown with setValue, and no input filter is
        // added.
        randomWorkSound = (SoundPreference) findPreference(AppPreferences.workoutSoundRandomWork);
        randomWorkSound.setValue(AppPreferences.getSoundRandomWork(tabata));
        markDefaultEntry(randomWorkSound, R.string.default_sound_random_work);
        randomWorkSound.setOnPreferenceChangeListener(this);
        randomWorkTimePref = (RandomSoundTimePreference) findPreference(AppPreferences.workoutSoundRandomWorkTime);
        randomWorkTimePref.setValue(RandomSoundTimePreference.formatSoundTime(
                AppPreferences.getSoundRandomWorkTime(tabata), ResourceUtils.getString(R.string.key_sound_random_work_time)));
        randomWorkTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomWork(tabata)));
        randomWorkTimePref.setOnPreferenceChangeListener(this);
        // Each-interval random pair; its range preference is enabled from the stored random-each
        // sound.
        randomEachSound = (SoundPreference) findPreference(AppPreferences.workoutSoundRandomEachKey);
        randomEachSound.setValue(AppPreferences.getSoundRandomEach(tabata));
        markDefaultEntry(randomEachSound, R.string.default_sound_random_each);
        randomEachSound.setOnPreferenceChangeListener(this);
        randomEachTimePref = (RandomSoundTimePreference) findPreference(AppPreferences.workoutSoundRandomEachTime);
        randomEachTimePref.setValue(RandomSoundTimePreference.formatSoundTime(
                AppPreferences.getSoundRandomEachTime(tabata), ResourceUtils.getString(R.string.key_sound_random_each_time)));
        randomEachTimePref.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomEach(tabata)));
        randomEachTimePref.setOnPreferenceChangeListener(this);
        // Work metronome: the tempo is an integer checked like the time settings, and is disabled
        // while this sound is silent.
        metronomeWorkSound = (SoundPreference) findPreference(AppPreferences.workoutSoundMetronomeWork);
        metronomeWorkSound.setValue(AppPreferences.getSoundMetronomeWork(tabata));
        markDefaultEntry(metronomeWorkSound, R.string.default_sound_metronome_work);
        metronomeWorkSound.setOnPreferenceChangeListener(this);
        metronomeWorkBpm = (EditTextPreference) findPreference(AppPreferences.workoutSoundMetronomeWorkBpm);
        metronomeWorkBpm.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                AppPreferences.getMetronomeWorkBpm(tabata),
                ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value))));
        metronomeWorkBpm.getEditText().setFilters(SettingsFragment.appendInputFilter(
                metronomeWorkBpm.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value))));
        metronomeWorkBpm.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundMetronomeWork(tabata)));
        metronomeWorkBpm.setOnPreferenceChangeListener(this);
        // The each-interval metronome also decides whether metronomeFastSound gets an extra
        // summary note in updateSummaries and applyPreferenceChange.
        metronomeEachSound = (SoundPreference) findPreference(AppPreferences.workoutSoundMetronomeEach);
        metronomeEachSound.setValue(AppPreferences.getMetronomeEach(tabata));
        markDefaultEntry(metronomeEachSound, R.string.default_sound_metronome_each);
        metronomeEachSound.setOnPreferenceChangeListener(this);
        metronomeEachBpm = (EditTextPreference) findPreference(AppPreferences.workoutSoundMetronomeEachBpm);
        metronomeEachBpm.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                AppPreferences.getMetronomeEachBpm(tabata),
                ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value))));
        metronomeEachBpm.getEditText().setFilters(SettingsFragment.appendInputFilter(
                metronomeEachBpm.getEditText().getFilters(),
                new NumberRangeInputFilter(ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
                        ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value))));
        metronomeEachBpm.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getMetronomeEach(tabata)));
        metronomeEachBpm.setOnPreferenceChangeListener(this);
        // The fast metronome has no value preference of its own; only its summary depends on
        // metronomeEachSound.
        metronomeFastSound = (SoundPreference) findPreference(AppPreferences.workoutSoundMetronomeFast);
        metronomeFastSound.setValue(AppPreferences.getMetronomeFast(tabata));
        markDefaultEntry(metronomeFastSound, R.string.default_sound_metronome_fast);
        metronomeFastSound.setOnPreferenceChangeListener(this);
        // This list gets no default caption. Its summary comes from updateMetronomeVolumeSummary,
        // which shows the stored value itself.
        metronomeVolumePercentList = (ListPreference) findPreference(AppPreferences.workoutSoundMetronomeVolumePercent);
        metronomeVolumePercentList.setValue(AppPreferences.getMetronomeVolumePercent(tabata));
        metronomeVolumePercentList.setOnPreferenceChangeListener(this);
        // Every-second sounds join the plain group in applyPreferenceChange and change only their
        // own summary.
        everySecondWorkSound = (SoundPreference) findPreference(AppPreferences.workoutSoundEverySecondWorkKey);
        everySecondWorkSound.setValue(AppPreferences.getSoundEverySecondWork(tabata));
        markDefaultEntry(everySecondWorkSound, R.string.default_sound_every_second_work);
        everySecondWorkSound.setOnPreferenceChangeListener(this);
        everySecondEachSound = (SoundPreference) findPreference(AppPreferences.keyWorkoutSoundEverySecondEach);
        everySecondEachSound.setValue(AppPreferences.getSoundEverySecondEach(tabata));
        markDefaultEntry(everySecondEachSound, R.string.default_sound_every_second_each);
        everySecondEachSound.setOnPreferenceChangeListener(this);
    }

    /**
     * Appends LocalizedStrings.defaultCaptionLabel to the entry whose value equals the given
     * default string resource, so the picker marks which choice is the default; updateSummary cuts
     * the label off again for summaries.
     */
    private void markDefaultEntry(ListPreference listPreference, int defaultOptionId) {
        // findIndexOfValue returns -1 when the default value is not among the entry values, and
        // then nothing is changed.
        int idx = listPreference.findIndexOfValue(ResourceUtils.getString(defaultOptionId));
        CharSequence[] entries = listPreference.getEntries();
        // The endsWith check keeps a second bind of the same preference from adding the label
        // again. Example: entries Beep and Bell with the default matching index 1 become Beep and
        // Bell plus the label on the first bind, and stay that way on later binds.
        if (idx >= 0 && entries != null && entries.length > idx
                && entries[idx] != null && !entries[idx].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
            // The array from getEntries is changed in place and then set back on the preference,
            // so the list shows the labeled text.
            entries[idx] = entries[idx] + LocalizedStrings.defaultCaptionLabel;
            listPreference.setEntries(entries);
        }
    }

    /**
     * Enables prevNextToggle from the five interval sounds. It reads their stored values, not the
     * pickers, so it must run after the new value has been written with putSetting, as
     * applyPreferenceChange does.
     */
    private void updateToggleEnabled() {
        if (tabata == null) {
            logTabataMissing("6");
            return;
        }

        // A null toggle means the preferences were never bound or were already released, and then
        // there is nothing to update.
        if (prevNextToggle != null) {
            // Enabled when at least one of the five is not the silent entry; with all five silent
            // it is disabled.
            prevNextToggle.setEnabled(!SoundPlayer2.isSilentEntry(AppPreferences.getSoundPrepare(tabata))
                            || !SoundPlayer2.isSilentEntry(AppPreferences.getSoundWork(tabata))
                            || !SoundPlayer2.isSilentEntry(AppPreferences.getSoundRest(tabata))
                            || !SoundPlayer2.isSilentEntry(AppPreferences.getSoundRestBetweenTabatas(tabata))
                            || !SoundPlayer2.isSilentEntry(AppPreferences.getSoundCoolDown(tabata))
            );
        }
    }

    /**
     * Writes every summary once after binding. Plain pickers show their entry text; each
     * work-interval value shows its value only while its sound is audible; each each-interval
     * value always shows its value.
     */
    private void updateSummaries() {
        if (tabata == null) {
            logTabataMissing("5");
            return;
        }

        updateSummary(prepareSound);
        updateSummary(workSound);
        updateSummary(restSound);
        updateSummary(restBetweenSound);
        updateSummary(coolDownSound);
        updateSummary(finishSound);
        updateSummary(pauseSound);
        updateSummary(lastSecondsWorkSound);

        // Audible sound: the summary is built by WorkoutChangedSettingsFragment.getSettingSummary
        // from the title, stored value and workout. Silent sound: a generic text from
        // LocalizedStrings is shown instead.
        if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsWork(tabata))) {
            lastSecondsWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_sound_last_seconds_work_time,
                    AppPreferences.getSoundLastSecondsWorkTime(tabata), tabata));
        } else {
            lastSecondsWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        updateSummary(lastSecondsEachSound);
        // No silent check here: the each-interval value always gets its formatted summary.
        lastSecondsEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_sound_last_seconds_each_time,
                AppPreferences.getSoundLastSecondsEachTime(tabata), tabata));
        updateSummary(halfwayWorkSound);
        updateSummary(halfwayEachSound);
        updateSummary(timeLeftWorkSound);

        if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftWork(tabata))) {
            timeLeftWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_sound_time_left_work_time,
                    AppPreferences.getSoundTimeLeftWorkTime(tabata), tabata));
        } else {
            timeLeftWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        updateSummary(timeLeftEachSound);
        timeLeftEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_sound_time_left_each_time,
                AppPreferences.getSoundTimeLeftEachTime(tabata), tabata));
        updateSummary(timeEveryWorkSound);

        if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryWork(tabata))) {
            timeEveryWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_sound_time_every_work_time,
                    AppPreferences.getSoundTimeEveryWorkTime(tabata), tabata));
        } else {
            timeEveryWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
        }

        updateSummary(timeEveryEachSound);
        timeEveryEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_sound_time_every_each_time,
                AppPreferences.getSoundTimeEveryEachTime(tabata), tabata));
        updateSummary(randomWorkSound);

        // The random range uses the same rule, with the range-specific generic text while the
        // sound is silent.
        if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomWork(tabata))) {
            randomWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_sound_random_work_time,
                    AppPreferences.getSoundRandomWorkTime(tabata), tabata));
        } else {
            randomWorkTimePref.setSummary(LocalizedStrings.useEachIntervalRangeSummary);
        }

        updateSummary(randomEachSound);
        randomEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_sound_random_each_time,
                AppPreferences.getSoundRandomEachTime(tabata), tabata));
        updateSummary(metronomeWorkSound);

        // The work tempo uses the same rule, with the tempo-specific generic text while the sound
        // is silent.
        if (!SoundPlayer2.isSilentEntry(AppPreferences.getSoundMetronomeWork(tabata))) {
            metronomeWorkBpm.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                    R.string.title_for_summary_sound_metronome_work_bpm,
                    AppPreferences.getMetronomeWorkBpm(tabata), tabata));
        } else {
            metronomeWorkBpm.setSummary(LocalizedStrings.useEachIntervalTempoSummary);
        }

        updateSummary(metronomeEachSound);
        metronomeEachBpm.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                R.string.title_for_summary_sound_metronome_each_bpm,
                AppPreferences.getMetronomeEachBpm(tabata), tabata));
        updateSummary(metronomeFastSound);

        // When the each-interval metronome is silent, a note is appended to the fast sound's
        // summary. updateSummary has just reset that summary to the entry text, so the note
        // appears once.
        if (SoundPlayer2.isSilentEntry(AppPreferences.getMetronomeEach(tabata))) {
            metronomeFastSound.setSummary(metronomeFastSound.getSummary()
                    + ResourceUtils.getString(R.string.summary_sound_metronome_fast));
        }

        // Called after the summaries above, this shows the volume's stored value rather than an
        // entry text.
        updateMetronomeVolumeSummary();
        updateSummary(everySecondWorkSound);
        updateSummary(everySecondEachSound);
    }

    /**
     * Sets a preference's summary to the text of its current list entry with the default label
     * removed. It reads the preference itself, so it must run after the preference holds the new
     * value.
     */
    private void updateSummary(final Preference p) {
        try {
            String summary = "";

            if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                // getEntry gives the entry text for the current value; the cast to String throws
                // into the catch below if the entry is some other CharSequence.
                summary = (String) listPreference.getEntry();
                // Cuts at the first occurrence of the label. Example: an entry made of Bell
                // followed by the label gives the summary Bell.
                if (!AppUtils.isEmpty(summary) && summary.contains(LocalizedStrings.defaultCaptionLabel)) {
                    summary = summary.substring(0, summary.indexOf(LocalizedStrings.defaultCaptionLabel));
                }
            } else {
                // Other preference types get an empty summary and a log line naming their key.
                Logger.log("Need to implement summary update for " + p.getKey());
            }

            p.setSummary(summary);
        } catch (Throwable e) {
            // A throw is logged and leaves the previous summary in place, since setSummary is the
            // last step.
            Analytics.logException("133", e);
        }
    }

    /**
     * A null list means the preferences are not bound yet or were already released, and then the
     * call does nothing.
     */
    private void updateMetronomeVolumeSummary() {
        if (metronomeVolumePercentList != null) {
            try {
                // The stored value is shown as it is, with no entry lookup.
                metronomeVolumePercentList.setSummary(AppPreferences.getMetronomeVolumePercent(tabata));
            } catch (Throwable e) {
                Analytics.logException("1393", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on each resume, then repeats the import check from onCreate.
        Analytics.logScreenView(getActivity(), "s_workout_settings_sound");

        // Unlike onCreate, nothing follows finish here, so there is no return.
        if (AppPreferences.isImportUpdateWorkoutEditScreen()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1341", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setImportUpdateWorkoutEditScreen(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // isChangingConfigurations is true while the activity is being re-created, for example on
        // rotation, so playing sounds continue across that; on any other stop all sounds are
        // stopped.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            SoundPlayer2.stopAllSounds();
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects the change, so the preference keeps its old value and nothing is
        // stored.
        if (newValue == null) {
            Logger.log("newValue == null");
            return false;
        }

        // A missing workout also rejects the change and shows the error toast.
        if (tabata == null) {
            logTabataMissing("4");
            return false;
        }

        // All keys are read now, while the fields are set, and handed over as values. The deferred
        // call can then still compare keys after releasePreferences has nulled the fields. A null
        // field at this point throws into the catch below, and then nothing is posted.
        try {
            final String key = preference.getKey();
            final String prepareSoundKey = prepareSound.getKey();
            final String workSoundKey = workSound.getKey();
            final String restSoundKey = restSound.getKey();
            final String restBetweenSoundKey = restBetweenSound.getKey();
            final String coolDownSoundKey = coolDownSound.getKey();
            final String prevNextToggleKey = prevNextToggle.getKey();
            final String finishSoundKey = finishSound.getKey();
            final String pauseSoundKey = pauseSound.getKey();
            final String lastSecondsWorkSoundKey = lastSecondsWorkSound.getKey();
            final String lastSecondsWorkTimeKey = lastSecondsWorkTimePref.getKey();
            final String lastSecondsEachSoundKey = lastSecondsEachSound.getKey();
            final String lastSecondsEachTimeKey = lastSecondsEachTimePref.getKey();
            final String halfwayWorkSoundKey = halfwayWorkSound.getKey();
            final String halfwayEachSoundKey = halfwayEachSound.getKey();
            final String timeLeftWorkSoundKey = timeLeftWorkSound.getKey();
            final String timeLeftWorkTimeKey = timeLeftWorkTimePref.getKey();
            final String timeLeftEachSoundKey = timeLeftEachSound.getKey();
            final String timeLeftEachTimeKey = timeLeftEachTimePref.getKey();
            final String timeEveryWorkSoundKey = timeEveryWorkSound.getKey();
            final String timeEveryWorkTimeKey = timeEveryWorkTimePref.getKey();
            final String timeEveryEachSoundKey = timeEveryEachSound.getKey();
            final String timeEveryEachTimeKey = timeEveryEachTimePref.getKey();
            final String randomWorkSoundKey = randomWorkSound.getKey();
            final String randomWorkTimeKey = randomWorkTimePref.getKey();
            final String randomEachSoundKey = randomEachSound.getKey();
            final String randomEachTimeKey = randomEachTimePref.getKey();
            final String metronomeWorkSoundKey = metronomeWorkSound.getKey();
            final String metronomeWorkBpmKey = metronomeWorkBpm.getKey();
            final String metronomeEachSoundKey = metronomeEachSound.getKey();
            final String metronomeEachBpmKey = metronomeEachBpm.getKey();
            final String metronomeFastSoundKey = metronomeFastSound.getKey();
            final String metronomeVolumePercentKey = metronomeVolumePercentList.getKey();
            final String everySecondWorkSoundKey = everySecondWorkSound.getKey();
            final String everySecondEachSoundKey = everySecondEachSound.getKey();

            // The host is cast to WorkoutSettingsActivity, so this fragment must only be hosted
            // there. markSettingsChanged runs on every accepted change, before the deferred write.
            if (getActivity() != null) {
                ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
            } else {
                // Logged without a toast, and the change is still posted below.
                logActivityMissing(false, "1");
            }

            // The delay matters because the framework stores newValue on the preference only after
            // this listener returns true. Run later, updateSummary's getEntry sees the new choice,
            // and the checked number written with setText is not overwritten by the raw input.
            AppUtils.postDelayed(() -> applyPreferenceChange(key, prepareSoundKey, workSoundKey, restSoundKey,
                    restBetweenSoundKey, coolDownSoundKey, finishSoundKey, pauseSoundKey, halfwayWorkSoundKey,
                    halfwayEachSoundKey, everySecondWorkSoundKey, everySecondEachSoundKey, newValue,
                    preference, prevNextToggleKey, lastSecondsWorkSoundKey, lastSecondsWorkTimeKey,
                    lastSecondsEachSoundKey, lastSecondsEachTimeKey, timeLeftWorkSoundKey,
                    timeLeftWorkTimeKey, timeLeftEachSoundKey, timeLeftEachTimeKey, timeEveryWorkSoundKey,
                    timeEveryWorkTimeKey, timeEveryEachSoundKey, timeEveryEachTimeKey, randomWorkSoundKey,
                    randomWorkTimeKey, randomEachSoundKey, randomEachTimeKey, metronomeWorkSoundKey,
                    metronomeWorkBpmKey, metronomeEachSoundKey, metronomeEachBpmKey, metronomeFastSoundKey,
                    metronomeVolumePercentKey), 32L);
        } catch (Throwable e) {
            // Posting is skipped when something above throws, but the method still returns true.
            Analytics.logExceptionWithResId("135", e, R.string.message_unknown_error);
        }

        // Returns true even after a caught throw, so the preference shows the new value although
        // nothing may have been stored.
        return true;
    }

    /**
     * Dispatches on the key captured by onPreferenceChange. Each branch first writes the value
     * with putSetting and then refreshes what depends on it, because the enable checks read the
     * stored values back. The null checks on fields cover a run that happens after
     * releasePreferences has cleared them.
     */
    private void applyPreferenceChange(final String key, final String prepareSoundKey,
                                       final String workSoundKey, final String restSoundKey,
                                       final String restBetweenSoundKey, final String coolDownSoundKey,
                                       final String finishSoundKey, final String pauseSoundKey,
                                       final String halfwayWorkSoundKey, final String halfwayEachSoundKey,
                                       final String everySecondWorkSoundKey, final String everySecondEachSoundKey,
                                       final Object newValue, final Preference preference,
                                       final String prevNextToggleKey, final String lastSecondsWorkSoundKey,
                                       final String lastSecondsWorkTimeKey, final String lastSecondsEachSoundKey,
                                       final String lastSecondsEachTimeKey, final String timeLeftWorkSoundKey,
                                       final String timeLeftWorkTimeKey, final String timeLeftEachSoundKey,
                                       final String timeLeftEachTimeKey, final String timeEveryWorkSoundKey,
                                       final String timeEveryWorkTimeKey, final String timeEveryEachSoundKey,
                                       final String timeEveryEachTimeKey, final String randomWorkSoundKey,
                                       final String randomWorkTimeKey, final String randomEachSoundKey,
                                       final String randomEachTimeKey, final String metronomeWorkSoundKey,
                                       final String metronomeWorkBpmKey, final String metronomeEachSoundKey,
                                       final String metronomeEachBpmKey, final String metronomeFastSoundKey,
                                       final String metronomeVolumePercentKey) {
        try {
            // Plain sounds: eleven keys that change only their own summary. updateToggleEnabled is
            // recomputed for all eleven, though only the five interval sounds affect its result.
            if (key.equals(prepareSoundKey) || key.equals(workSoundKey) || key.equals(restSoundKey)
                    || key.equals(restBetweenSoundKey) || key.equals(coolDownSoundKey)
                    || key.equals(finishSoundKey) || key.equals(pauseSoundKey)
                    || key.equals(halfwayWorkSoundKey) || key.equals(halfwayEachSoundKey)
                    || key.equals(everySecondWorkSoundKey) || key.equals(everySecondEachSoundKey)
            ) {
                AppPreferences.putSetting(tabata, key, newValue.toString());
                updateSummary(preference);
                updateToggleEnabled();
            } else if (key.equals(prevNextToggleKey)) {
                // The toggle's newValue is a Boolean and is stored as its text; the toggle shows
                // its own state, so nothing else needs refreshing.
                AppPreferences.putSetting(tabata, key, newValue.toString());
            } else if (key.equals(lastSecondsWorkSoundKey)) {
                // A work-interval sound with a paired value: after storing, the value preference
                // is enabled or disabled and its summary chosen by the same silent rule as in
                // updateSummaries.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (lastSecondsWorkTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsWork(tabata));
                    lastSecondsWorkTimePref.setEnabled(enabled);

                    if (enabled) {
                        lastSecondsWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_sound_last_seconds_work_time,
                                AppPreferences.getSoundLastSecondsWorkTime(tabata), tabata));
                    } else {
                        lastSecondsWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                    }
                }
            } else if (key.equals(lastSecondsWorkTimeKey)) {
                // getValidValue turns the typed text into an int for this setting key. That int,
                // not the raw text, is stored, written back with setText and used for the summary,
                // so all three agree.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_work_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (lastSecondsWorkTimePref != null) {
                    lastSecondsWorkTimePref.setText(String.valueOf(validVal));
                    lastSecondsWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_sound_last_seconds_work_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(lastSecondsEachSoundKey)) {
                // An each-interval sound only enables or disables its value preference; the
                // value's summary stays, since it shows the value whether enabled or not.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (lastSecondsEachTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundLastSecondsEach(tabata));
                    lastSecondsEachTimePref.setEnabled(enabled);
                }
            } else if (key.equals(lastSecondsEachTimeKey)) {
                // Same checking as for the work time, with the each-interval key and summary
                // title.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_last_seconds_each_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (lastSecondsEachTimePref != null) {
                    lastSecondsEachTimePref.setText(String.valueOf(validVal));
                    lastSecondsEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_last_seconds_each_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(timeLeftWorkSoundKey)) {
                // Time-left sound for the work interval, handled like lastSecondsWorkSound with
                // its own time preference and title.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (timeLeftWorkTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftWork(tabata));
                    timeLeftWorkTimePref.setEnabled(enabled);

                    if (enabled) {
                        timeLeftWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_sound_time_left_work_time,
                                AppPreferences.getSoundTimeLeftWorkTime(tabata), tabata));
                    } else {
                        timeLeftWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                    }
                }
            } else if (key.equals(timeLeftWorkTimeKey)) {
                // Checked int for the time-left work setting, stored and written back the same
                // way.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_time_left_work_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (timeLeftWorkTimePref != null) {
                    timeLeftWorkTimePref.setText(String.valueOf(validVal));
                    timeLeftWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_sound_time_left_work_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(timeLeftEachSoundKey)) {
                // Time-left sound for each interval; only toggles its time preference.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (timeLeftEachTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeLeftEach(tabata));
                    timeLeftEachTimePref.setEnabled(enabled);
                }
            } else if (key.equals(timeLeftEachTimeKey)) {
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_time_left_each_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (timeLeftEachTimePref != null) {
                    timeLeftEachTimePref.setText(String.valueOf(validVal));
                    timeLeftEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_time_left_each_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(timeEveryWorkSoundKey)) {
                // Repeat-time sound for the work interval; same enable and summary rule.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (timeEveryWorkTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryWork(tabata));
                    timeEveryWorkTimePref.setEnabled(enabled);

                    if (enabled) {
                        timeEveryWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_sound_time_every_work_time,
                                AppPreferences.getSoundTimeEveryWorkTime(tabata), tabata));
                    } else {
                        timeEveryWorkTimePref.setSummary(LocalizedStrings.useEachIntervalTimeSummary);
                    }
                }
            } else if (key.equals(timeEveryWorkTimeKey)) {
                // Checked int for the repeat time of the work interval.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_time_every_work_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (timeEveryWorkTimePref != null) {
                    timeEveryWorkTimePref.setText(String.valueOf(validVal));
                    timeEveryWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_sound_time_every_work_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(timeEveryEachSoundKey)) {
                // Repeat-time sound for each interval; only toggles its time preference.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (timeEveryEachTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundTimeEveryEach(tabata));
                    timeEveryEachTimePref.setEnabled(enabled);
                }
            } else if (key.equals(timeEveryEachTimeKey)) {
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_time_every_each_time), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (timeEveryEachTimePref != null) {
                    timeEveryEachTimePref.setText(String.valueOf(validVal));
                    timeEveryEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_time_every_each_time, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(randomWorkSoundKey)) {
                // Random sound for the work interval; when silent its range gets the
                // range-specific generic text.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (randomWorkTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomWork(tabata));
                    randomWorkTimePref.setEnabled(enabled);

                    if (enabled) {
                        randomWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_sound_random_work_time,
                                AppPreferences.getSoundRandomWorkTime(tabata), tabata));
                    } else {
                        randomWorkTimePref.setSummary(LocalizedStrings.useEachIntervalRangeSummary);
                    }
                }
            } else if (key.equals(randomWorkTimeKey)) {
                // formatSoundTime formats the typed range for this setting key; the formatted
                // string is stored, written back with setValue and used for the summary.
                String validVal = RandomSoundTimePreference.formatSoundTime(newValue.toString(),
                        ResourceUtils.getString(R.string.key_sound_random_work_time));
                AppPreferences.putSetting(tabata, key, validVal);

                if (randomWorkTimePref != null) {
                    randomWorkTimePref.setValue(validVal);
                    randomWorkTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_sound_random_work_time, validVal, tabata));
                }
            } else if (key.equals(randomEachSoundKey)) {
                // Random sound for each interval; only toggles its range preference.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (randomEachTimePref != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundRandomEach(tabata));
                    randomEachTimePref.setEnabled(enabled);
                }
            } else if (key.equals(randomEachTimeKey)) {
                String validVal = RandomSoundTimePreference.formatSoundTime(newValue.toString(),
                        ResourceUtils.getString(R.string.key_sound_random_each_time));
                AppPreferences.putSetting(tabata, key, validVal);

                if (randomEachTimePref != null) {
                    randomEachTimePref.setValue(validVal);
                    randomEachTimePref.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_random_each_time, validVal, tabata));
                }
            } else if (key.equals(metronomeWorkSoundKey)) {
                // Work metronome sound; when silent its tempo gets the tempo-specific generic
                // text.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (metronomeWorkBpm != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getSoundMetronomeWork(tabata));
                    metronomeWorkBpm.setEnabled(enabled);

                    if (enabled) {
                        metronomeWorkBpm.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                                R.string.title_for_summary_sound_metronome_work_bpm,
                                AppPreferences.getMetronomeWorkBpm(tabata), tabata));
                    } else {
                        metronomeWorkBpm.setSummary(LocalizedStrings.useEachIntervalTempoSummary);
                    }
                }
            } else if (key.equals(metronomeWorkBpmKey)) {
                // Checked int tempo for the work metronome, stored and written back like the time
                // settings.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_metronome_work_bpm), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (metronomeWorkBpm != null) {
                    metronomeWorkBpm.setText(String.valueOf(validVal));
                    metronomeWorkBpm.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_metronome_work_bpm, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(metronomeEachSoundKey)) {
                // Besides toggling its tempo preference, this sound also refreshes
                // metronomeFastSound, whose extra note depends on it being silent.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (metronomeEachBpm != null) {
                    updateSummary(preference);
                    boolean enabled = !SoundPlayer2.isSilentEntry(AppPreferences.getMetronomeEach(tabata));
                    metronomeEachBpm.setEnabled(enabled);
                }

                if (metronomeFastSound != null) {
                    // The reset to plain entry text comes first, so the note is added at most once
                    // per refresh.
                    updateSummary(metronomeFastSound);

                    if (SoundPlayer2.isSilentEntry(AppPreferences.getMetronomeEach(tabata))) {
                        metronomeFastSound.setSummary(metronomeFastSound.getSummary()
                                + ResourceUtils.getString(R.string.summary_sound_metronome_fast));
                    }
                }
            } else if (key.equals(metronomeEachBpmKey)) {
                // Checked int tempo for each interval, stored and written back the same way.
                int validVal = SettingsFragment.getValidValue(
                        ResourceUtils.getString(R.string.key_sound_metronome_each_bpm), newValue.toString(), false);
                AppPreferences.putSetting(tabata, key, String.valueOf(validVal));

                if (metronomeEachBpm != null) {
                    metronomeEachBpm.setText(String.valueOf(validVal));
                    metronomeEachBpm.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(
                            R.string.title_for_summary_sound_metronome_each_bpm, String.valueOf(validVal), tabata));
                }
            } else if (key.equals(metronomeFastSoundKey)) {
                // Fast metronome sound: its note depends on the stored each-interval metronome,
                // not on the value just chosen.
                AppPreferences.putSetting(tabata, key, newValue.toString());

                if (metronomeFastSound != null) {
                    updateSummary(preference);
                    if (SoundPlayer2.isSilentEntry(AppPreferences.getMetronomeEach(tabata))) {
                        metronomeFastSound.setSummary(metronomeFastSound.getSummary()
                                + ResourceUtils.getString(R.string.summary_sound_metronome_fast));
                    }
                }
            } else if (key.equals(metronomeVolumePercentKey)) {
                // The new percentage is stored before SoundPlayer.updateVolumeMultiplier runs,
                // then the summary shows it.
                AppPreferences.putSetting(tabata, key, newValue.toString());
                updateMetronomeVolumeSummary();
                SoundPlayer.updateVolumeMultiplier();
            } else {
                // A key outside all branches is logged and reported but never stored.
                String msg = "key " + key + " is not defined";
                Logger.log(msg);
                Analytics.logException("1155", new Exception(msg));
            }
        } catch (Throwable e) {
            // A throw in any branch is logged; a value already written with putSetting stays
            // written.
            Analytics.logExceptionWithResId("134", e, R.string.message_unknown_error);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts as back. The item counts as handled even when the activity is
            // missing, and then the error toast shows.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    logActivityMissing(true, "2");
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown; the next onCreateView binds the preferences again.
        super.onDestroyView();
        releasePreferences();
    }

    /**
     * Removes this fragment as listener from every bound preference and clears the fields. The
     * cleared fields are what the null checks in applyPreferenceChange and the update helpers
     * test.
     */
    private void releasePreferences() {
        // nothing to release if the preferences were never bound
        if (prepareSound == null) return;

        // Each listener is removed before its field is cleared. A throw stops the sequence where
        // it happens and is logged, leaving later fields as they were.
        try {
            prepareSound.setOnPreferenceChangeListener(null);
            prepareSound = null;
            workSound.setOnPreferenceChangeListener(null);
            workSound = null;
            restSound.setOnPreferenceChangeListener(null);
            restSound = null;
            restBetweenSound.setOnPreferenceChangeListener(null);
            restBetweenSound = null;
            coolDownSound.setOnPreferenceChangeListener(null);
            coolDownSound = null;
            prevNextToggle.setOnPreferenceChangeListener(null);
            prevNextToggle = null;
            finishSound.setOnPreferenceChangeListener(null);
            finishSound = null;
            pauseSound.setOnPreferenceChangeListener(null);
            pauseSound = null;
            lastSecondsWorkSound.setOnPreferenceChangeListener(null);
            lastSecondsWorkSound = null;
            lastSecondsWorkTimePref.setOnPreferenceChangeListener(null);
            lastSecondsWorkTimePref = null;
            lastSecondsEachSound.setOnPreferenceChangeListener(null);
            lastSecondsEachSound = null;
            lastSecondsEachTimePref.setOnPreferenceChangeListener(null);
            lastSecondsEachTimePref = null;
            halfwayWorkSound.setOnPreferenceChangeListener(null);
            halfwayWorkSound = null;
            halfwayEachSound.setOnPreferenceChangeListener(null);
            halfwayEachSound = null;
            timeLeftWorkSound.setOnPreferenceChangeListener(null);
            timeLeftWorkSound = null;
            timeLeftWorkTimePref.setOnPreferenceChangeListener(null);
            timeLeftWorkTimePref = null;
            timeLeftEachSound.setOnPreferenceChangeListener(null);
            timeLeftEachSound = null;
            timeLeftEachTimePref.setOnPreferenceChangeListener(null);
            timeLeftEachTimePref = null;
            timeEveryWorkSound.setOnPreferenceChangeListener(null);
            timeEveryWorkSound = null;
            timeEveryWorkTimePref.setOnPreferenceChangeListener(null);
            timeEveryWorkTimePref = null;
            timeEveryEachSound.setOnPreferenceChangeListener(null);
            timeEveryEachSound = null;
            timeEveryEachTimePref.setOnPreferenceChangeListener(null);
            timeEveryEachTimePref = null;
            randomWorkSound.setOnPreferenceChangeListener(null);
            randomWorkSound = null;
            randomWorkTimePref.setOnPreferenceChangeListener(null);
            randomWorkTimePref = null;
            randomEachSound.setOnPreferenceChangeListener(null);
            randomEachSound = null;
            randomEachTimePref.setOnPreferenceChangeListener(null);
            randomEachTimePref = null;
            metronomeWorkSound.setOnPreferenceChangeListener(null);
            metronomeWorkSound = null;
            metronomeWorkBpm.setOnPreferenceChangeListener(null);
            metronomeWorkBpm = null;
            metronomeEachSound.setOnPreferenceChangeListener(null);
            metronomeEachSound = null;
            metronomeEachBpm.setOnPreferenceChangeListener(null);
            metronomeEachBpm = null;
            metronomeFastSound.setOnPreferenceChangeListener(null);
            metronomeFastSound = null;
            metronomeVolumePercentList.setOnPreferenceChangeListener(null);
            metronomeVolumePercentList = null;
            everySecondWorkSound.setOnPreferenceChangeListener(null);
            everySecondWorkSound = null;
            everySecondEachSound.setOnPreferenceChangeListener(null);
            everySecondEachSound = null;
        } catch (Throwable e) {
            Analytics.logException("653", e);
        }
    }

    /**
     * funcNumber marks the calling site in the logged message; the toast is optional here, unlike
     * in logTabataMissing.
     */
    private void logActivityMissing(boolean showToast, String funcNumber) {
        String msg = "activity == null in method " + funcNumber;
        Logger.log(msg);
        Analytics.logException("207", new Exception(msg));

        if (showToast) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Every call logs, reports and shows a toast. With a negative id, one view creation calls it
     * from bindPreferences and updateSummaries, and from setupActionBar when an action bar is
     * present.
     */
    private void logTabataMissing(String funcNumber) {
        String msg = "tabata == null in method " + funcNumber;
        Logger.log(msg);
        Analytics.logException("505", new Exception(msg));
        ToastUtils.showToast(R.string.message_unknown_error);
    }
}
