/*
 * Shows and edits the sound settings screen: a list preference for each timer event sound, numeric
 * and range fields that tune some of those sounds, a metronome volume list and a restore-defaults
 * button. onCreate inflates the preferences from XML. onCreateView looks each one up by its string
 * key, caches it in a field, registers this fragment as listener and fills in the summaries, and
 * onDestroyView unregisters the listeners and clears the fields again. Each change is deferred
 * briefly and then dispatched by key in onSettingChanged, which rereads AppPreferences to refresh
 * summaries and to enable a numeric field only while its matching sound is not silent. Restoring
 * defaults writes the list values at once and resets the numeric fields in a second deferred step.
 */
package com.lordaria.tabatatimer.ui.fragment;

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
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.ui.preference.SoundPreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.SoundPlayer;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Displays sound settings.
 */
public class SoundSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Sound choice preferences for the timer events. Each is looked up in initPreferences, gets
     * this fragment as change listener there and is set back to null in releaseListeners, so each
     * is null before onCreateView and after onDestroyView.
     */
    private SoundPreference soundPrepare;
    private SoundPreference soundWork;
    private SoundPreference soundRest;
    private SoundPreference soundRestBetweenTabatas;
    private SoundPreference soundCoolDown;
    /**
     * Switch with no change listener of its own. Its enabled state is recomputed by
     * updatePrevNextEnabled whenever one of the phase sounds may have changed.
     */
    private TwoStatePreference soundPrevNext;
    private SoundPreference soundFinish;
    private SoundPreference soundPause;
    private SoundPreference soundHalfwayWork;
    private SoundPreference soundHalfwayEach;
    private SoundPreference soundTimeLeftWork;
    private SoundPreference soundTimeLeftEach;
    private SoundPreference soundTimeEveryWork;
    private SoundPreference soundTimeEveryEach;
    private SoundPreference soundRandomWork;
    private SoundPreference soundRandomEach;
    private SoundPreference soundMetronomeWork;
    private SoundPreference soundMetronomeEach;
    private SoundPreference soundMetronomeFast;
    /**
     * Metronome volume list. It gets no default caption, and its summary is written by
     * updateVolumeSummary instead of updateSummary.
     */
    private ListPreference metronomeVolumePercent;
    private SoundPreference soundEverySecondWork;
    private SoundPreference soundEverySecondEach;
    private SoundPreference soundLastSecondsWork;
    /**
     * Numeric fields below are each paired with a sound list. The work variants are enabled only
     * while the paired sound is not silent, and their summary then falls back to a
     * use-each-interval text.
     */
    private EditTextPreference lastSecondsWorkTime;
    private SoundPreference soundLastSecondsEach;
    private EditTextPreference lastSecondsEachTime;
    private EditTextPreference timeLeftWorkTime;
    private EditTextPreference timeLeftEachTime;
    private EditTextPreference timeEveryWorkTime;
    private EditTextPreference timeEveryEachTime;
    /**
     * Range preferences for the random sounds. Their summaries are built by
     * RandomSoundTimePreference.updateSummary from the stored range string.
     */
    private RandomSoundTimePreference randomWorkTime;
    private RandomSoundTimePreference randomEachTime;
    private EditTextPreference metronomeWorkBpm;
    private EditTextPreference metronomeEachBpm;
    /**
     * Plain preference used as a button. Clicking it calls restoreDefaults through
     * onPreferenceClick.
     */
    private Preference restoreButton;

    /**
     * @return a new instance of SoundSettingsFragment
     */
    public static SoundSettingsFragment newInstance() {
        // Holds no arguments or state, so a plain constructor call is enough. All setup happens in
        // the lifecycle methods.
        return new SoundSettingsFragment();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Preferences must be inflated here, before onCreateView, because initPreferences looks
        // every one up by key and casts it to its expected type.
        addPreferencesFromResource( R.xml.preferences_sound );
        // Needed for onOptionsItemSelected to receive the home (up) item.
        setHasOptionsMenu( true );
        // Sound loading is requested as soon as the fragment is created. The call's name limits it
        // to when the player is idle.
        SoundPlayer2.loadSetupSoundsIfIdle();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The superclass builds the list view. The preferences are then wired to it below.
        View view = super.onCreateView( inflater, container, savedInstanceState );
        initActionBar();
        // Any failure during lookup or summary setup is logged with a user-facing error message.
        // The view is still returned, so fields after the failing one may stay null, and later
        // handlers must cope with that through their own catch blocks.
        try {
            initPreferences();
            updateSummaries();
        }
        catch ( Throwable t ) {
            Analytics.logExceptionWithResId( "131", t, R.string.message_unknown_error );
        }
        return view;
    }

    private void initActionBar() {
        // Requires the host activity to be an AppCompatActivity. Any other host makes this cast
        // throw before the try block in onCreateView.
        ActionBar actionBar = ( ( AppCompatActivity )getActivity() ).getSupportActionBar();
        // The activity may have no support action bar, in which case title and up button are
        // skipped.
        if ( actionBar != null ) {
            actionBar.setTitle( R.string.title_setup_sound );
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    /**
     * Each lookup casts the result to the type the XML must declare under that key. A key missing
     * from the XML yields null and the next call throws, which onCreateView catches.
     */
    private void initPreferences() {
        soundPrepare = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_prepare ) );
        // Marks the entry matching the resource default so the user can see which sound is the
        // default choice.
        appendDefaultCaption( soundPrepare, R.string.default_sound_prepare );
        soundPrepare.setOnPreferenceChangeListener( this );

        soundWork = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_work ) );
        appendDefaultCaption( soundWork, R.string.default_sound_work );
        soundWork.setOnPreferenceChangeListener( this );

        soundRest = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_rest ) );
        appendDefaultCaption( soundRest, R.string.default_sound_rest );
        soundRest.setOnPreferenceChangeListener( this );

        soundRestBetweenTabatas = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_rest_between_tabatas ) );
        appendDefaultCaption( soundRestBetweenTabatas, R.string.default_sound_rest_between_tabatas );
        soundRestBetweenTabatas.setOnPreferenceChangeListener( this );

        soundCoolDown = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_cool_down ) );
        appendDefaultCaption( soundCoolDown, R.string.default_sound_cool_down );
        soundCoolDown.setOnPreferenceChangeListener( this );

        // No change listener is set here. The enabled state comes from the five phase sounds
        // instead.
        soundPrevNext = ( TwoStatePreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_prev_next ) );
        // Reads the stored values, not the fields, so it works before the phase preferences have
        // been given listeners.
        updatePrevNextEnabled();

        soundFinish = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_finish ) );
        appendDefaultCaption( soundFinish, R.string.default_sound_finish );
        soundFinish.setOnPreferenceChangeListener( this );

        soundPause = ( SoundPreference )findPreference( ResourceUtils.getString( R.string.key_sound_pause ) );
        appendDefaultCaption( soundPause, R.string.default_sound_pause );
        soundPause.setOnPreferenceChangeListener( this );

        soundHalfwayWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_halfway_work ) );
        appendDefaultCaption( soundHalfwayWork, R.string.default_sound_halfway_work );
        soundHalfwayWork.setOnPreferenceChangeListener( this );

        soundHalfwayEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_halfway_each ) );
        appendDefaultCaption( soundHalfwayEach, R.string.default_sound_halfway_each );
        soundHalfwayEach.setOnPreferenceChangeListener( this );

        soundTimeLeftWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_left_work ) );
        appendDefaultCaption( soundTimeLeftWork, R.string.default_sound_time_left_work );
        soundTimeLeftWork.setOnPreferenceChangeListener( this );

        soundTimeLeftEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_left_each ) );
        appendDefaultCaption( soundTimeLeftEach, R.string.default_sound_time_left_each );
        soundTimeLeftEach.setOnPreferenceChangeListener( this );

        soundTimeEveryWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_every_work ) );
        appendDefaultCaption( soundTimeEveryWork, R.string.default_sound_time_every_work );
        soundTimeEveryWork.setOnPreferenceChangeListener( this );

        soundTimeEveryEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_every_each ) );
        appendDefaultCaption( soundTimeEveryEach, R.string.default_sound_time_every_each );
        soundTimeEveryEach.setOnPreferenceChangeListener( this );

        soundRandomWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_random_work ) );
        appendDefaultCaption( soundRandomWork, R.string.default_sound_random_work );
        soundRandomWork.setOnPreferenceChangeListener( this );

        soundRandomEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_random_each ) );
        appendDefaultCaption( soundRandomEach, R.string.default_sound_random_each );
        soundRandomEach.setOnPreferenceChangeListener( this );

        soundMetronomeWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_work ) );
        appendDefaultCaption( soundMetronomeWork, R.string.default_sound_metronome_work );
        soundMetronomeWork.setOnPreferenceChangeListener( this );

        soundMetronomeEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_each ) );
        appendDefaultCaption( soundMetronomeEach, R.string.default_sound_metronome_each );
        soundMetronomeEach.setOnPreferenceChangeListener( this );

        soundMetronomeFast = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_fast ) );
        appendDefaultCaption( soundMetronomeFast, R.string.default_sound_metronome_fast );
        soundMetronomeFast.setOnPreferenceChangeListener( this );

        // No default caption is appended, so every volume entry keeps its plain text.
        metronomeVolumePercent = ( ListPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_volume_percent ) );
        metronomeVolumePercent.setOnPreferenceChangeListener( this );

        soundEverySecondWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_every_second_work ) );
        appendDefaultCaption( soundEverySecondWork, R.string.default_sound_every_second_work );
        soundEverySecondWork.setOnPreferenceChangeListener( this );

        soundEverySecondEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_every_second_each ) );
        appendDefaultCaption( soundEverySecondEach, R.string.default_sound_every_second_each );
        soundEverySecondEach.setOnPreferenceChangeListener( this );

        soundLastSecondsWork = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_last_seconds_work ) );
        appendDefaultCaption( soundLastSecondsWork, R.string.default_sound_last_seconds_work );
        soundLastSecondsWork.setOnPreferenceChangeListener( this );

        lastSecondsWorkTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_last_seconds_work_time ) );
        // The current filters are passed in together with a new range filter built from the min
        // and max integer resources. The returned array replaces the field's filters, so typed
        // input is checked against the range as well as any filters already set.
        lastSecondsWorkTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                lastSecondsWorkTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_last_seconds_work_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_work_max_value ) ) ) );
        // Starts disabled when the paired work sound is stored as silent. onSettingChanged flips
        // this when the sound changes.
        lastSecondsWorkTime.setEnabled(
                !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsWork() ) );
        // The field's own edits also go to onSettingChanged, where the value is validated and
        // written back.
        lastSecondsWorkTime.setOnPreferenceChangeListener( this );

        soundLastSecondsEach = ( SoundPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_last_seconds_each ) );
        appendDefaultCaption( soundLastSecondsEach, R.string.default_sound_last_seconds_each );
        soundLastSecondsEach.setOnPreferenceChangeListener( this );

        lastSecondsEachTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_last_seconds_each_time ) );
        lastSecondsEachTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                lastSecondsEachTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_last_seconds_each_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_each_max_value ) ) ) );
        // The each variants are also enabled only while their paired sound is not silent. Unlike
        // the work variants, their summary is always the formatted value.
        lastSecondsEachTime.setEnabled(
                !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsEach() ) );
        lastSecondsEachTime.setOnPreferenceChangeListener( this );

        timeLeftWorkTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_left_work_time ) );
        timeLeftWorkTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                timeLeftWorkTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_left_work_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_left_work_time_max_value ) ) ) );
        timeLeftWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftWork() ) );
        timeLeftWorkTime.setOnPreferenceChangeListener( this );

        timeLeftEachTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_left_each_time ) );
        timeLeftEachTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                timeLeftEachTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_left_each_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_left_each_time_max_value ) ) ) );
        timeLeftEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftEach() ) );
        timeLeftEachTime.setOnPreferenceChangeListener( this );

        timeEveryWorkTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_every_work_time ) );
        timeEveryWorkTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                timeEveryWorkTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_every_work_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_every_work_time_max_value ) ) ) );
        timeEveryWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryWork() ) );
        timeEveryWorkTime.setOnPreferenceChangeListener( this );

        timeEveryEachTime = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_time_every_each_time ) );
        timeEveryEachTime.getEditText().setFilters( SettingsFragment.appendInputFilter(
                timeEveryEachTime.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_time_every_each_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_every_each_time_max_value ) ) ) );
        timeEveryEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryEach() ) );
        timeEveryEachTime.setOnPreferenceChangeListener( this );

        randomWorkTime = ( RandomSoundTimePreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_random_work_time ) );
        // Range preference with no input filter. Its enabled state follows the random work sound
        // only.
        randomWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomWork() ) );
        randomWorkTime.setOnPreferenceChangeListener( this );

        randomEachTime = ( RandomSoundTimePreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_random_each_time ) );
        randomEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomEach() ) );
        randomEachTime.setOnPreferenceChangeListener( this );

        metronomeWorkBpm = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_work_bpm ) );
        metronomeWorkBpm.getEditText().setFilters( SettingsFragment.appendInputFilter(
                metronomeWorkBpm.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_metronome_work_bpm_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_metronome_work_bpm_max_value ) ) ) );
        metronomeWorkBpm.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundMetronomeWork() ) );
        metronomeWorkBpm.setOnPreferenceChangeListener( this );

        metronomeEachBpm = ( EditTextPreference )findPreference(
                ResourceUtils.getString( R.string.key_sound_metronome_each_bpm ) );
        metronomeEachBpm.getEditText().setFilters( SettingsFragment.appendInputFilter(
                metronomeEachBpm.getEditText().getFilters(),
                new NumberRangeInputFilter( ResourceUtils.getInteger( R.integer.sound_metronome_each_bpm_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_metronome_each_bpm_max_value ) ) ) );
        // The enabled state is read through AppPreferences.getMetronomeEach, the same getter used
        // for the fast-metronome suffix and in onSettingChanged.
        metronomeEachBpm.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() ) );
        metronomeEachBpm.setOnPreferenceChangeListener( this );

        // Only a click listener is needed here. The button holds no value.
        restoreButton = findPreference( ResourceUtils.getString( R.string.key_sound_restore ) );
        restoreButton.setOnPreferenceClickListener( this );
    }

    /**
     * Appends the localized default label to the entry whose value equals the given default
     * string. Example: entries ["Beep", "Bell"] with the default value at index 1 become ["Beep",
     * "Bell" + label]. If the value is not found, findIndexOfValue returns -1 and nothing changes.
     */
    private void appendDefaultCaption( ListPreference pref, int defaultValueResId ) {
        int defaultIndex = pref.findIndexOfValue(
                ResourceUtils.getString( defaultValueResId ) );
        CharSequence[] entries = pref.getEntries();

        // Guards against a missing entries array and against an index past the end when the
        // entries and values arrays differ in length.
        if ( defaultIndex >= 0 && entries != null && entries.length > defaultIndex ) {
            // The endsWith check keeps the label from being appended twice when onCreateView runs
            // again on preferences already inflated in onCreate.
            if ( entries[defaultIndex] != null &&
                    !entries[defaultIndex].toString().endsWith(
                            LocalizedStrings.defaultCaptionLabel ) ) {
                // The += turns the CharSequence into a String. setEntries then stores the changed
                // array.
                entries[defaultIndex] += LocalizedStrings.defaultCaptionLabel;
                pref.setEntries( entries );
            }
        }
    }

    /**
     * The switch is enabled when at least one of the prepare, work, rest, rest-between-tabatas or
     * cool-down sounds is not silent, and disabled only when all five are silent. The null check
     * covers calls after releaseListeners.
     */
    private void updatePrevNextEnabled() {
        if ( soundPrevNext != null ) {
            soundPrevNext.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundPrepare() ) ||
                    !SoundPlayer2.isSilentEntry( AppPreferences.getSoundWork() ) ||
                    !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRest() ) ||
                    !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRestBetweenTabatas() ) ||
                    !SoundPlayer2.isSilentEntry( AppPreferences.getSoundCoolDown() ) );
        }
    }

    /**
     * Fills every summary from the preferences and AppPreferences. It is called once from
     * onCreateView and again after restoreDefaults, so it must not depend on any change in
     * progress.
     */
    private void updateSummaries() {
        updateSummary( soundPrepare );
        updateSummary( soundWork );
        updateSummary( soundRest );
        updateSummary( soundRestBetweenTabatas );
        updateSummary( soundCoolDown );
        updateSummary( soundFinish );
        updateSummary( soundPause );
        updateSummary( soundHalfwayWork );
        updateSummary( soundHalfwayEach );
        updateSummary( soundTimeLeftWork );
        updateSummary( soundTimeLeftEach );
        updateSummary( soundTimeEveryWork );
        updateSummary( soundTimeEveryEach );
        updateSummary( soundRandomWork );
        updateSummary( soundRandomEach );
        updateSummary( soundMetronomeWork );
        updateSummary( soundMetronomeEach );
        updateSummary( soundMetronomeFast );
        // When the each-interval metronome is silent, a note from summary_sound_metronome_fast is
        // appended to the fast-metronome summary. This check is repeated in onSettingChanged for
        // both metronome keys.
        if ( SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() ) ) {
            soundMetronomeFast.setSummary(
                    soundMetronomeFast.getSummary() + ResourceUtils.getString( R.string.summary_sound_metronome_fast ) );
        }
        updateVolumeSummary();
        updateSummary( soundEverySecondWork );
        updateSummary( soundEverySecondEach );
        updateSummary( soundLastSecondsWork );
        updateSummary( soundLastSecondsEach );

        // When the work sound is silent the field shows the use-each-interval text instead of a
        // number. The each variant right after always shows its number.
        if ( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsWork() ) ) {
            // getValueOrDefault receives the key, the stored value and the min and max resources.
            // setFormattedSummary turns the returned number into a plural string.
            SettingsFragment.setFormattedSummary( lastSecondsWorkTime, R.plurals.summary_sound_last_seconds_time,
                    SettingsFragment.getValueOrDefault( lastSecondsWorkTime.getKey(),
                            AppPreferences.getSoundLastSecondsWorkTime(),
                            ResourceUtils.getInteger( R.integer.sound_time_last_seconds_work_min_value ),
                            ResourceUtils.getInteger( R.integer.sound_time_last_seconds_work_max_value ) ) );
        }
        else {
            lastSecondsWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
        }
        SettingsFragment.setFormattedSummary( lastSecondsEachTime, R.plurals.summary_sound_last_seconds_time,
                SettingsFragment.getValueOrDefault( lastSecondsEachTime.getKey(),
                        AppPreferences.getSoundLastSecondsEachTime(),
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_each_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_each_max_value ) ) );

        if ( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftWork() ) ) {
            SettingsFragment.setFormattedSummary( timeLeftWorkTime, R.plurals.summary_sound_time_left_time,
                    SettingsFragment.getValueOrDefault( timeLeftWorkTime.getKey(),
                            AppPreferences.getSoundTimeLeftWorkTime(),
                            ResourceUtils.getInteger( R.integer.sound_time_left_work_time_min_value ),
                            ResourceUtils.getInteger( R.integer.sound_time_left_work_time_max_value ) ) );
        }
        else {
            timeLeftWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
        }
        SettingsFragment.setFormattedSummary( timeLeftEachTime, R.plurals.summary_sound_time_left_time,
                SettingsFragment.getValueOrDefault( timeLeftEachTime.getKey(),
                        AppPreferences.getSoundTimeLeftEachTime(),
                        ResourceUtils.getInteger( R.integer.sound_time_left_each_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_left_each_time_max_value ) ) );

        if ( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryWork() ) ) {
            SettingsFragment.setFormattedSummary( timeEveryWorkTime, R.plurals.summary_sound_time_every_time,
                    SettingsFragment.getValueOrDefault( timeEveryWorkTime.getKey(),
                            AppPreferences.getSoundTimeEveryWorkTime(),
                            ResourceUtils.getInteger( R.integer.sound_time_every_work_time_min_value ),
                            ResourceUtils.getInteger( R.integer.sound_time_every_work_time_max_value ) ) );
        }
        else {
            timeEveryWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
        }
        SettingsFragment.setFormattedSummary( timeEveryEachTime, R.plurals.summary_sound_time_every_time,
                SettingsFragment.getValueOrDefault( timeEveryEachTime.getKey(),
                        AppPreferences.getSoundTimeEveryEachTime(),
                        ResourceUtils.getInteger( R.integer.sound_time_every_each_time_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_time_every_each_time_max_value ) ) );

        // Random ranges follow the same pattern, but the summary comes from
        // RandomSoundTimePreference and the fallback is the range-specific text.
        if ( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomWork() ) ) {
            RandomSoundTimePreference.updateSummary( randomWorkTime, AppPreferences.getSoundRandomWorkTime() );
        }
        else {
            randomWorkTime.setSummary( LocalizedStrings.useEachIntervalRangeSummary );
        }
        RandomSoundTimePreference.updateSummary( randomEachTime, AppPreferences.getSoundRandomEachTime() );

        // BPM values use setPlainSummary rather than a plural format, and the fallback is the
        // tempo-specific text.
        if ( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundMetronomeWork() ) ) {
            SettingsFragment.setPlainSummary( metronomeWorkBpm,
                    SettingsFragment.getValueOrDefault( metronomeWorkBpm.getKey(),
                            AppPreferences.getMetronomeWorkBpm(),
                            ResourceUtils.getInteger( R.integer.sound_metronome_work_bpm_min_value ),
                            ResourceUtils.getInteger( R.integer.sound_metronome_work_bpm_max_value ) ) );
        }
        else {
            metronomeWorkBpm.setSummary( LocalizedStrings.useEachIntervalTempoSummary );
        }
        SettingsFragment.setPlainSummary( metronomeEachBpm,
                SettingsFragment.getValueOrDefault( metronomeEachBpm.getKey(),
                        AppPreferences.getMetronomeEachBpm(),
                        ResourceUtils.getInteger( R.integer.sound_metronome_each_bpm_min_value ),
                        ResourceUtils.getInteger( R.integer.sound_metronome_each_bpm_max_value ) ) );
    }

    /**
     * For list preferences, the summary is the selected entry text with the default label and
     * anything after it removed. Example: "Bell" + label becomes "Bell". Any other preference type
     * gets an empty summary and a log line. Failures are logged, not thrown, so one bad preference
     * does not stop updateSummaries.
     */
    private void updateSummary( Preference preference ) {
        try {
            String summary;
            if ( preference instanceof ListPreference ) {
                // getEntry is null when no value matches an entry. The isEmpty check below then
                // skips the stripping and the summary is set to null.
                summary = ( String )( ( ListPreference )preference ).getEntry();
                if ( !AppUtils.isEmpty( summary ) &&
                        summary.contains( LocalizedStrings.defaultCaptionLabel ) ) {
                    // Cuts at the first occurrence of the label, so an entry holding the label
                    // twice keeps only the text before the first one.
                    summary = summary.substring( 0, summary.indexOf( LocalizedStrings.defaultCaptionLabel ) );
                }
            }
            else {
                summary = "";
                Logger.log( "Need to implement summary update for " + preference.getKey() );
            }
            preference.setSummary( summary );
        }
        catch ( Throwable t ) {
            Analytics.logException( "136", t );
        }
    }

    /**
     * The summary shows the stored volume percent as returned by AppPreferences. Errors are logged
     * under their own code, so a bad stored value does not stop other summaries.
     */
    private void updateVolumeSummary() {
        if ( metronomeVolumePercent != null ) {
            try {
                metronomeVolumePercent.setSummary( AppPreferences.getMetronomeVolumePercent() );
            }
            catch ( Throwable t ) {
                Analytics.logException( "1392", t );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning from another screen counts as a new view.
        Analytics.logScreenView( getActivity(), "s_settings_sounds" );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sounds are stopped on a real stop but left playing while the activity is only being
        // recreated for a configuration change such as rotation.
        if ( getActivity() != null && !getActivity().isChangingConfigurations() ) {
            SoundPlayer2.stopAllSounds();
        }
    }

    @Override
    public boolean onPreferenceChange( final Preference preference, final Object newValue ) {
        // Returning false rejects the change, so a null value is never stored.
        if ( newValue == null ) {
            Logger.log( "newValue == null" );
            return false;
        }
        try {
            final String key = preference.getKey();
            // The change listener runs before the new value is stored. Deferring the handling by
            // 32 ms lets onSettingChanged read the updated value from AppPreferences. The key is
            // read now, while the preference is known to be valid.
            AppUtils.postDelayed( () -> onSettingChanged( key, preference, newValue ), 32 );
        }
        catch ( Throwable t ) {
            Analytics.logExceptionWithResId( "140", t, R.string.message_unknown_error );
        }
        // Returns true even when scheduling failed, so the value is always stored once it is
        // non-null.
        return true;
    }

    /**
     * Dispatches on the changed key by comparing it with each cached preference's key. It runs
     * after the delay, so if the view was destroyed in between, the fields are null and the
     * resulting exception is caught and logged under the outer code.
     */
    private void onSettingChanged( String key, Preference preference, Object newValue ) {
        try {
            // Sounds with no dependent field only need their summary and the prev/next switch
            // refreshed. The switch state is recomputed from the five phase sounds whichever of
            // these keys changed.
            if ( key.equals( soundPrepare.getKey() ) ||
                    key.equals( soundWork.getKey() ) ||
                    key.equals( soundRest.getKey() ) ||
                    key.equals( soundRestBetweenTabatas.getKey() ) ||
                    key.equals( soundCoolDown.getKey() ) ||
                    key.equals( soundFinish.getKey() ) ||
                    key.equals( soundPause.getKey() ) ||
                    key.equals( soundHalfwayWork.getKey() ) ||
                    key.equals( soundHalfwayEach.getKey() ) ||
                    key.equals( soundEverySecondWork.getKey() ) ||
                    key.equals( soundEverySecondEach.getKey() ) ) {
                updateSummary( preference );
                updatePrevNextEnabled();

            }
            else if ( key.equals( soundLastSecondsWork.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsWork() );
                lastSecondsWorkTime.setEnabled( isSoundEnabled );
                if ( isSoundEnabled ) {
                    SettingsFragment.setSummaryForKey( lastSecondsWorkTime,
                            SettingsFragment.getValidValue( lastSecondsWorkTime.getKey(),
                                    AppPreferences.getSoundLastSecondsWorkTime(),
                                    true ) );
                }
                else {
                    lastSecondsWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
                }

            }
            else if ( key.equals( lastSecondsWorkTime.getKey() ) ) {
                // The typed text is converted by getValidValue. The result is written back with
                // setText so the stored string matches the number shown in the summary.
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    lastSecondsWorkTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "1117", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( soundLastSecondsEach.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsEach() );
                lastSecondsEachTime.setEnabled( isSoundEnabled );

            }
            else if ( key.equals( lastSecondsEachTime.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    lastSecondsEachTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "137", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( soundTimeLeftWork.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftWork() );
                timeLeftWorkTime.setEnabled( isSoundEnabled );
                if ( isSoundEnabled ) {
                    SettingsFragment.setSummaryForKey( timeLeftWorkTime,
                            SettingsFragment.getValidValue( timeLeftWorkTime.getKey(),
                                    AppPreferences.getSoundTimeLeftWorkTime(),
                                    true ) );
                }
                else {
                    timeLeftWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
                }

            }
            else if ( key.equals( soundTimeLeftEach.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftEach() );
                timeLeftEachTime.setEnabled( isSoundEnabled );

            }
            else if ( key.equals( timeLeftWorkTime.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    timeLeftWorkTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "138", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( timeLeftEachTime.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    timeLeftEachTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "1108", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( soundTimeEveryWork.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryWork() );
                timeEveryWorkTime.setEnabled( isSoundEnabled );
                if ( isSoundEnabled ) {
                    SettingsFragment.setSummaryForKey( timeEveryWorkTime,
                            SettingsFragment.getValidValue( timeEveryWorkTime.getKey(),
                                    AppPreferences.getSoundTimeEveryWorkTime(),
                                    true ) );
                }
                else {
                    timeEveryWorkTime.setSummary( LocalizedStrings.useEachIntervalTimeSummary );
                }

            }
            else if ( key.equals( timeEveryWorkTime.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    timeEveryWorkTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "784", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( soundTimeEveryEach.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryEach() );
                timeEveryEachTime.setEnabled( isSoundEnabled );

            }
            else if ( key.equals( timeEveryEachTime.getKey() ) ) {
                // A failure here is logged without a user-facing message, unlike the sibling time
                // fields.
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    timeEveryEachTime.setText( String.valueOf( value ) );
                    SettingsFragment.setSummaryForKey( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logException( "1109", t );
                }

            }
            else if ( key.equals( soundRandomWork.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomWork() );
                randomWorkTime.setEnabled( isSoundEnabled );
                if ( isSoundEnabled ) {
                    RandomSoundTimePreference.updateSummary( randomWorkTime,
                            AppPreferences.getSoundRandomWorkTime() );
                }
                else {
                    randomWorkTime.setSummary( LocalizedStrings.useEachIntervalRangeSummary );
                }

            }
            else if ( key.equals( randomWorkTime.getKey() ) ) {
                // The new range string is passed straight to the summary builder, because
                // AppPreferences may not hold it yet at this point.
                RandomSoundTimePreference.updateSummary( preference, newValue.toString() );

            }
            else if ( key.equals( soundRandomEach.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomEach() );
                randomEachTime.setEnabled( isSoundEnabled );

            }
            else if ( key.equals( randomEachTime.getKey() ) ) {
                RandomSoundTimePreference.updateSummary( preference, newValue.toString() );

            }
            else if ( key.equals( soundMetronomeWork.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getSoundMetronomeWork() );
                metronomeWorkBpm.setEnabled( isSoundEnabled );
                if ( isSoundEnabled ) {
                    SettingsFragment.setPlainSummary( metronomeWorkBpm,
                            SettingsFragment.getValidValue( metronomeWorkBpm.getKey(),
                                    AppPreferences.getMetronomeWorkBpm(),
                                    true ) );
                }
                else {
                    metronomeWorkBpm.setSummary( LocalizedStrings.useEachIntervalTempoSummary );
                }

            }
            else if ( key.equals( metronomeWorkBpm.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    metronomeWorkBpm.setText( String.valueOf( value ) );
                    SettingsFragment.setPlainSummary( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logExceptionWithResId( "1637", t, R.string.message_unknown_error );
                }

            }
            else if ( key.equals( soundMetronomeEach.getKey() ) ) {
                updateSummary( preference );
                boolean isSoundEnabled = !SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() );
                metronomeEachBpm.setEnabled( isSoundEnabled );
                // Rebuilding with updateSummary first drops any earlier suffix, so repeated
                // changes do not stack it.
                if ( soundMetronomeFast != null ) {
                    updateSummary( soundMetronomeFast );
                    if ( SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() ) ) {
                        soundMetronomeFast.setSummary( soundMetronomeFast.getSummary()
                                + ResourceUtils.getString( R.string.summary_sound_metronome_fast ) );
                    }
                }

            }
            else if ( key.equals( metronomeEachBpm.getKey() ) ) {
                int value = SettingsFragment.getValidValue( key, newValue.toString(), false );
                try {
                    metronomeEachBpm.setText( String.valueOf( value ) );
                    SettingsFragment.setPlainSummary( preference, value );
                }
                catch ( Throwable t ) {
                    Analytics.logException( "1638", t );
                }

            }
            else if ( key.equals( soundMetronomeFast.getKey() ) ) {
                updateSummary( preference );
                if ( SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() ) ) {
                    soundMetronomeFast.setSummary( soundMetronomeFast.getSummary()
                            + ResourceUtils.getString( R.string.summary_sound_metronome_fast ) );
                }

            }
            else if ( key.equals( metronomeVolumePercent.getKey() ) ) {
                // After the summary, the player's volume multiplier is refreshed from the newly
                // stored percent, so playback picks up the change.
                updateVolumeSummary();
                SoundPlayer.updateVolumeMultiplier();
            }
        }
        catch ( Throwable t ) {
            Analytics.logException( "139", t );
        }
    }

    @Override
    public boolean onPreferenceClick( Preference preference ) {
        try {
            // Only the restore button has this fragment as click listener. The key check keeps
            // other clicks from triggering it. Returning true marks the click as handled.
            if ( preference.getKey().equals( restoreButton.getKey() ) ) {
                restoreDefaults();
            }
        }
        catch ( Throwable t ) {
            Analytics.logExceptionWithResId( "928", t, R.string.message_unknown_error );
        }
        return true;
    }

    /**
     * Writes each sound list back to its resource default. setValue stores the value without going
     * through onPreferenceChange, so summaries and enabled states are refreshed afterwards by
     * resetFieldsToDefaults.
     */
    private void restoreDefaults() {
        try {
            soundPrepare.setValue( ResourceUtils.getString( R.string.default_sound_prepare ) );
            soundWork.setValue( ResourceUtils.getString( R.string.default_sound_work ) );
            soundRest.setValue( ResourceUtils.getString( R.string.default_sound_rest ) );
            soundRestBetweenTabatas.setValue(
                    ResourceUtils.getString( R.string.default_sound_rest_between_tabatas ) );
            soundCoolDown.setValue( ResourceUtils.getString( R.string.default_sound_cool_down ) );
            soundPrevNext.setChecked( ResourceUtils.getBoolean( R.bool.sound_prev_next_default_value ) );
            // The switch state depends on the five phase sounds just restored, so it is recomputed
            // after them.
            updatePrevNextEnabled();
            soundFinish.setValue( ResourceUtils.getString( R.string.default_sound_finish ) );
            soundPause.setValue( ResourceUtils.getString( R.string.default_sound_pause ) );
            soundHalfwayWork.setValue( ResourceUtils.getString( R.string.default_sound_halfway_work ) );
            soundHalfwayEach.setValue( ResourceUtils.getString( R.string.default_sound_halfway_each ) );
            soundTimeLeftWork.setValue( ResourceUtils.getString( R.string.default_sound_time_left_work ) );
            soundTimeLeftEach.setValue( ResourceUtils.getString( R.string.default_sound_time_left_each ) );
            soundTimeEveryWork.setValue( ResourceUtils.getString( R.string.default_sound_time_every_work ) );
            soundTimeEveryEach.setValue( ResourceUtils.getString( R.string.default_sound_time_every_each ) );
            soundRandomWork.setValue( ResourceUtils.getString( R.string.default_sound_random_work ) );
            soundRandomEach.setValue( ResourceUtils.getString( R.string.default_sound_random_each ) );
            soundMetronomeWork.setValue( ResourceUtils.getString( R.string.default_sound_metronome_work ) );
            soundMetronomeEach.setValue( ResourceUtils.getString( R.string.default_sound_metronome_each ) );
            soundMetronomeFast.setValue( ResourceUtils.getString( R.string.default_sound_metronome_fast ) );
            // The volume list is the only one checked for null here.
            if ( metronomeVolumePercent != null ) {
                metronomeVolumePercent.setValue(
                        ResourceUtils.getString( R.string.default_sound_metronome_volume_percent ) );
            }
            soundEverySecondWork.setValue( ResourceUtils.getString( R.string.default_sound_every_second_work ) );
            soundEverySecondEach.setValue( ResourceUtils.getString( R.string.default_sound_every_second_each ) );
            soundLastSecondsWork.setValue( ResourceUtils.getString( R.string.default_sound_last_seconds_work ) );
            soundLastSecondsEach.setValue( ResourceUtils.getString( R.string.default_sound_last_seconds_each ) );

            // The numeric fields are reset 32 ms later, the same delay used for changes, and their
            // enabled states are read from AppPreferences after the sound defaults above. The
            // toast is shown at once, before that step runs.
            AppUtils.postDelayed( () -> resetFieldsToDefaults(), 32 );
            ToastUtils.showToast( R.string.message_default_sounds_restored );
        }
        catch ( Throwable t ) {
            Analytics.logExceptionWithResId( "874", t, R.string.message_unknown_error );
        }
    }

    /**
     * Resets every numeric field and the random ranges to their resource defaults, recomputes
     * which fields are enabled from the restored sounds, then rebuilds all summaries.
     */
    private void resetFieldsToDefaults() {
        try {
            // Only this one field is checked for null. It serves as a sign that releaseListeners
            // has not run, since releaseListeners clears all fields together.
            if ( lastSecondsEachTime != null ) {
                lastSecondsWorkTime.setEnabled(
                        !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsWork() ) );
                lastSecondsWorkTime.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_work_default_value ) ) );
                lastSecondsEachTime.setEnabled(
                        !SoundPlayer2.isSilentEntry( AppPreferences.getSoundLastSecondsEach() ) );
                lastSecondsEachTime.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_time_last_seconds_each_default_value ) ) );

                timeLeftWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftWork() ) );
                timeLeftWorkTime.setText(
                        String.valueOf( ResourceUtils.getInteger( R.integer.sound_time_left_work_time_default_value ) ) );
                timeLeftEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeLeftEach() ) );
                timeLeftEachTime.setText(
                        String.valueOf( ResourceUtils.getInteger( R.integer.sound_time_left_each_time_default_value ) ) );

                timeEveryWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryWork() ) );
                timeEveryWorkTime.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_time_every_work_time_default_value ) ) );
                timeEveryEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundTimeEveryEach() ) );
                timeEveryEachTime.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_time_every_each_time_default_value ) ) );

                // The random ranges are reset through AppPreferences rather than through the
                // preference objects. updateSummaries below then reads the reset ranges back for
                // their summaries.
                randomWorkTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomWork() ) );
                AppPreferences.resetSoundRandomWorkTime();
                randomEachTime.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundRandomEach() ) );
                AppPreferences.resetSoundRandomEachTime();

                metronomeWorkBpm.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getSoundMetronomeWork() ) );
                metronomeWorkBpm.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_metronome_work_bpm_default_value ) ) );
                metronomeEachBpm.setEnabled( !SoundPlayer2.isSilentEntry( AppPreferences.getMetronomeEach() ) );
                metronomeEachBpm.setText( String.valueOf(
                        ResourceUtils.getInteger( R.integer.sound_metronome_each_bpm_default_value ) ) );

                // Runs last, so summaries reflect both the restored sound choices and the reset
                // numbers.
                updateSummaries();
            }
        }
        catch ( Throwable t ) {
            Analytics.logException( "141", t );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        switch ( menuItem.getItemId() ) {
            // The home (up) item acts like the back button. Without an activity, an error toast is
            // shown and the event is still reported as handled.
            case android.R.id.home:
                if ( getActivity() != null ) {
                    getActivity().onBackPressed();
                }
                else {
                    logNullActivity( true, "1" );
                }
                return true;

            default:
                return super.onOptionsItemSelected( menuItem );
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed once the view is gone, so the preferences no longer refer to this
        // fragment.
        releaseListeners();
    }

    /**
     * Unregisters and nulls each cached preference in the order they were set up. If one is
     * already null, the exception stops the sequence and the remaining fields stay set. That
     * failure is logged under its own code.
     */
    private void releaseListeners() {
        try {
            soundPrepare.setOnPreferenceChangeListener( null );
            soundPrepare = null;

            soundWork.setOnPreferenceChangeListener( null );
            soundWork = null;

            soundRest.setOnPreferenceChangeListener( null );
            soundRest = null;

            soundRestBetweenTabatas.setOnPreferenceChangeListener( null );
            soundRestBetweenTabatas = null;

            soundCoolDown.setOnPreferenceChangeListener( null );
            soundCoolDown = null;

            // This switch never got a listener, so it is only cleared.
            soundPrevNext = null;

            soundFinish.setOnPreferenceChangeListener( null );
            soundFinish = null;

            soundPause.setOnPreferenceChangeListener( null );
            soundPause = null;

            soundHalfwayWork.setOnPreferenceChangeListener( null );
            soundHalfwayWork = null;

            soundHalfwayEach.setOnPreferenceChangeListener( null );
            soundHalfwayEach = null;

            soundTimeLeftWork.setOnPreferenceChangeListener( null );
            soundTimeLeftWork = null;

            soundTimeLeftEach.setOnPreferenceChangeListener( null );
            soundTimeLeftEach = null;

            soundTimeEveryWork.setOnPreferenceChangeListener( null );
            soundTimeEveryWork = null;

            soundTimeEveryEach.setOnPreferenceChangeListener( null );
            soundTimeEveryEach = null;

            soundRandomWork.setOnPreferenceChangeListener( null );
            soundRandomWork = null;

            soundRandomEach.setOnPreferenceChangeListener( null );
            soundRandomEach = null;

            soundMetronomeWork.setOnPreferenceChangeListener( null );
            soundMetronomeWork = null;

            soundMetronomeEach.setOnPreferenceChangeListener( null );
            soundMetronomeEach = null;

            soundMetronomeFast.setOnPreferenceChangeListener( null );
            soundMetronomeFast = null;

            metronomeVolumePercent.setOnPreferenceChangeListener( null );
            metronomeVolumePercent = null;

            soundEverySecondWork.setOnPreferenceChangeListener( null );
            soundEverySecondWork = null;

            soundEverySecondEach.setOnPreferenceChangeListener( null );
            soundEverySecondEach = null;

            soundLastSecondsWork.setOnPreferenceChangeListener( null );
            soundLastSecondsWork = null;

            lastSecondsWorkTime.setOnPreferenceChangeListener( null );
            lastSecondsWorkTime = null;

            soundLastSecondsEach.setOnPreferenceChangeListener( null );
            soundLastSecondsEach = null;

            lastSecondsEachTime.setOnPreferenceChangeListener( null );
            lastSecondsEachTime = null;

            timeLeftWorkTime.setOnPreferenceChangeListener( null );
            timeLeftWorkTime = null;

            timeLeftEachTime.setOnPreferenceChangeListener( null );
            timeLeftEachTime = null;

            timeEveryWorkTime.setOnPreferenceChangeListener( null );
            timeEveryWorkTime = null;

            timeEveryEachTime.setOnPreferenceChangeListener( null );
            timeEveryEachTime = null;

            randomWorkTime.setOnPreferenceChangeListener( null );
            randomWorkTime = null;

            randomEachTime.setOnPreferenceChangeListener( null );
            randomEachTime = null;

            metronomeWorkBpm.setOnPreferenceChangeListener( null );
            metronomeWorkBpm = null;

            metronomeEachBpm.setOnPreferenceChangeListener( null );
            metronomeEachBpm = null;

            // The restore button had a click listener rather than a change listener, so that is
            // the one removed.
            restoreButton.setOnPreferenceClickListener( null );
            restoreButton = null;
        }
        catch ( Throwable t ) {
            Analytics.logException( "142", t );
        }
    }

    /**
     * Logs the missing activity both locally and to analytics. The message names the caller by
     * tag. The toast is optional for callers that show their own feedback.
     */
    private void logNullActivity( boolean showToast, String methodTag ) {
        String message = "activity == null in method " + methodTag;
        Logger.log( message );
        Analytics.logException( "434", new Exception( message ) );
        if ( showToast ) {
            ToastUtils.showToast( R.string.message_unknown_error );
        }
    }

}
