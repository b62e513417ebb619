/*
 * Shows and edits the settings of one stored workout (a Tabata), which is loaded by the id that
 * newInstance puts in the arguments. The lifecycle callbacks load the workout, set each bound
 * preference from the values stored for it, and build the multi-line summaries of the sub-screen
 * entries from many AppPreferences lookups. A change is stored at once in onPreferenceChange. Its
 * side effects (sequence re-saving, starting TTS, stopping music, premium or restriction dialogs,
 * summary refresh) run a moment later in handlePreferenceChange, using preference keys captured
 * beforehand. Several callbacks re-check a shared "workout may be deleted" flag and finish the
 * host activity when the workout is gone, and onDestroyView detaches the listeners and clears the
 * preference fields.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsFragmentDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsDialog;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * The fragment is both the change listener and the click listener for its own preferences. Both
 * callbacks dispatch by comparing the incoming key with the keys of the bound fields, in a fixed
 * order, so when two items shared a key only the first matching branch would run.
 */
public class WorkoutSettingsFragment extends PreferenceFragment implements
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Preference fields are filled by bindPreferences and set back to null by unbindPreferences.
     * Most of them are cast and used without a null check, so the workout preference XML must
     * contain those keys with matching types. Otherwise bindPreferences throws partway through and
     * the rest stay unbound.
     */
    private TwoStatePreference skipLastRestBeforeRestBetweenSetsPreference;
    private TwoStatePreference skipLastRestPreference;
    private TwoStatePreference legacyRestBetweenSetsPreference;
    private TwoStatePreference minutesPreference;
    private TwoStatePreference backgroundPreference;
    private Preference timerSettingsPreference;
    private TwoStatePreference soundPreference;
    private Preference soundSettingsPreference;
    /**
     * Optional item: when the XML has no custom-sound entry it stays null, and the click and
     * unbind code skip it.
     */
    private Preference customSoundPreference;
    private TwoStatePreference voicePreference;
    private Preference voiceSettingsPreference;
    private TwoStatePreference musicPreference;
    private Preference musicSettingsPreference;
    /**
     * Assigned only when the device reports a vibrator; otherwise both vibration fields stay null
     * and the vibration category is removed from the screen.
     */
    private TwoStatePreference vibrationPreference;
    private Preference vibrationSettingsPreference;
    /**
     * Bound to the workoutAndroidWear key and may be absent. Turning it on is gated behind premium
     * or a remaining trial in onPreferenceChange.
     */
    private TwoStatePreference backgroundRestrictionsPreference;
    private TwoStatePreference fitEnabledPreference;
    private ListPreference fitActivityPreference;

    /**
     * Loaded in onCreate. It stays null when the id is negative or storage returns nothing, and
     * most methods then log through logTabataNull and return early.
     */
    private Tabata tabata;
    /**
     * Time in milliseconds of the last accepted or rejected options-menu click, used by the 500 ms
     * double-click guard in onOptionsItemSelected.
     */
    private long lastMenuClickTime;
    /**
     * Set whenever the premium dialog or the purchases screen is opened, so the next onStart
     * refreshes the options menu and the ads; onStart then clears it.
     */
    private boolean showPremiumOnStart;
    /**
     * Decided in bindPreferences. It controls whether the vibration category is kept, summarized
     * and clickable, and it stays false when the vibrator query throws on a fresh fragment.
     */
    private boolean hasVibrator;

    /**
     * Puts the workout id in a one-entry Bundle under "arg_tabata_id", the same key that
     * getTabataId reads back.
     */
    public static WorkoutSettingsFragment newInstance(long tabataId) {
        WorkoutSettingsFragment fragment = new WorkoutSettingsFragment();
        Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns -1 when there are no arguments or the key is missing; any negative result means "no
     * workout" to the callers.
     */
    private long getTabataId() {
        return getArguments() != null ? getArguments().getLong("arg_tabata_id", -1) : -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference items are loaded before any early return, so the screen always has its
        // items even when no workout is loaded. The options menu is enabled for the premium and up
        // actions.
        addPreferencesFromResource(R.xml.workout_preferences);
        setHasOptionsMenu(true);

        // With no valid id the method stops here and tabata stays null. onCreateView then reaches
        // updateActionBar and bindPreferences, which each log the null and show the error toast.
        if (getTabataId() < 0) {
            return;
        }

        // While the shared flag is set, the workout's existence is verified. When it is missing
        // the host activity is finished and loading is skipped. When it exists the flag is
        // cleared, so later checks in onCreateView and onResume skip the storage lookup. If
        // finish() throws, the failure is logged and loading falls through.
        if (AppPreferences.shouldCheckTabataDeleted()) {
            if (TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    return;
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1332", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setShouldCheckTabataDeleted(false);
            }
        }

        // A null result here is only reported. The later methods guard against a null tabata
        // themselves, so the screen still opens without workout data.
        tabata = TabataStorage.getById(getTabataId());
        if (tabata == null) {
            logTabataNull("1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The framework builds the list view first. It is returned in every branch, including when
        // the activity is being finished.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The same deleted check as in onCreate, repeated because the view can be recreated later
        // while the flag is set. A negative id also takes the else branch and clears the flag.
        if (AppPreferences.shouldCheckTabataDeleted()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    return view;
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1333", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setShouldCheckTabataDeleted(false);
            }
        }

        // The action bar is styled before binding, so its title and colors appear even if binding
        // fails below.
        updateActionBar();

        // Binding and summary building share one try block. A missing or miscast preference aborts
        // everything after it, and the error is logged with a user message instead of crashing
        // view creation.
        try {
            bindPreferences();
            refreshSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("4", t, R.string.message_unknown_error);
        }

        return view;
    }

    /**
     * Sets the title from a formatted template that includes the workout title, enables the up
     * arrow, and colors the bar and the system bars from the workout's colorId. The cast requires
     * an AppCompatActivity host.
     */
    private void updateActionBar() {
        if (tabata == null) {
            logTabataNull("12");
            return;
        }

        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        // Without a support action bar the method returns before coloring the status and
        // navigation bars as well.
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(ResourceUtils.getFormattedString(R.string.tabata_settings_title, tabata.title));
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (tabata != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
            setBarColors(ColorHelper.getStatusBarColor(tabata.colorId));
        } else {
            logTabataNull("2");
        }
    }

    /**
     * The status bar and the navigation bar both get the same color. The call is skipped while the
     * fragment has no activity or window.
     */
    private void setBarColors(int defColor) {
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }

        getActivity().getWindow().setStatusBarColor(defColor);
        getActivity().getWindow().setNavigationBarColor(defColor);
    }

    /**
     * For each toggle, the checked state is read from the value stored for this workout and the
     * fragment registers as change listener. Entries that open sub-screens get the click listener
     * instead. hasVibrator must be known before the vibration items are looked up.
     */
    private void bindPreferences() {
        if (tabata == null) {
            logTabataNull("3");
            return;
        }

        skipLastRestBeforeRestBetweenSetsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutSkipLastRestBeforeRestBetweenSets);
        skipLastRestBeforeRestBetweenSetsPreference.setChecked(AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata));
        skipLastRestBeforeRestBetweenSetsPreference.setOnPreferenceChangeListener(this);

        skipLastRestPreference = (TwoStatePreference) findPreference(AppPreferences.keyWorkoutSkipLastRest);
        // The checked state is the negation of AppPreferences.isSkipFirstRest(tabata), so a stored
        // true shows as unchecked.
        skipLastRestPreference.setChecked(!AppPreferences.isSkipFirstRest(tabata));
        skipLastRestPreference.setOnPreferenceChangeListener(this);

        legacyRestBetweenSetsPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_WORKOUT_USE_LEGACY_REST_BETWEEN_SETS_LOGIC);
        legacyRestBetweenSetsPreference.setChecked(AppPreferences.isLegacyRestBetweenSetsFor(tabata));
        legacyRestBetweenSetsPreference.setOnPreferenceChangeListener(this);

        minutesPreference = (TwoStatePreference) findPreference(AppPreferences.workoutMinutes);
        minutesPreference.setChecked(AppPreferences.isMinutes(tabata));
        minutesPreference.setOnPreferenceChangeListener(this);

        backgroundPreference = (TwoStatePreference) findPreference(AppPreferences.keyWorkoutBackground);
        // This toggle shows AppPreferences.isVoiceAssistant(tabata), and a change to it runs
        // checkVoiceAssistant in handlePreferenceChange.
        backgroundPreference.setChecked(AppPreferences.isVoiceAssistant(tabata));
        backgroundPreference.setOnPreferenceChangeListener(this);

        timerSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_workout_setup_timer_screen));
        timerSettingsPreference.setOnPreferenceClickListener(this);

        soundPreference = (TwoStatePreference) findPreference(AppPreferences.keyWorkoutSound);
        soundPreference.setChecked(AppPreferences.getSound(tabata));
        soundPreference.setOnPreferenceChangeListener(this);

        soundSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_workout_setup_sound));
        soundSettingsPreference.setOnPreferenceClickListener(this);

        customSoundPreference = findPreference(ResourceUtils.getString(R.string.key_sound_custom));
        if (customSoundPreference != null) {
            customSoundPreference.setOnPreferenceClickListener(this);
        }

        voicePreference = (TwoStatePreference) findPreference(AppPreferences.workoutSoundVoice);
        voicePreference.setChecked(AppPreferences.isVoiceEnabled(tabata));
        voicePreference.setOnPreferenceChangeListener(this);

        voiceSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_workout_setup_voice));
        voiceSettingsPreference.setOnPreferenceClickListener(this);

        musicPreference = (TwoStatePreference) findPreference(AppPreferences.workoutMusic);
        musicPreference.setChecked(AppPreferences.getMusic(tabata));
        musicPreference.setOnPreferenceChangeListener(this);

        musicSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_workout_setup_music));
        musicSettingsPreference.setOnPreferenceClickListener(this);

        // The system Vibrator is queried inside a try. On failure hasVibrator keeps its previous
        // value, which is false the first time.
        try {
            Vibrator vibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrator = vibrator != null && vibrator.hasVibrator();
        } catch (Throwable t) {
            Analytics.logException("1038", t);
        }

        // Without a vibrator the whole vibration category is removed and both vibration fields
        // stay null. refreshSummaries and onPreferenceClick skip them through the same hasVibrator
        // check.
        if (hasVibrator) {
            vibrationPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_VIBRATION);
            if (vibrationPreference != null) {
                vibrationPreference.setChecked(AppPreferences.getVibration(tabata));
                vibrationPreference.setOnPreferenceChangeListener(this);
            }

            vibrationSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_workout_setup_vibration));
            if (vibrationSettingsPreference != null) {
                vibrationSettingsPreference.setOnPreferenceClickListener(this);
            }
        } else {
            removeVibrationCategory();
        }

        backgroundRestrictionsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutAndroidWear);
        if (backgroundRestrictionsPreference != null) {
            backgroundRestrictionsPreference.setChecked(AppPreferences.isAndroidWearEnabledFor(tabata));
            backgroundRestrictionsPreference.setOnPreferenceChangeListener(this);
        }

        // Both Fit items are shown with their stored values. Listeners are added only when Fit is
        // available; otherwise both items are disabled and the toggle's summary is replaced, so no
        // change from them can reach onPreferenceChange.
        fitEnabledPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_FIT_ENABLED);
        fitEnabledPreference.setChecked(AppPreferences.isGoogleFit(tabata));

        fitActivityPreference = (ListPreference) findPreference(AppPreferences.KEY_FIT_ACTIVITY);
        fitActivityPreference.setValue(AppPreferences.getFitActivity(tabata));

        if (AppPreferences.isFitAvailable()) {
            fitEnabledPreference.setOnPreferenceChangeListener(this);
            fitActivityPreference.setOnPreferenceChangeListener(this);
        } else {
            fitEnabledPreference.setEnabled(false);
            fitEnabledPreference.setSummary(R.string.workout_settings_google_fit_enable);
            fitActivityPreference.setEnabled(false);
        }
    }

    /**
     * PreferenceGroup.removePreference removes only direct children, so the category must sit at
     * the top level of the screen to disappear. Any failure is logged and the category stays.
     */
    private void removeVibrationCategory() {
        try {
            Preference category = findPreference(ResourceUtils.getString(R.string.key_category_vibration));
            if (category != null) {
                getPreferenceScreen().removePreference(category);
            }
        } catch (Throwable t) {
            Analytics.logException("86", t);
        }
    }

    /**
     * The skip-rest state is set first, then the entry summaries are rebuilt. The vibration entry
     * is included only when it exists, and the Fit activity goes through the ListPreference branch
     * of updateSummary, which shows its selected label.
     */
    private void refreshSummaries() {
        updateSkipRestState();
        updateSummary(timerSettingsPreference);
        updateSummary(soundSettingsPreference);
        updateSummary(voiceSettingsPreference);
        updateSummary(musicSettingsPreference);
        if (hasVibrator && vibrationSettingsPreference != null) {
            updateSummary(vibrationSettingsPreference);
        }

        updateSummary(fitActivityPreference);
    }

    /**
     * The toggle is enabled only while the legacy rest-between-sets logic is off. When it is
     * enabled, the plain summary is cleared so the on and off texts follow the checked state. When
     * it is disabled, the on and off texts are cleared so the fixed "disabled" text shows instead.
     * A null field (before binding or after unbinding) makes this a no-op.
     */
    private void updateSkipRestState() {
        if (skipLastRestBeforeRestBetweenSetsPreference != null) {
            skipLastRestBeforeRestBetweenSetsPreference.setEnabled(!AppPreferences.isLegacyRestBetweenSetsFor(tabata));

            if (skipLastRestBeforeRestBetweenSetsPreference.isEnabled()) {
                skipLastRestBeforeRestBetweenSetsPreference.setSummary(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOn(R.string.summary_skip_last_rest_before_rest_between_sets_on);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOff(R.string.summary_skip_last_rest_before_rest_between_sets_off);
            } else {
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOn(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOff(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummary(R.string.summary_workout_skip_last_rest_before_rest_between_sets_disabled);
            }
        }
    }

    /**
     * Chooses the summary text by preference type and, for plain preferences, by key through the
     * per-section builders below. Any exception is logged and the previous summary stays.
     */
    private void updateSummary(Preference preference) {
        try {
            // Starts empty, so branches that find nothing set an empty summary rather than keeping
            // the old text.
            String summary = "";

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The entry is the label of the current value; it is null when the value matches
                // no entry, and a null summary is then set.
                summary = (String) listPreference.getEntry();
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editPreference = (EditTextPreference) preference;
                summary = editPreference.getText();
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiPreference = (MultiSelectListPreference) preference;
                CharSequence entry;
                String delimiter = "";

                // Joins the labels of the selected values with "; " in the order the value set
                // iterates. Values with no matching entry are skipped, and the delimiter is added
                // only after the first hit. For example, values {"a", "x"} where only "a" has the
                // entry "A" give "A".
                for (String s : multiPreference.getValues()) {
                    int index = multiPreference.findIndexOfValue(s);
                    entry = (index >= 0 && multiPreference.getEntries() != null) ?
                        multiPreference.getEntries()[index] : null;
                    if (entry != null) {
                        summary += delimiter + entry;
                        delimiter = "; ";
                    }
                }
            } else if (preference instanceof RingtonePreference) {
                // The stored sound URI is read under the preference's own key. An empty value
                // shows the silent entry. A URI that RingtoneManager cannot resolve leaves the
                // summary empty.
                String soundUri = PreferenceHelper.getString(preference.getKey(), null);
                if (!AppUtils.isEmpty(soundUri)) {
                    Ringtone sound = RingtoneManager.getRingtone(getActivity(), Uri.parse(soundUri));
                    if (sound != null) {
                        summary = sound.getTitle(getActivity());
                    }
                } else {
                    summary = LocalizedStrings.silentSoundEntry;
                }
            } else {
                // Plain preferences are matched against the bound entry fields. These fields must
                // be non-null here, so this branch is only valid while the preferences are bound.
                // Unknown keys are logged and get an empty summary.
                String key = preference.getKey();

                if (key.equals(timerSettingsPreference.getKey())) {
                    summary = getTimerSummary();
                } else if (key.equals(soundSettingsPreference.getKey())) {
                    summary = getSoundSummary();
                } else if (key.equals(voiceSettingsPreference.getKey())) {
                    summary = getVoiceSummary();
                } else if (key.equals(musicSettingsPreference.getKey())) {
                    summary = getMusicSummary();
                } else if (hasVibrator && vibrationSettingsPreference != null && key.equals(vibrationSettingsPreference.getKey())) {
                    summary = getVibrationSummary();
                } else {
                    Logger.d("Need to implement summary update for " + preference.getKey());
                }
            }

            preference.setSummary(summary);
        } catch (Throwable t) {
            Analytics.logException("1129", t);
        }
    }

    /**
     * Lists the titles of the timer sub-screen categories, one per line. A prev/next delay line
     * with its time is added only when prev/next is not disabled and the delay is on, and the
     * "other settings" title always comes last with no trailing newline.
     */
    private String getTimerSummary() {
        if (tabata == null) {
            logTabataNull("7");
            return "";
        }

        StringBuilder sb = new StringBuilder(200);

        sb.append(ResourceUtils.getString(R.string.title_timer_size_short)).append('\n');
        sb.append(ResourceUtils.getString(R.string.category_intervals_list)).append('\n');
        sb.append(ResourceUtils.getString(R.string.category_count_up_down)).append('\n');
        sb.append(ResourceUtils.getString(R.string.category_buttons)).append('\n');
        sb.append(ResourceUtils.getString(R.string.category_pause_delay));

        if (!AppPreferences.isPrevNextDisabled(tabata) && AppPreferences.isPrevNextDelay(tabata)) {
            SettingsFragment.appendTabataTime(sb, true, R.string.title_prev_next_delay,
                R.string.key_prev_next_delay_time, AppPreferences.getPrevNextDelayTime(tabata));
        }

        sb.append('\n').append(ResourceUtils.getString(R.string.title_other_settings));

        return sb.toString();
    }

    /**
     * Each stored sound value is mapped to its display label through a pair of parallel entry and
     * value arrays. An empty label is treated as off and its row is omitted. Rows are appended in
     * a fixed display order that differs from the lookup order.
     */
    private String getSoundSummary() {
        if (tabata == null) {
            logTabataNull("8");
            return "";
        }

        StringBuilder sb = new StringBuilder(650);

        String prepare = SettingsFragment.findEntryForValue(AppPreferences.getSoundPrepare(tabata),
            R.array.entries_sound_prepare, R.array.entry_values_sound_prepare);
        String work = SettingsFragment.findEntryForValue(AppPreferences.getSoundWork(tabata),
            R.array.entries_sound_work, R.array.entry_values_sound_work);
        String rest = SettingsFragment.findEntryForValue(AppPreferences.getSoundRest(tabata),
            R.array.entries_sound_rest, R.array.entry_values_sound_rest);
        String finish = SettingsFragment.findEntryForValue(AppPreferences.getSoundFinish(tabata),
            R.array.entries_sound_finish, R.array.entry_values_sound_finish);
        String lastSecondsWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundLastSecondsWork(tabata),
            R.array.entries_sound_last_seconds_work, R.array.entry_values_sound_last_seconds);
        String lastSecondsEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundLastSecondsEach(tabata),
            R.array.entries_sound_last_seconds, R.array.entry_values_sound_last_seconds);
        String halfwayWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundHalfwayWork(tabata),
            R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
        String halfwayEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundHalfwayEach(tabata),
            R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
        // The time-left, time-every and pause lookups reuse the halfway entry and value arrays.
        String timeLeftWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundTimeLeftWork(tabata),
            R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
        String timeLeftEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundTimeLeftEach(tabata),
            R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
        String everyWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundTimeEveryWork(tabata),
            R.array.entries_sound_halfway_work, R.array.entry_values_sound_halfway);
        String everyEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundTimeEveryEach(tabata),
            R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);
        String randomWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundRandomWork(tabata),
            R.array.entries_sound_random_work, R.array.entry_values_sound_random);
        String randomEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundRandomEach(tabata),
            R.array.entries_sound_random, R.array.entry_values_sound_random);
        String metronomeWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundMetronomeWork(tabata),
            R.array.entries_sound_metronome_work, R.array.entry_values_sound_metronome);
        String metronomeEachTime = SettingsFragment.findEntryForValue(AppPreferences.getMetronomeEach(tabata),
            R.array.entries_sound_metronome, R.array.entry_values_sound_metronome);
        String metronomeEachTimeFast = SettingsFragment.findEntryForValue(AppPreferences.getMetronomeFast(tabata),
            R.array.entries_sound_metronome_fast, R.array.entry_values_sound_metronome_fast);
        String restTabata = SettingsFragment.findEntryForValue(AppPreferences.getSoundRestBetweenTabatas(tabata),
            R.array.entries_sound_rest_between_tabatas, R.array.entry_values_sound_rest_between_tabatas);
        String coolDown = SettingsFragment.findEntryForValue(AppPreferences.getSoundCoolDown(tabata),
            R.array.entries_sound_cool_down, R.array.entry_values_sound_cool_down);
        String everySecondWork = SettingsFragment.findEntryForValue(AppPreferences.getSoundEverySecondWork(tabata),
            R.array.entries_sound_every_second_work, R.array.entry_values_sound_every_second);
        String everySecondEachTime = SettingsFragment.findEntryForValue(AppPreferences.getSoundEverySecondEach(tabata),
            R.array.entries_sound_every_second, R.array.entry_values_sound_every_second);
        String pause = SettingsFragment.findEntryForValue(AppPreferences.getSoundPause(tabata),
            R.array.entries_sound_halfway, R.array.entry_values_sound_halfway);

        // appendItem writes a row only when its flag is true, so each row below depends on its
        // label being non-empty.
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(prepare), R.string.title_sound_prepare, prepare);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(work), R.string.title_sound_work, work);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(rest), R.string.title_sound_rest, rest);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(restTabata), R.string.title_sound_rest_between_tabatas, restTabata);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(coolDown), R.string.title_sound_cool_down, coolDown);
        // The prev/next sound line appears only when at least one of the five phase sounds above
        // has a label. With all five empty it would describe nothing.
        if (!AppUtils.isEmpty(prepare) || !AppUtils.isEmpty(work) || !AppUtils.isEmpty(rest)
                || !AppUtils.isEmpty(restTabata) || !AppUtils.isEmpty(coolDown)) {
            SettingsFragment.appendTitle(sb, AppPreferences.getSoundPrevNext(tabata), R.string.title_sound_prev_next);
        }
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(finish), R.string.title_sound_finish, finish);
        // The "each" rows come before the matching "work" rows. Timed rows also pass the key and
        // the stored time so the time can be shown beside the label.
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(lastSecondsEachTime), R.string.title_for_summary_sound_last_seconds_each,
            lastSecondsEachTime, R.string.key_sound_last_seconds_each_time, AppPreferences.getSoundLastSecondsEachTime(tabata));
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(lastSecondsWork), R.string.title_sound_last_seconds_work,
            lastSecondsWork, R.string.key_sound_last_seconds_work_time, AppPreferences.getSoundLastSecondsWorkTime(tabata));
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(halfwayEachTime), R.string.title_for_summary_sound_halfway_each, halfwayEachTime);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(halfwayWork), R.string.title_sound_halfway_work, halfwayWork);
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(timeLeftEachTime), R.string.title_for_summary_time_left_each, timeLeftEachTime,
            R.string.key_sound_time_left_each_time, AppPreferences.getSoundTimeLeftEachTime(tabata));
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(timeLeftWork), R.string.title_sound_time_left_work, timeLeftWork,
            R.string.key_sound_time_left_work_time, AppPreferences.getSoundTimeLeftWorkTime(tabata));
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(everyEachTime), R.string.title_for_summary_time_every_each, everyEachTime,
            R.string.key_sound_time_every_each_time, AppPreferences.getSoundTimeEveryEachTime(tabata));
        SettingsFragment.appendItemWithTime(sb, !AppUtils.isEmpty(everyWork), R.string.title_sound_time_every_work, everyWork,
            R.string.key_sound_time_every_work_time, AppPreferences.getSoundTimeEveryWorkTime(tabata));
        // Random-sound rows are formatted by RandomSoundTimePreference from the key string and the
        // stored random time value.
        RandomSoundTimePreference.appendRowSummary(sb, !AppUtils.isEmpty(randomEachTime), R.string.title_for_summary_random_each,
            randomEachTime, ResourceUtils.getString(R.string.key_sound_random_each_time), AppPreferences.getSoundRandomEachTime(tabata));
        RandomSoundTimePreference.appendRowSummary(sb, !AppUtils.isEmpty(randomWork), R.string.title_sound_random_work,
            randomWork, ResourceUtils.getString(R.string.key_sound_random_work_time), AppPreferences.getSoundRandomWorkTime(tabata));

        // The stored beats-per-minute value goes through getValueOrDefault with the resource min
        // and max. Above 60 the row shows the fast metronome label, so 90 gives
        // metronomeEachTimeFast and 60 gives metronomeEachTime. The number appended is the raw
        // stored bpm, not mEachBpm.
        int mEachBpm = SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
            AppPreferences.getMetronomeEachBpm(tabata),
            ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value),
            ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value));
        SettingsFragment.appendItemWithFormattedTime(sb, !AppUtils.isEmpty(metronomeEachTime), R.string.title_for_summary_metronome_each,
            (mEachBpm > 60) ? metronomeEachTimeFast : metronomeEachTime,
            R.string.key_sound_metronome_each_bpm,
            AppPreferences.getMetronomeEachBpm(tabata));

        // The work row uses the same 60 threshold. Above it, the label shown is
        // metronomeEachTimeFast.
        int mWorkBpm = SettingsFragment.getValueOrDefault(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
            AppPreferences.getMetronomeWorkBpm(tabata),
            ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value),
            ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value));
        SettingsFragment.appendItemWithFormattedTime(sb, !AppUtils.isEmpty(metronomeWork), R.string.title_sound_metronome_work,
            (mWorkBpm > 60) ? metronomeEachTimeFast : metronomeWork,
            R.string.key_sound_metronome_work_bpm,
            AppPreferences.getMetronomeWorkBpm(tabata));

        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(everySecondEachTime), R.string.title_for_summary_every_second_each,
            everySecondEachTime);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(everySecondWork), R.string.title_sound_every_second_work, everySecondWork);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(pause), R.string.title_sound_pause, pause);

        return sb.toString();
    }

    /**
     * In TTS mode the summary includes sample spoken phrases and more announcement kinds;
     * otherwise it lists only titles. The builder capacity follows the mode.
     */
    private String getVoiceSummary() {
        if (tabata == null) {
            logTabataNull("9");
            return "";
        }

        boolean isTtsEnabled = AppPreferences.isVoiceTts(tabata);
        StringBuilder sb = new StringBuilder(isTtsEnabled ? 650 : 200);

        // The first line states that TTS mode is on; appendTitle adds nothing when the flag is
        // false.
        SettingsFragment.appendTitle(sb, isTtsEnabled, R.string.title_voice_tts);

        boolean isCurIntervalEnabled = AppPreferences.isVoiceCurrentInterval(tabata);
        boolean isCurSetEnabled = AppPreferences.isVoiceCurrentSet(tabata);
        boolean isCurCycleEnabled = AppPreferences.isVoiceCurrentCycle(tabata);
        boolean isLastCycleEnabled = AppPreferences.isVoiceLastCycle(tabata);

        if (isTtsEnabled) {
            // Builds a sample current-interval phrase from these parts, in order: set description,
            // workout title, "1. ", the interval name, and the push-ups description. The result is
            // wrapped in the timed template with a 30-second sample when time is announced.
            if (isCurIntervalEnabled) {
                StringBuilder sbIntervalName = new StringBuilder(80);
                if (AppPreferences.isVoiceCurrentIntervalSetDescription(tabata)) {
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_set_description)).append(' ');
                }
                if (AppPreferences.isVoiceCurrentIntervalWorkoutTitle(tabata)) {
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_workout_title)).append(' ');
                }
                if (AppPreferences.isVoiceCurrentIntervalNumber(tabata)) {
                    sbIntervalName.append("1. ");
                }
                boolean isAddPushUps = AppPreferences.isVoiceCurrentIntervalDescription(tabata);
                boolean intervalNameWasAdded = false;
                // The name is dropped only when the description is on and "don't pronounce name"
                // is also on. A space separates name and description only when both are present,
                // for example "1. <name> <push-ups>".
                if (!isAddPushUps || !AppPreferences.isVoiceCurrentIntervalDontPronounceName(tabata)) {
                    intervalNameWasAdded = true;
                    sbIntervalName.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
                }
                if (isAddPushUps) {
                    if (intervalNameWasAdded) {
                        sbIntervalName.append(' ');
                    }
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }
                String intervalSummary = AppPreferences.isVoiceCurrentIntervalTime(tabata) ?
                    ResourceUtils.getFormattedString(R.string.tts_current_interval_time, sbIntervalName.toString(),
                        TimeFormatter.formatTtsTime(30, false, true, true)) :
                    sbIntervalName.toString();
                SettingsFragment.appendTextItem(sb, intervalSummary, R.string.category_voice_current_interval);
            }

            // When both set and cycle numbers are announced, one combined line replaces the two
            // separate ones.
            if (isCurSetEnabled && isCurCycleEnabled) {
                SettingsFragment.appendTitle(sb, true, R.string.summary_voice_current_set_cycle_number);
            } else {
                SettingsFragment.appendTitle(sb, isCurSetEnabled, R.string.title_voice_current_set);
                SettingsFragment.appendTitle(sb, isCurCycleEnabled, R.string.title_voice_current_cycle);
            }
            SettingsFragment.appendTitle(sb, isLastCycleEnabled, R.string.title_voice_last_cycle);
        } else {
            // Without TTS only the current-interval title is listed. Set, cycle, last-cycle and
            // next-interval lines are never added in this mode.
            SettingsFragment.appendTitle(sb, isCurIntervalEnabled, R.string.title_voice_current_interval);
        }

        // The prev/next voice line is added only when some announcement it can apply to is on.
        // Without TTS only the current-interval flag counts.
        if (isCurIntervalEnabled || (isTtsEnabled && (isCurSetEnabled || isCurCycleEnabled || isLastCycleEnabled))) {
            SettingsFragment.appendTitle(sb, AppPreferences.isVoicePrevNext(tabata), R.string.title_voice_prev_next);
        }
        SettingsFragment.appendTitle(sb, AppPreferences.isVoiceFinish(tabata), R.string.title_voice_finish);

        if (isTtsEnabled) {
            // The next-interval sample follows the current-interval one, but uses "2. " and the
            // up-next templates. It adds the up-next time and the add-next-work lines after it.
            if (AppPreferences.isVoiceNextInterval(tabata)) {
                StringBuilder sbIntervalName = new StringBuilder(80);
                if (AppPreferences.isVoiceNextIntervalSetDescription(tabata)) {
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_set_description)).append(' ');
                }
                if (AppPreferences.isVoiceNextIntervalWorkoutTitle(tabata)) {
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_workout_title)).append(' ');
                }
                if (AppPreferences.isVoiceNextIntervalNumber(tabata)) {
                    sbIntervalName.append("2. ");
                }
                boolean isAddPushUps = AppPreferences.isVoiceNextIntervalDescription(tabata);
                boolean intervalNameWasAdded = false;
                if (!isAddPushUps || !AppPreferences.isVoiceNextIntervalDontPronounceName(tabata)) {
                    intervalNameWasAdded = true;
                    sbIntervalName.append(ResourceUtils.getString(WorkoutManager.getTitleStringRes(1)));
                }
                if (isAddPushUps) {
                    if (intervalNameWasAdded) {
                        sbIntervalName.append(' ');
                    }
                    sbIntervalName.append(ResourceUtils.getString(R.string.summary_voice_push_ups));
                }
                String intervalSummary = AppPreferences.isVoiceNextIntervalTime(tabata) ?
                    ResourceUtils.getFormattedString(R.string.tts_up_next_time, sbIntervalName.toString(),
                        TimeFormatter.formatTtsTime(30, false, true, true)) :
                    ResourceUtils.getFormattedString(R.string.tts_up_next_without_time, sbIntervalName.toString());
                SettingsFragment.appendTextItem(sb, intervalSummary, R.string.category_voice_next_interval);
                SettingsFragment.appendTabataReps(sb, true, R.string.title_voice_next_interval_up_next_time,
                    R.string.key_voice_next_interval_up_next_time, AppPreferences.getVoiceNextIntervalUpNextTime(tabata));
                SettingsFragment.appendTitle(sb, AppPreferences.isVoiceNextIntervalAddNextWork(tabata),
                    R.string.title_voice_next_interval_add_next_work);
            }
        }

        // The last-seconds rows pass the workout as an extra argument to appendTabataTime; the
        // later timed rows do not.
        SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceLastSecondsEach(tabata),
            R.string.title_for_summary_voice_last_seconds_each,
            R.string.key_voice_last_seconds_each_time, AppPreferences.getVoiceLastSecondsEachTime(tabata), tabata);
        SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceLastSecondsWork(tabata),
            R.string.title_voice_last_seconds_work,
            R.string.key_voice_last_seconds_work_time, AppPreferences.getVoiceLastSecondsWorkTime(tabata), tabata);

        // The halfway-work line is listed only when the halfway-each line is not.
        boolean isHalfwayEach = AppPreferences.isVoiceHalfwayEach(tabata);
        SettingsFragment.appendTitle(sb, isHalfwayEach, R.string.title_voice_halfway_each);
        if (!isHalfwayEach) {
            SettingsFragment.appendTitle(sb, AppPreferences.isVoiceHalfwayWork(tabata), R.string.title_voice_halfway_work);
        }

        // Time-left, time-every, every-second and rep-counting lines exist only in TTS mode. In
        // each pair the work line is shown only when the each line is off.
        if (isTtsEnabled) {
            SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceTimeLeftEach(tabata),
                R.string.title_for_summary_voice_time_left_each,
                R.string.key_voice_time_left_each_time, AppPreferences.getVoiceTimeLeftEachTime(tabata));
            SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceTimeLeftWork(tabata),
                R.string.title_voice_time_left_work,
                R.string.key_voice_time_left_work_time, AppPreferences.getVoiceTimeLeftWorkTime(tabata));
            SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceTimeEveryEach(tabata),
                R.string.title_for_summary_voice_time_every_each,
                R.string.key_voice_time_every_each_time, AppPreferences.getVoiceTimeEveryEachTime(tabata));
            SettingsFragment.appendTabataTime(sb, AppPreferences.isVoiceTimeEveryWork(tabata),
                R.string.title_voice_time_every_work,
                R.string.key_voice_time_every_work_time, AppPreferences.getVoiceTimeEveryWorkTime(tabata));

            boolean isEveryEach = AppPreferences.isVoiceEverySecondEach(tabata);
            SettingsFragment.appendTitle(sb, isEveryEach, R.string.title_voice_every_second_each);
            if (!isEveryEach) {
                SettingsFragment.appendTitle(sb, AppPreferences.isVoiceEverySecondWork(tabata), R.string.title_voice_every_second_work);
            }

            boolean isCountRepsEach = AppPreferences.getVoiceCountRepsEach(tabata);
            SettingsFragment.appendTitle(sb, isCountRepsEach, R.string.title_voice_count_reps_each);
            if (!isCountRepsEach) {
                SettingsFragment.appendTitle(sb, AppPreferences.getVoiceCountRepsWork(tabata), R.string.title_voice_count_reps_work);
            }
        }

        // The pause line is checked last in both modes.
        SettingsFragment.appendTitle(sb, AppPreferences.isVoicePause(tabata), R.string.title_voice_pause);

        return sb.toString();
    }

    /**
     * The prepare, work and rest rows use their own arrays, while rest-between-tabatas and
     * cool-down reuse the music rest arrays. Empty labels are left out, so an all-off workout
     * gives an empty summary.
     */
    private String getMusicSummary() {
        if (tabata == null) {
            logTabataNull("10");
            return "";
        }

        StringBuilder sb = new StringBuilder(160);

        String prepare = SettingsFragment.findEntryForValue(AppPreferences.getMusicPrepare(tabata),
            R.array.entries_music_prepare, R.array.entry_values_music_prepare);
        String work = SettingsFragment.findEntryForValue(AppPreferences.getMusicWork(tabata),
            R.array.entries_music_work, R.array.entry_values_music_work);
        String rest = SettingsFragment.findEntryForValue(AppPreferences.getMusicRest(tabata),
            R.array.entries_music_rest, R.array.entry_values_music_rest);
        String restTabata = SettingsFragment.findEntryForValue(AppPreferences.getMusicRestBetweenTabatas(tabata),
            R.array.entries_music_rest, R.array.entry_values_music_rest);
        String coolDown = SettingsFragment.findEntryForValue(AppPreferences.getMusicCoolDown(tabata),
            R.array.entries_music_rest, R.array.entry_values_music_rest);

        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(prepare), R.string.title_music_prepare, prepare);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(work), R.string.title_music_work, work);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(rest), R.string.title_music_rest, rest);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(restTabata), R.string.title_music_rest_between_tabatas, restTabata);
        SettingsFragment.appendItem(sb, !AppUtils.isEmpty(coolDown), R.string.title_music_cool_down, coolDown);

        return sb.toString();
    }

    /**
     * Built the same way as the voice lines. The prev/next line is listed only under the states
     * line, and each halfway or every-second work line only when its each line is off. It is
     * reached only through updateSummary, whose catch logs any failure.
     */
    private String getVibrationSummary() {
        StringBuilder sb = new StringBuilder(350);

        boolean isStatesEnabled = AppPreferences.getVibrationStates(tabata);
        SettingsFragment.appendTitle(sb, isStatesEnabled, R.string.title_vibration_states);
        if (isStatesEnabled) {
            SettingsFragment.appendTitle(sb, AppPreferences.getVibrationPrevNext(tabata), R.string.title_vibration_prev_next);
        }
        SettingsFragment.appendTitle(sb, AppPreferences.getVibrationFinish(tabata), R.string.title_vibration_finish);
        SettingsFragment.appendTabataTime(sb, AppPreferences.getVibrationLastSecondsEach(tabata),
            R.string.title_for_summary_vibration_last_seconds_each,
            R.string.key_vibration_last_seconds_each_time, AppPreferences.getVibrationLastSecondsEachTime(tabata));
        SettingsFragment.appendTabataTime(sb, AppPreferences.getVibrationLastSecondsWork(tabata),
            R.string.title_vibration_last_seconds_work,
            R.string.key_vibration_last_seconds_work_time, AppPreferences.getVibrationLastSecondsWorkTime(tabata));

        boolean isHalfwayEach = AppPreferences.getVibrationHalfwayEach(tabata);
        SettingsFragment.appendTitle(sb, isHalfwayEach, R.string.title_vibration_halfway_each);
        if (!isHalfwayEach) {
            SettingsFragment.appendTitle(sb, AppPreferences.getVibrationHalfwayWork(tabata), R.string.title_vibration_halfway_work);
        }

        SettingsFragment.appendTabataTime(sb, AppPreferences.getVibrationTimeLeftEach(tabata),
            R.string.title_for_summary_vibration_time_left_each,
            R.string.key_vibration_time_left_each_time, AppPreferences.getVibrationTimeLeftEachTime(tabata));
        SettingsFragment.appendTabataTime(sb, AppPreferences.getVibrationTimeLeftWork(tabata),
            R.string.title_vibration_time_left_work,
            R.string.key_vibration_time_left_work_time, AppPreferences.getVibrationTimeLeftWorkTime(tabata));
        SettingsFragment.appendTabataTime(sb, AppPreferences.isVibrationTimeEveryEach(tabata),
            R.string.title_for_summary_vibration_time_every_each,
            R.string.key_vibration_time_every_each_time, AppPreferences.getVibrationTimeEveryEachTime(tabata));
        SettingsFragment.appendTabataTime(sb, AppPreferences.getVibrationTimeEveryWork(tabata),
            R.string.title_vibration_time_every_work,
            R.string.key_vibration_time_every_work_time, AppPreferences.getVibrationTimeEveryWorkTime(tabata));

        boolean isEveryEach = AppPreferences.getVibrationEverySecondEach(tabata);
        SettingsFragment.appendTitle(sb, isEveryEach, R.string.title_vibration_every_second_each);
        if (!isEveryEach) {
            SettingsFragment.appendTitle(sb, AppPreferences.getVibrationEverySecondWork(tabata), R.string.title_vibration_every_second_work);
        }

        SettingsFragment.appendTitle(sb, AppPreferences.getVibrationPause(tabata), R.string.title_vibration_pause);

        return sb.toString();
    }

    /**
     * Returning true lets the framework apply newValue to the widget; returning false leaves it
     * unchanged. The steps run in this order: validate, premium gate, store, notify the activity,
     * schedule the side effects.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }

        if (tabata == null) {
            logTabataNull("4");
            return false;
        }

        try {
            // The keys are copied into finals now because the deferred handler may run after
            // unbindPreferences has nulled the fields. Absent optional items give null keys, and
            // key.equals(null) is false, so their branches are simply skipped.
            final String key = preference.getKey();
            final String skipLastRestBeforeRestBetweenSetsKey = skipLastRestBeforeRestBetweenSetsPreference.getKey();
            final String skipLastRestKey = skipLastRestPreference.getKey();
            final String legacyRestBetweenSetsKey = legacyRestBetweenSetsPreference.getKey();
            final String minutesKey = minutesPreference.getKey();
            final String backgroundKey = backgroundPreference.getKey();
            final String soundKey = soundPreference.getKey();
            final String voiceKey = voicePreference.getKey();
            final String musicKey = musicPreference.getKey();
            final String vibrationKey = (vibrationPreference != null) ? vibrationPreference.getKey() : null;
            final String backgroundRestrictionsKey = (backgroundRestrictionsPreference != null) ?
                backgroundRestrictionsPreference.getKey() : null;
            final String fitEnabledKey = fitEnabledPreference.getKey();
            final String fitActivityKey = fitActivityPreference.getKey();

            // Blocks only turning the Wear option on (it is not enabled yet) without premium and
            // with no trial left. The dialog is shown, the onStart refresh is flagged, and false
            // is returned, so nothing is stored and the toggle stays off. Turning the option off
            // is never blocked.
            if (key.equals(backgroundRestrictionsKey) && !AppPreferences.isAndroidWearEnabledFor(tabata) &&
                    !PurchaseManager.hasPremium() && AppPreferences.getPremiumTrialCount() <= 0) {
                try {
                    showPremiumOnStart = true;
                    AndroidWearPremiumDialog.newInstance(false).show(getFragmentManager(), null);
                } catch (Throwable t) {
                    Analytics.logException("1801", t);
                }
                return false;
            }

            // The value is stored as text through toString, so a toggle stores "true" or "false"
            // and a list stores its selected value string.
            AppPreferences.putSetting(tabata, key, newValue.toString());

            // Tells the host that settings changed; the cast requires the host to be a
            // WorkoutSettingsActivity.
            if (getActivity() != null) {
                ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
            } else {
                logActivityNull(false, "1");
            }

            // Deferred so the framework has already applied newValue after this method returns
            // true. For example, a ListPreference only takes the new value after its change
            // listener approves it, so updateSummary must run later to read the new entry.
            AppUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handlePreferenceChange(key, skipLastRestBeforeRestBetweenSetsKey, skipLastRestKey, legacyRestBetweenSetsKey, minutesKey,
                        backgroundKey, soundKey, voiceKey, musicKey, vibrationKey, backgroundRestrictionsKey,
                        fitEnabledKey, fitActivityKey, preference);
                }
            }, 32L);

        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1122", t, R.string.message_unknown_error);
        }

        return true;
    }

    /**
     * Runs the side effects of a stored change by matching the key against the keys captured in
     * onPreferenceChange. Any exception is logged with a user-facing error message.
     */
    void handlePreferenceChange(final String key, final String skipLastRestBeforeRestBetweenSetsKey,
                                        final String skipLastRestKey, final String legacyRestBetweenSetsKey,
                                        final String minutesKey, final String backgroundKey,
                                        final String soundKey, final String voiceKey,
                                        final String musicKey, final String vibrationKey,
                                        final String backgroundRestrictionsKey,
                                        final String fitEnabledKey, final String fitActivityKey,
                                        final Preference preference) {
        try {
            // The two skip-rest keys, the legacy key and the minutes key all call
            // updateSequenceLinks, so a stored sequence that includes this workout gets its
            // intervals saved again.
            if (key.equals(skipLastRestBeforeRestBetweenSetsKey)) {
                updateSequenceLinks();
            } else if (key.equals(skipLastRestKey)) {
                updateSequenceLinks();
                // Marks the skip-first-rest change with the changed flag true and the handled flag
                // false.
                AppPreferences.setSkipFirstRestChanged(null, true);
                AppPreferences.setSkipFirstRestHandled(null, false);
            } else if (key.equals(legacyRestBetweenSetsKey)) {
                // The legacy setting decides whether the skip-last-rest-before-rest-between-sets
                // toggle is enabled, so its state and summaries are refreshed too.
                updateSequenceLinks();
                updateSkipRestState();
            } else if (key.equals(minutesKey)) {
                updateSequenceLinks();
                // A minutes change sets the prepare-sound pair the same way: changed true, handled
                // false.
                AppPreferences.setPrepareSoundChanged(null, true);
                AppPreferences.setPrepareSoundHandled(null, false);
            } else if (key.equals(backgroundKey)) {
                // checkVoiceAssistant runs first, then the voice-assistant handled flag is reset
                // to false.
                checkVoiceAssistant();
                AppPreferences.setVoiceAssistantHandled(null, false);
            } else if (key.equals(soundKey)) {
                // do nothing
            } else if (key.equals(voiceKey)) {
                // In TTS mode the engine is started only when voice is on and TTS has not started
                // or the primary engine is not ready. With TTS mode off but voice on, the TTS
                // dialog is offered instead. voicePreference is checked because this code can run
                // after unbinding.
                if (AppPreferences.isVoiceTts(tabata)) {
                    if (AppPreferences.isVoiceEnabled(tabata) &&
                            (!AppPreferences.isTtsStarted() || !TextToSpeechManager.getInstance().isPrimaryReady())) {
                        TextToSpeechManager.getInstance().start(tabata);
                    }
                } else {
                    if (AppPreferences.isVoiceEnabled(tabata) && voicePreference != null) {
                        showTtsDialog();
                    }
                }
            } else if (key.equals(musicKey)) {
                // Any playing music is stopped whenever the music toggle changes, in either
                // direction.
                SoundPlayer2.stopMusic();
            } else if (key.equals(vibrationKey)) {
                // do nothing
            } else if (key.equals(backgroundRestrictionsKey)) {
                // Reached only when the gate in onPreferenceChange let the change through.
                // showPremiumDialog still shows the dialog when the option is now on and premium
                // is not owned (the trial path). On Oreo and later, where notification channels
                // exist, the Wear channels are created when their group is missing.
                showPremiumDialog();
                if (AppUtils.isAtLeastOreo() && getActivity() != null) {
                    NotificationManager nm = (NotificationManager)
                        getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null && !Notifications.hasWearGroup(nm)) {
                        Notifications.createWearChannels(false);
                    }
                }
            } else if (key.equals(fitEnabledKey)) {
                // do nothing
            } else if (key.equals(fitActivityKey)) {
                // The Fit activity and any other key refresh the summary of the changed
                // preference.
                updateSummary(preference);
            } else {
                updateSummary(preference);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1124", t, R.string.message_unknown_error);
        }
    }

    /**
     * AppPreferences.getId names another stored workout that may hold this one in its sequence.
     * Nothing happens when no id is stored.
     */
    private void updateSequenceLinks() {
        if (tabata == null) {
            logTabataNull("5");
            return;
        }

        if (AppPreferences.hasId()) {
            if (AppPreferences.getId() == tabata.id) {
                // Same workout: its own intervals are saved again only when it has a sequence, but
                // the activity is marked updated either way.
                if (tabata.hasSequence()) {
                    TabataIntervals.saveSequenceIntervals(tabata, "17");
                }

                if (getActivity() != null) {
                    ((WorkoutSettingsActivity) getActivity()).markTabataUpdated();
                } else {
                    logActivityNull(false, "2");
                }
            } else {
                // Different workout: it is loaded, and its intervals are saved again only when its
                // sequenceIds contain this workout's id. The activity is marked updated only in
                // that case.
                Tabata workoutTabata = TabataStorage.getById(AppPreferences.getId());
                if (workoutTabata != null && workoutTabata.sequenceIds != null && workoutTabata.hasSequence() &&
                        workoutTabata.sequenceIds.contains(tabata.id)) {
                    TabataIntervals.saveSequenceIntervals(workoutTabata, "18");

                    if (getActivity() != null) {
                        ((WorkoutSettingsActivity) getActivity()).markTabataUpdated();
                    } else {
                        logActivityNull(false, "3");
                    }
                }
            }
        }
    }

    /**
     * Acts only when the option is now on. A background-restricted device gets the restrictions
     * dialog with autoShow true. Otherwise, if voice is off, a toast asks to enable voice. Turning
     * the option off does nothing, and so does running after unbind, when backgroundPreference is
     * null.
     */
    private void checkVoiceAssistant() {
        if (tabata == null) {
            logTabataNull("6");
            return;
        }

        if (backgroundPreference == null) {
            return;
        }

        if (AppPreferences.isVoiceAssistant(tabata)) {
            if (SettingsFragment.isBackgroundRestrictedDevice(true)) {
                showBackgroundRestrictionsDialog(true);
            } else if (!AppPreferences.isVoiceEnabled(tabata)) {
                ToastUtils.showToast(R.string.enable_voice_assistant);
            }
        }
    }

    /**
     * The event is logged before the dialog is shown. A failure to show, for example after the
     * fragment's state is saved, is only logged.
     */
    private void showTtsDialog() {
        try {
            Analytics.logEvent("c_enable_tts_dialog_shown");
            TtsDialog.newInstance().show(getFragmentManager(), null);
        } catch (Throwable t) {
            Analytics.logException("1075", t);
        }
    }

    /**
     * autoShow is forwarded to the device check. The analytics event carries the lowercased
     * manufacturer, or null when it is empty. The shown flag is set before the dialog appears. On
     * an unrestricted device the flag is still set once, so the dialog is recorded as handled.
     */
    private void showBackgroundRestrictionsDialog(boolean autoShow) {
        if (SettingsFragment.isBackgroundRestrictedDevice(autoShow)) {
            try {
                Analytics.logEventWithName("c_background_restrictions_dialog_shown",
                    !AppUtils.isEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER.toLowerCase() : null);
                AppPreferences.setBackgroundRestrictionsDialogShown(true);
                BackgroundRestrictionsFragmentDialog.newInstance().show(getFragmentManager(), null);
            } catch (Throwable t) {
                Analytics.logException("1185", t);
            }
        } else if (!AppPreferences.isBackgroundRestrictionsDialogShown()) {
            AppPreferences.setBackgroundRestrictionsDialogShown(true);
        }
    }

    /**
     * Shows the Wear premium dialog only when the option is on and premium is not owned, and flags
     * onStart to refresh the menu and ads afterwards.
     */
    private void showPremiumDialog() {
        if (tabata == null) {
            logTabataNull("11");
            return;
        }

        if (!AppPreferences.isAndroidWearEnabledFor(tabata) || PurchaseManager.hasPremium()) {
            return;
        }

        try {
            showPremiumOnStart = true;
            AndroidWearPremiumDialog.newInstance(false).show(getFragmentManager(), null);
        } catch (Throwable t) {
            Analytics.logException("312", t);
        }
    }

    /**
     * After returning from the premium dialog or the purchases screen, the menu is rebuilt so the
     * premium item can hide, and ads are removed if premium is now owned. The flag is cleared even
     * without an activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (showPremiumOnStart) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ((WorkoutSettingsActivity) getActivity()).removeAdsIfPremium();
            }
            showPremiumOnStart = false;
        }

        // Runs on every start with autoShow false. This differs from checkVoiceAssistant, which
        // passes true after the user turns the option on.
        showBackgroundRestrictionsDialog(false);
    }

    /**
     * Repeats the deleted check on every resume, since the workout may have been removed on
     * another screen. finish() is followed by no return here, so only the flag handling is
     * skipped.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(getActivity(), "s_workout_settings");

        if (AppPreferences.shouldCheckTabataDeleted()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1338", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setShouldCheckTabataDeleted(false);
            }
        }
    }

    /**
     * Opens the sub-screen that matches the clicked entry through the host activity. The
     * custom-sounds screen gets the workout color, or -1 without a workout. It always returns
     * true, so the click counts as handled even when no key matched or an exception was logged.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();

            if (key.equals(timerSettingsPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showTimerSettingsFragment();
            } else if (key.equals(soundSettingsPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showSoundSettingsFragment();
            } else if (customSoundPreference != null && key.equals(customSoundPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showCustomSoundsFragment(tabata != null ? tabata.colorId : -1);
            } else if (key.equals(voiceSettingsPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showVoiceFragment();
            } else if (key.equals(musicSettingsPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showMusicSettingsFragment();
            } else if (hasVibrator && vibrationSettingsPreference != null && key.equals(vibrationSettingsPreference.getKey())) {
                ((WorkoutSettingsActivity) getActivity()).showVibrationFragment();
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("105", t, R.string.message_unknown_error);
        }

        return true;
    }

    /**
     * The settings menu is inflated once; onPrepareOptionsMenu adjusts it each time it is
     * invalidated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The premium item is hidden once premium is owned. This runs again after the
        // invalidateOptionsMenu call in onStart.
        if (menu != null) {
            MenuItem menuGetPremium = menu.findItem(R.id.menu_get_premium);
            if (menuGetPremium != null) {
                menuGetPremium.setVisible(!PurchaseManager.hasPremium());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long currentClickTime = System.currentTimeMillis();
        // Prevent double clicks
        if (lastMenuClickTime > currentClickTime - 500L) {
            // A rejected click still moves the timestamp. For example, with the last click at
            // 10,000 and this one at 10,300, 10,000 > 9,800, so it is ignored, and a burst of
            // clicks keeps being ignored until 500 ms pass between two of them.
            lastMenuClickTime = currentClickTime;
            logFastDoubleClick("1");
            return true;
        }
        lastMenuClickTime = currentClickTime;

        switch (item.getItemId()) {
            case R.id.menu_get_premium:
                Analytics.logEventWithName("c_get_premium_menu",
                    ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                        AppPreferences.getStartedTabatasCount()));
                // Flagged so that onStart, after the purchases screen closes, rebuilds the menu
                // and removes ads if the purchase succeeded.
                showPremiumOnStart = true;
                PurchasesActivity.start(getActivity());
                return true;
            case android.R.id.home:
                if (getActivity() != null) {
                    // The up arrow acts like the back button; without an activity the null is
                    // reported with a toast.
                    getActivity().onBackPressed();
                } else {
                    logActivityNull(true, "4");
                }
                return true;
            default:
                // Unhandled items go to the framework default, which returns false.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding here nulls the fields that the deferred change handler and onPreferenceClick
        // read, so work that arrives late sees null instead of the old items.
        unbindPreferences();
    }

    /**
     * The first field serves as a marker. It is null when binding never ran (for example with no
     * workout) or already ran in reverse, and the method then returns. Required items are detached
     * without checks, optional ones after a null check. An exception partway stops the sequence,
     * leaves the later fields set, and is only logged.
     */
    private void unbindPreferences() {
        if (skipLastRestBeforeRestBetweenSetsPreference == null) {
            return;
        }

        try {
            skipLastRestBeforeRestBetweenSetsPreference.setOnPreferenceChangeListener(null);
            skipLastRestBeforeRestBetweenSetsPreference = null;

            skipLastRestPreference.setOnPreferenceChangeListener(null);
            skipLastRestPreference = null;

            legacyRestBetweenSetsPreference.setOnPreferenceChangeListener(null);
            legacyRestBetweenSetsPreference = null;

            minutesPreference.setOnPreferenceChangeListener(null);
            minutesPreference = null;

            backgroundPreference.setOnPreferenceChangeListener(null);
            backgroundPreference = null;

            timerSettingsPreference.setOnPreferenceClickListener(null);
            timerSettingsPreference = null;

            soundPreference.setOnPreferenceChangeListener(null);
            soundPreference = null;

            soundSettingsPreference.setOnPreferenceClickListener(null);
            soundSettingsPreference = null;

            if (customSoundPreference != null) {
                customSoundPreference.setOnPreferenceClickListener(null);
                customSoundPreference = null;
            }

            voicePreference.setOnPreferenceChangeListener(null);
            voicePreference = null;

            voiceSettingsPreference.setOnPreferenceClickListener(null);
            voiceSettingsPreference = null;

            musicPreference.setOnPreferenceChangeListener(null);
            musicPreference = null;

            musicSettingsPreference.setOnPreferenceClickListener(null);
            musicSettingsPreference = null;

            if (vibrationPreference != null) {
                vibrationPreference.setOnPreferenceChangeListener(null);
                vibrationPreference = null;
            }

            if (vibrationSettingsPreference != null) {
                vibrationSettingsPreference.setOnPreferenceClickListener(null);
                vibrationSettingsPreference = null;
            }

            if (backgroundRestrictionsPreference != null) {
                backgroundRestrictionsPreference.setOnPreferenceChangeListener(null);
                backgroundRestrictionsPreference = null;
            }

            fitEnabledPreference.setOnPreferenceChangeListener(null);
            fitEnabledPreference = null;

            fitActivityPreference.setOnPreferenceChangeListener(null);
            fitActivityPreference = null;
        } catch (Throwable t) {
            Analytics.logException("108", t);
        }
    }

    /**
     * Reports the missing activity as a logged exception tagged with the method code. A toast is
     * shown only when needMessage is true.
     */
    private void logActivityNull(boolean needMessage, String method) {
        String message = "activity == null in method " + method;
        Logger.d(message);
        Analytics.logException("1132", new Exception(message));
        if (needMessage) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Always shows the error toast, so a single missing workout can show several. For example,
     * onCreate, updateActionBar and bindPreferences each reach it in turn.
     */
    private void logTabataNull(String method) {
        String message = "tabata == null in method " + method;
        Logger.d(message);
        Analytics.logException("490", new Exception(message));
        ToastUtils.showToast(R.string.message_unknown_error);
    }

    /**
     * Reported as an exception for counting only; no toast is shown to the user.
     */
    private void logFastDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.d(message);
        Analytics.logException("1491", new Exception(message));
    }

}
