/*
 * Shows and edits the timer-screen settings of one workout, whose id comes from the fragment
 * arguments and is used in onCreate to load the Tabata from TabataStorage. onCreateView binds
 * every preference to the value stored for that Tabata and registers this fragment as the change
 * listener. onPreferenceChange then writes each new value through AppPreferences.putSetting, tells
 * the host WorkoutSettingsActivity that settings changed, and posts a short delayed task that
 * refreshes summaries. The Tabata and the preference fields are shared by these methods; the
 * fields are set in initPreferences and nulled again in onDestroyView. Premium status hides the
 * menu item and locks the open-timer-screen option, and needsMenuRefresh carries a purchase visit
 * through to onStart.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.NumberRangeInputFilter;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Registers itself as the listener on every bound preference, so every edit on this screen arrives
 * in onPreferenceChange.
 */
public class TimerSettingsFragment2 extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    /**
     * Workout being edited; stays null when the id is negative or storage returns nothing, and
     * most methods check it, log, and show an error toast.
     */
    private Tabata tabata;
    /**
     * Time in milliseconds of the last options-menu click seen, used by onOptionsItemSelected to
     * drop clicks that come within 500 ms of each other.
     */
    private long lastClickTime;
    /**
     * Set when the purchase screen is opened; onStart consumes it once, so premium-dependent UI is
     * refreshed after the user returns.
     */
    private boolean needsMenuRefresh;

    /**
     * These preference fields are assigned in initPreferences and nulled in releasePreferences;
     * they all stay null if initPreferences returned early because tabata was null.
     */
    private ListPreference timerSizePreference;
    private TwoStatePreference intervalNumberPreference;
    private TwoStatePreference intervalNamePreference;
    private TwoStatePreference disableIntervalsClickPreference;
    private TwoStatePreference longPressPreference;
    private TwoStatePreference lockNotificationButtonsPreference;
    private TwoStatePreference hideIntervalsListPreference;
    private TwoStatePreference condensedFontPreference;
    private TwoStatePreference elapsedTimePreference;
    private TwoStatePreference elapsedTotalTimePreference;
    private TwoStatePreference elapsedRepsPreference;
    private TwoStatePreference pauseAfterEachIntervalPreference;
    private TwoStatePreference prevNextDelayEnabledPreference;
    private EditTextPreference prevNextDelayPreference;
    private TwoStatePreference prevNextDelayIgnoreRepsPreference;
    private TwoStatePreference prevNextDelayCountdownPreference;
    private TwoStatePreference cyclesForCustomIntervalsPreference;
    private ListPreference topLeftButtonPreference;
    private ListPreference topRightButtonPreference;
    private ListPreference bottomLeftButtonPreference;
    private ListPreference bottomRightButtonPreference;
    private ListPreference tapOnScreenActionPreference;
    private TwoStatePreference confirmCancelPreference;
    private TwoStatePreference showProgressBarPreference;
    private TwoStatePreference openTimerScreenPreference;

    /**
     * Stores the id under "arg_tabata_id", the same key that getTabataId reads back.
     */
    public static TimerSettingsFragment2 newInstance(long tabataId) {
        TimerSettingsFragment2 fragment = new TimerSettingsFragment2();

        Bundle args = new Bundle(1);
        args.putLong("arg_tabata_id", tabataId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Gives -1 when there are no arguments or the key is absent; every caller treats only ids of
     * zero or more as a real workout.
     */
    private long getTabataId() {
        return getArguments() != null ?
                getArguments().getLong("arg_tabata_id", -1) : -1;
    }

    /**
     * Loads the preference XML before anything else, because initPreferences later looks up each
     * preference in it by key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.workout_preferences_timer_screen);
        setHasOptionsMenu(true);

        if (getTabataId() >= 0) {
            // Deletion check controlled by a global flag: if the workout no longer exists the host
            // is finished, otherwise the flag is cleared so later checks skip the storage lookup.
            if (AppPreferences.shouldCheckTabataDeleted()) {
                if (TabataStorage.findById(getTabataId()) == null) {
                    try {
                        getActivity().finish();
                        // Returning skips the Tabata load; if finish throws, the exception is
                        // logged and execution falls through to getById anyway.
                        return;
                    } catch (Throwable t) {
                        Analytics.logExceptionWithResId("1342", t, R.string.message_unknown_error);
                    }
                } else {
                    AppPreferences.setShouldCheckTabataDeleted(false);
                }
            }

            tabata = TabataStorage.getById(getTabataId());

            if (tabata == null) {
                // The tag "1" identifies this call site in the log and analytics message, and the
                // user sees an error toast.
                logTabataNull("1");
            }
        }
    }

    /**
     * Repeats the deletion check, because the flag can be set again between onCreate and view
     * creation, then sets up the action bar and binds the preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Unlike onCreate, a negative id here also reaches the else branch and clears the global
        // flag.
        if (AppPreferences.shouldCheckTabataDeleted()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                    return rootView;
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1343", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setShouldCheckTabataDeleted(false);
            }
        }

        setupActionBar();

        // Wrapped so any failure while binding or summarizing, such as a null from findPreference,
        // is logged instead of crashing; the view is returned either way.
        try {
            initPreferences();
            updatePreferenceSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("240", t, R.string.message_unknown_error);
        }

        return rootView;
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment must be hosted by one; the bar and
     * window colors both come from tabata.colorId.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_setup_timer_screen);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (tabata != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorHelper.getBgColor(tabata.colorId)));
                setWindowColors(ColorHelper.getStatusBarColor(tabata.colorId));
            } else {
                logTabataNull("2");
            }
        }
    }

    /**
     * Status bar and navigation bar get the same color; nothing happens when the fragment is
     * detached or the window is missing.
     */
    private void setWindowColors(int color) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setStatusBarColor(color);
            getActivity().getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * Each preference follows the same steps: find it by key, cast it, load the stored value for
     * this Tabata, and register this fragment as listener. A null Tabata returns before any field
     * is set.
     */
    private void initPreferences() {
        if (tabata == null) {
            logTabataNull("3");
            return;
        }

        // Timer size
        timerSizePreference = (ListPreference) findPreference(AppPreferences.KEY_TIMER_SIZE);
        // The value is set before the default marker is added, because the marker changes only the
        // entry labels and not the stored values.
        timerSizePreference.setValue(AppPreferences.getTimerSize(tabata));
        setListPreferenceDefaultSummary(timerSizePreference, R.string.default_timer_size);
        timerSizePreference.setOnPreferenceChangeListener(this);

        intervalNumberPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_INTERVAL_NUMBER);
        // The checked state means the interval number is not shown; updateIntervalNumberSummary
        // reads it with that meaning.
        intervalNumberPreference.setChecked(AppPreferences.isDontShowIntervalNumberFor(tabata));
        intervalNumberPreference.setOnPreferenceChangeListener(this);

        intervalNamePreference = (TwoStatePreference) findPreference(AppPreferences.KEY_INTERVAL_NAME);
        intervalNamePreference.setChecked(AppPreferences.isDontShowIntervalNameFor(tabata));
        intervalNamePreference.setOnPreferenceChangeListener(this);

        disableIntervalsClickPreference = (TwoStatePreference) findPreference(AppPreferences.workoutDisableIntervalsClick);
        disableIntervalsClickPreference.setChecked(AppPreferences.isIgnoreIntervalClicksFor(tabata));
        disableIntervalsClickPreference.setOnPreferenceChangeListener(this);

        longPressPreference = (TwoStatePreference) findPreference(AppPreferences.workoutLongPress);
        longPressPreference.setChecked(AppPreferences.isLongPressFor(tabata));
        longPressPreference.setOnPreferenceChangeListener(this);

        lockNotificationButtonsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutLockNotificationButtons);
        lockNotificationButtonsPreference.setChecked(AppPreferences.isLockNotificationButtonsFor(tabata));
        lockNotificationButtonsPreference.setOnPreferenceChangeListener(this);

        hideIntervalsListPreference = (TwoStatePreference) findPreference(AppPreferences.workoutHideIntervalsList);
        hideIntervalsListPreference.setChecked(AppPreferences.isHideIntervalsList(tabata));
        hideIntervalsListPreference.setOnPreferenceChangeListener(this);

        // condensed font
        condensedFontPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_CONDENSED_FONT);
        condensedFontPreference.setChecked(AppPreferences.isCondensedFontEnabled(tabata));
        condensedFontPreference.setOnPreferenceChangeListener(this);

        elapsedTimePreference = (TwoStatePreference) findPreference(AppPreferences.workoutElapsedTime);
        elapsedTimePreference.setChecked(AppPreferences.isShowElapsedTimeFor(tabata));
        elapsedTimePreference.setOnPreferenceChangeListener(this);

        elapsedTotalTimePreference = (TwoStatePreference) findPreference(AppPreferences.workoutElapsedTotalTime);
        elapsedTotalTimePreference.setChecked(AppPreferences.isElapsedTotalTime(tabata));
        elapsedTotalTimePreference.setOnPreferenceChangeListener(this);

        elapsedRepsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutElapsedReps);
        elapsedRepsPreference.setChecked(AppPreferences.isShowRepsElapsedFor(tabata));
        elapsedRepsPreference.setOnPreferenceChangeListener(this);

        pauseAfterEachIntervalPreference = (TwoStatePreference) findPreference(AppPreferences.workoutPauseAfterEachInterval);
        pauseAfterEachIntervalPreference.setChecked(AppPreferences.isPauseAfterEachInterval(tabata));
        pauseAfterEachIntervalPreference.setOnPreferenceChangeListener(this);

        prevNextDelayEnabledPreference = (TwoStatePreference) findPreference(AppPreferences.workoutPrevNextDelay);
        prevNextDelayEnabledPreference.setChecked(AppPreferences.isPrevNextDelay(tabata));
        prevNextDelayEnabledPreference.setOnPreferenceChangeListener(this);

        // prev/next delay time
        prevNextDelayPreference = (EditTextPreference) findPreference(AppPreferences.KEY_PREV_NEXT_DELAY_TIME);
        // Passes the stored delay, the preference key and the min and max from resources to
        // SettingsFragment.getValueOrDefault, and shows the returned number as the field text.
        prevNextDelayPreference.setText(String.valueOf(SettingsFragment.getValueOrDefault(
                ResourceUtils.getString(R.string.key_prev_next_delay_time),
                AppPreferences.getPrevNextDelayTime(tabata),
                ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value))));
        // Adds a NumberRangeInputFilter with the same bounds to the EditText, keeping whatever
        // filters it already has.
        prevNextDelayPreference.getEditText().setFilters(SettingsFragment.appendInputFilter(
                prevNextDelayPreference.getEditText().getFilters(),
                new NumberRangeInputFilter(
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value),
                        ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value))));
        prevNextDelayPreference.setOnPreferenceChangeListener(this);

        prevNextDelayIgnoreRepsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutPrevNextDelayIgnoreReps);
        prevNextDelayIgnoreRepsPreference.setChecked(AppPreferences.isPrevNextDelayIgnoreReps(tabata));
        prevNextDelayIgnoreRepsPreference.setOnPreferenceChangeListener(this);

        prevNextDelayCountdownPreference = (TwoStatePreference) findPreference(AppPreferences.workoutPrevNextDelayCountdown);
        prevNextDelayCountdownPreference.setChecked(AppPreferences.isPrevNextDelayCountdown(tabata));
        prevNextDelayCountdownPreference.setOnPreferenceChangeListener(this);

        cyclesForCustomIntervalsPreference = (TwoStatePreference) findPreference(AppPreferences.workoutCyclesForCustomIntervals);
        cyclesForCustomIntervalsPreference.setChecked(AppPreferences.isCyclesForCustomIntervals(tabata));
        cyclesForCustomIntervalsPreference.setOnPreferenceChangeListener(this);

        // top left button
        topLeftButtonPreference = (ListPreference) findPreference(AppPreferences.KEY_TOP_LEFT_BUTTON);
        topLeftButtonPreference.setValue(AppPreferences.getTopLeftButtonFor(tabata));
        setListPreferenceDefaultSummary(topLeftButtonPreference, R.string.default_top_left_button);
        topLeftButtonPreference.setOnPreferenceChangeListener(this);

        // top right button
        topRightButtonPreference = (ListPreference) findPreference(AppPreferences.KEY_TOP_RIGHT_BUTTON);
        topRightButtonPreference.setValue(AppPreferences.getTopRightButtonFor(tabata));
        setListPreferenceDefaultSummary(topRightButtonPreference, R.string.default_top_right_button);
        topRightButtonPreference.setOnPreferenceChangeListener(this);

        // bottom left button
        bottomLeftButtonPreference = (ListPreference) findPreference(AppPreferences.KEY_BOTTOM_LEFT_BUTTON);
        bottomLeftButtonPreference.setValue(AppPreferences.getBottomLeftButtonFor(tabata));
        setListPreferenceDefaultSummary(bottomLeftButtonPreference, R.string.default_bottom_left_button);
        bottomLeftButtonPreference.setOnPreferenceChangeListener(this);

        // bottom right button
        bottomRightButtonPreference = (ListPreference) findPreference(AppPreferences.KEY_BOTTOM_RIGHT_BUTTON);
        bottomRightButtonPreference.setValue(AppPreferences.getBottomRightButtonFor(tabata));
        setListPreferenceDefaultSummary(bottomRightButtonPreference, R.string.default_bottom_right_button);
        bottomRightButtonPreference.setOnPreferenceChangeListener(this);

        // tap on screen action
        tapOnScreenActionPreference = (ListPreference) findPreference(AppPreferences.KEY_TAP_ON_SCREEN_ACTION);
        tapOnScreenActionPreference.setValue(AppPreferences.getTapOnScreenAction(tabata));
        setListPreferenceDefaultSummary(tapOnScreenActionPreference, R.string.default_tap_on_screen_action);
        tapOnScreenActionPreference.setOnPreferenceChangeListener(this);

        confirmCancelPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_WORKOUT_CANCEL_TABATA_DIALOG);
        confirmCancelPreference.setChecked(AppPreferences.isConfirmCancelFor(tabata));
        confirmCancelPreference.setOnPreferenceChangeListener(this);

        showProgressBarPreference = (TwoStatePreference) findPreference(AppPreferences.workoutShowProgressBar);
        showProgressBarPreference.setChecked(AppPreferences.isShowProgressFor(tabata));
        showProgressBarPreference.setOnPreferenceChangeListener(this);

        // open timer screen after finish
        if (AppUtils.hasBackgroundActivityStartRestrictions()) {
            removeOpenTimerScreenPreference();
        } else {
            openTimerScreenPreference = (TwoStatePreference) findPreference(AppPreferences.KEY_OPEN_TIMER_SCREEN_AFTER_FINISH);

            // Guards against the key missing from the XML; a null field is also what
            // updateOpenTimerScreenPreference and releasePreferences check.
            if (openTimerScreenPreference != null) {
                openTimerScreenPreference.setChecked(AppPreferences.isOpenTimerScreenAfterFinish(tabata));
                openTimerScreenPreference.setOnPreferenceChangeListener(this);
            }
        }
    }

    // Marks the entry that matches the default value with a suffix.
    private void setListPreferenceDefaultSummary(ListPreference preference, int defaultValId) {
        // findIndexOfValue gives -1 when the default is not among the values, and then no entry is
        // changed.
        int index = preference.findIndexOfValue(ResourceUtils.getString(defaultValId));
        CharSequence[] entries = preference.getEntries();

        if (index >= 0 && entries != null && entries.length > index && entries[index] != null &&
                !entries[index].toString().endsWith(LocalizedStrings.defaultCaptionLabel)) {
            entries[index] = entries[index] + LocalizedStrings.defaultCaptionLabel;
            preference.setEntries(entries);
        }
    }

    /**
     * The list summaries come before the Tabata check, so they run even when the Tabata is null.
     */
    private void updatePreferenceSummaries() {
        // timer size
        updateSummary(timerSizePreference);

        // top left button
        updateSummary(topLeftButtonPreference);

        // top right button
        updateSummary(topRightButtonPreference);

        // bottom left button
        updateSummary(bottomLeftButtonPreference);

        // bottom right button
        updateSummary(bottomRightButtonPreference);

        // tap on screen action
        updateSummary(tapOnScreenActionPreference);

        if (tabata == null) {
            logTabataNull("5");
            return;
        }

        // The delay summary is built from the stored value rather than the text field, so it
        // matches what is saved for this Tabata.
        prevNextDelayPreference.setSummary(WorkoutChangedSettingsFragment.getSettingSummary(R.string.title_prev_next_delay_time,
                AppPreferences.getPrevNextDelayTime(tabata), tabata));

        updateIntervalNumberSummary();

        // open timer screen after finish
        updateOpenTimerScreenPreference();

        // The condensed-font switch can be changed only while the embedded font is in use, and its
        // summary says so when it is disabled.
        boolean useEmbeddedFont = AppPreferences.isEmbeddedFont();
        condensedFontPreference.setEnabled(useEmbeddedFont);
        condensedFontPreference.setSummary(useEmbeddedFont ? R.string.summary_use_condensed_font :
                R.string.summary_use_condensed_font_disabled);
    }

    /**
     * For a ListPreference the summary is the selected entry's label with the default marker cut
     * off; any other type gets an empty summary and a debug log. Failures are logged, not thrown.
     */
    private void updateSummary(Preference preference) {
        try {
            String text = "";

            if (preference instanceof ListPreference) {
                text = (String) ((ListPreference) preference).getEntry();

                if (!AppUtils.isEmpty(text) && text.contains(LocalizedStrings.defaultCaptionLabel)) {
                    // Drops everything from the first occurrence of the label, so "Medium" plus
                    // the label is shown as "Medium".
                    text = text.substring(0, text.indexOf(LocalizedStrings.defaultCaptionLabel));
                }
            } else {
                Logger.d("Need to implement summary update for " + preference.getKey());
            }

            preference.setSummary(text);
        } catch (Throwable t) {
            Analytics.logException("484", t);
        }
    }

    /**
     * Both switches get one shared summary chosen by their two checked states, so the two always
     * describe the same combination. Example: name checked and number unchecked gives the
     * number_on_name_off string on both.
     */
    private void updateIntervalNumberSummary() {
        // The fields are null before binding or after release, and then there is nothing to
        // update.
        if (intervalNumberPreference == null || intervalNamePreference == null) {
            return;
        }

        try {
            if (intervalNamePreference.isChecked()) {
                int summaryId = intervalNumberPreference.isChecked() ?
                        R.string.summary_dont_show_interval_number_off_name_off :
                        R.string.summary_dont_show_interval_number_on_name_off;

                intervalNumberPreference.setSummary(summaryId);
                intervalNamePreference.setSummary(summaryId);
            } else {
                int summaryId = intervalNumberPreference.isChecked() ?
                        R.string.summary_dont_show_interval_number_off_name_on :
                        R.string.summary_dont_show_interval_number_on_name_on;

                intervalNumberPreference.setSummary(summaryId);
                intervalNamePreference.setSummary(summaryId);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1498", t, R.string.message_unknown_error);
        }
    }

    /**
     * For a user without premium whose workout has the option off, the option is forced on: the
     * box is checked, the workout's own entry is removed, and the global value is set to true. The
     * option is then enabled only with premium, so users without premium see a disabled, checked
     * box.
     */
    private void updateOpenTimerScreenPreference() {
        if (openTimerScreenPreference == null) {
            return;
        }

        try {
            boolean premium = PurchaseManager.hasPremium();

            if (!premium && !AppPreferences.isOpenTimerScreenAfterFinish(tabata)) {
                openTimerScreenPreference.setChecked(true);

                // The workout's own entry is removed only when its settings map holds the key, and
                // only then is the host told that settings changed.
                if (tabata != null && tabata.settings != null && !tabata.settings.isEmpty() &&
                        tabata.settings.containsKey(AppPreferences.KEY_OPEN_TIMER_SCREEN_AFTER_FINISH)) {
                    AppPreferences.removeSetting(tabata, AppPreferences.KEY_OPEN_TIMER_SCREEN_AFTER_FINISH);

                    if (getActivity() != null) {
                        ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
                    } else {
                        logActivityNull(false, "3");
                    }
                }

                AppPreferences.setOpenTimerScreenAfterFinish(true);
            }

            openTimerScreenPreference.setSummary(premium ?
                    R.string.summary_open_timer_screen_after_finish_summary :
                    R.string.summary_open_timer_screen_after_finish_summary_disabled);
            openTimerScreenPreference.setEnabled(premium);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1445", t, R.string.message_unknown_error);
        }
    }

    /**
     * Finds the category by a key from string resources; if the category or the preference is
     * missing, nothing is removed.
     */
    private void removeOpenTimerScreenPreference() {
        try {
            PreferenceCategory preferenceCategory = (PreferenceCategory)
                    findPreference(ResourceUtils.getString(R.string.key_other_settings));

            if (preferenceCategory != null) {
                Preference pref = findPreference(AppPreferences.KEY_OPEN_TIMER_SCREEN_AFTER_FINISH);

                if (pref != null) {
                    preferenceCategory.removePreference(pref);
                }
            }

        } catch (Throwable t) {
            Analytics.logException("1695", t);
        }
    }

    /**
     * Runs after returning from the purchase screen: invalidating the menu makes
     * onPrepareOptionsMenu hide the premium item, the host removes ads, and the open-timer option
     * is checked again for premium.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (needsMenuRefresh) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ((WorkoutSettingsActivity) getActivity()).removeAdsIfPremium();
            }

            updateOpenTimerScreenPreference();
            // Cleared here so the refresh runs once for each visit to the purchase screen.
            needsMenuRefresh = false;
        }
    }

    /**
     * Logs the screen view, then runs the deletion check a third time, because the workout may
     * have been deleted while this screen was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(getActivity(), "s_workout_settings_timer");

        if (AppPreferences.shouldCheckTabataDeleted()) {
            if (getTabataId() >= 0 && TabataStorage.findById(getTabataId()) == null) {
                try {
                    getActivity().finish();
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("1344", t, R.string.message_unknown_error);
                }
            } else {
                AppPreferences.setShouldCheckTabataDeleted(false);
            }
        }
    }

    /**
     * Returning false rejects the change, so the preference keeps its old value; true lets the
     * framework apply the new one.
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
            // The keys are read into locals now because the delayed task below may run after
            // releasePreferences has nulled the fields.
            final String key = preference.getKey();
            // These reads need initPreferences to have finished; a null field throws here, the
            // error is logged at the outer catch, and true is still returned.
            final String intervalNumberKey = intervalNumberPreference.getKey();
            final String intervalNameKey = intervalNamePreference.getKey();
            final String prevNextDelayKey = prevNextDelayPreference.getKey();
            final String cyclesForCustomIntervalsKey = cyclesForCustomIntervalsPreference.getKey();
            final String topLeftButtonKey = topLeftButtonPreference.getKey();
            final String topRightButtonKey = topRightButtonPreference.getKey();
            final String bottomLeftButtonKey = bottomLeftButtonPreference.getKey();
            final String bottomRightButtonKey = bottomRightButtonPreference.getKey();
            final String tapOnScreenActionKey = tapOnScreenActionPreference.getKey();
            final String timerSizeKey = timerSizePreference.getKey();

            // the delay time is validated and saved in the delayed task below
            if (!key.equals(prevNextDelayKey)) {
                // Values are stored as strings, so a switch saves "true" or "false" and a list
                // saves its entry value.
                AppPreferences.putSetting(tabata, key, newValue.toString());
            }

            // Every accepted change calls markSettingsChanged on the host, which must be a
            // WorkoutSettingsActivity or the cast throws.
            if (getActivity() != null) {
                ((WorkoutSettingsActivity) getActivity()).markSettingsChanged();
            } else {
                logActivityNull(false, "1");
            }

            // The framework applies the new checked state or list value only after this listener
            // returns, so summary code that reads isChecked or getEntry has to run later, 32 ms
            // here.
            AppUtils.postDelayed(() -> {
                try {
                    if (key.equals(intervalNumberKey) || key.equals(intervalNameKey)) {
                        updateIntervalNumberSummary();
                    } else if (key.equals(prevNextDelayKey)) {
                        // The raw input goes through SettingsFragment.getValidValue and only the
                        // result is saved and shown, replacing the text the framework stored from
                        // the raw input.
                        int validSeconds = SettingsFragment.getValidValue(
                                ResourceUtils.getString(R.string.key_prev_next_delay_time),
                                newValue.toString(), false);
                        AppPreferences.putSetting(tabata, key, String.valueOf(validSeconds));

                        if (prevNextDelayPreference != null) {
                            prevNextDelayPreference.setText(String.valueOf(validSeconds));
                            prevNextDelayPreference.setSummary(WorkoutChangedSettingsFragment
                                    .getSettingSummary(R.string.title_prev_next_delay_time,
                                            String.valueOf(validSeconds), tabata));
                        }
                    } else if (key.equals(cyclesForCustomIntervalsKey)) {
                        // The cycles-for-custom-intervals option is the only one that also sends a
                        // global settings-changed notification.
                        AppPreferences.notifySettingChanged(null, false);
                    } else if (key.equals(topLeftButtonKey) || key.equals(topRightButtonKey) || key.equals(bottomLeftButtonKey) || key.equals(bottomRightButtonKey) || key.equals(tapOnScreenActionKey) || key.equals(timerSizeKey)) {
                        // This null check skips the update once releasePreferences has run, which
                        // is detected through this one field.
                        if (tapOnScreenActionPreference != null) {
                            updateSummary(preference);
                        }
                    }
                } catch (Throwable t) {
                    Analytics.logExceptionWithResId("967", t, R.string.message_unknown_error);
                }
            }, 32);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("869", t, R.string.message_unknown_error);
        }

        // True is returned even when an exception was caught above, so the framework still applies
        // the value.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds the get-premium item that onPrepareOptionsMenu shows or hides.
        inflater.inflate(R.menu.menu_timer_settings, menu);
    }

    /**
     * The premium item is shown only when the user has no premium; it is checked again each time
     * the menu is invalidated, as in onStart.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_get_premium);

            if (menuItem != null) {
                menuItem.setVisible(!PurchaseManager.hasPremium());
            }
        }
    }

    /**
     * A click less than 500 ms after the previous one is consumed and logged, and it still moves
     * lastClickTime forward, so a burst of clicks keeps being dropped. Example: clicks at 1000,
     * 1300 and 1700 ms are handled, dropped and dropped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long mills = System.currentTimeMillis();

        if (lastClickTime > (mills - 500)) {
            // Fast double click.
            lastClickTime = mills;
            logFastDoubleClick("1");
            return true;
        }

        lastClickTime = mills;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    // Up navigation is handled as a back press, so the host's back handling runs.
                    getActivity().onBackPressed();
                } else {
                    logActivityNull(true, "2");
                }

                return true;
            case R.id.menu_get_premium:
                // Logs the event together with the started-workouts count, and sets the flag
                // before launching so onStart refreshes premium UI on return.
                Analytics.logEventWithName("c_get_premium_menu",
                        ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                                new Object[]{AppPreferences.getStartedTabatasCount()}));
                needsMenuRefresh = true;
                PurchasesActivity.start(getActivity());
                return true;
        }

        // Any other item is passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The listeners are released with the view; onCreateView binds them again the next time the
     * view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePreferences();
    }

    /**
     * Only intervalNumberPreference is checked: the fields are set together in initPreferences, so
     * all of them are null when it returned early or this method already ran. Any exception is
     * logged.
     */
    private void releasePreferences() {
        if (intervalNumberPreference == null) {
            return;
        }

        try {
            timerSizePreference.setOnPreferenceChangeListener(null);
            timerSizePreference = null;
            intervalNumberPreference.setOnPreferenceChangeListener(null);
            intervalNumberPreference = null;
            intervalNamePreference.setOnPreferenceChangeListener(null);
            intervalNamePreference = null;
            disableIntervalsClickPreference.setOnPreferenceChangeListener(null);
            disableIntervalsClickPreference = null;
            longPressPreference.setOnPreferenceChangeListener(null);
            longPressPreference = null;
            lockNotificationButtonsPreference.setOnPreferenceChangeListener(null);
            lockNotificationButtonsPreference = null;
            hideIntervalsListPreference.setOnPreferenceChangeListener(null);
            hideIntervalsListPreference = null;
            condensedFontPreference.setOnPreferenceChangeListener(null);
            condensedFontPreference = null;
            elapsedTimePreference.setOnPreferenceChangeListener(null);
            elapsedTimePreference = null;
            elapsedTotalTimePreference.setOnPreferenceChangeListener(null);
            elapsedTotalTimePreference = null;
            elapsedRepsPreference.setOnPreferenceChangeListener(null);
            elapsedRepsPreference = null;
            pauseAfterEachIntervalPreference.setOnPreferenceChangeListener(null);
            pauseAfterEachIntervalPreference = null;
            prevNextDelayEnabledPreference.setOnPreferenceChangeListener(null);
            prevNextDelayEnabledPreference = null;
            prevNextDelayPreference.setOnPreferenceChangeListener(null);
            prevNextDelayPreference = null;
            prevNextDelayIgnoreRepsPreference.setOnPreferenceChangeListener(null);
            prevNextDelayIgnoreRepsPreference = null;
            prevNextDelayCountdownPreference.setOnPreferenceChangeListener(null);
            prevNextDelayCountdownPreference = null;
            cyclesForCustomIntervalsPreference.setOnPreferenceChangeListener(null);
            cyclesForCustomIntervalsPreference = null;
            topLeftButtonPreference.setOnPreferenceChangeListener(null);
            topLeftButtonPreference = null;
            topRightButtonPreference.setOnPreferenceChangeListener(null);
            topRightButtonPreference = null;
            bottomLeftButtonPreference.setOnPreferenceChangeListener(null);
            bottomLeftButtonPreference = null;
            bottomRightButtonPreference.setOnPreferenceChangeListener(null);
            bottomRightButtonPreference = null;
            tapOnScreenActionPreference.setOnPreferenceChangeListener(null);
            tapOnScreenActionPreference = null;
            confirmCancelPreference.setOnPreferenceChangeListener(null);
            confirmCancelPreference = null;
            showProgressBarPreference.setOnPreferenceChangeListener(null);
            showProgressBarPreference = null;

            // Checked for null because the option may have been removed from the screen or missing
            // from the XML.
            if (openTimerScreenPreference != null) {
                openTimerScreenPreference.setOnPreferenceChangeListener(null);
                openTimerScreenPreference = null;
            }
        } catch (Throwable t) {
            Analytics.logException("257", t);
        }
    }

    /**
     * The method name argument is a call-site tag, such as "2"; the error is always logged and
     * reported, and the toast is shown only when asked for.
     */
    private void logActivityNull(boolean toShowMessage, String methodName) {
        String errorMsg = "activity == null in method " + methodName;
        Logger.d(errorMsg);
        Analytics.logException("211", new Exception(errorMsg));

        if (toShowMessage) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Always shows the error toast as well as logging, because a missing workout leaves the screen
     * unable to edit anything.
     */
    private void logTabataNull(String methodName) {
        String errorMsg = "tabata == null in method " + methodName;
        Logger.d(errorMsg);
        Analytics.logException("493", new Exception(errorMsg));
        ToastUtils.show(R.string.message_unknown_error);
    }

    /**
     * Reported to analytics only, with no toast, since a fast double click is expected now and
     * then.
     */
    private void logFastDoubleClick(String methodName) {
        String errorMsg = "not an error if happens rarely, fast double click in method " + methodName;
        Logger.d(errorMsg);
        Analytics.logException("1492", new Exception(errorMsg));
    }

}
