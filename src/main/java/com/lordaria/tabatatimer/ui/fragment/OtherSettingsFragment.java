/*
 * Shows the "other settings" preference screen loaded from XML and reacts to edits of its entries.
 * onCreateView finds the preferences, attaches this fragment as listener and fills summaries; when
 * shortcuts are disabled the whole shortcuts category is removed and its fields stay null. Each
 * change is handed off to a posted task: refresh a summary, rebuild app shortcuts, restart the
 * app, or re-save the current workout's intervals. onDestroyView detaches every listener and
 * clears the fields, and the posted refresh tasks check those fields for null before acting.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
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
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Other app settings
 */
public class OtherSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Null when shortcuts are disabled, when the preference is removed from the category, or after
     * the view is destroyed; every use checks for null first.
     */
    private ListPreference workoutsListAction;
    private ListPreference shortcutAction;
    private Preference shortcutWorkoutsList;
    private TwoStatePreference shortcutWorkoutsListNoMainScreen;
    /**
     * These three are looked up whatever the shortcut setting, and the change handler reads their
     * keys on each call.
     */
    private Preference embeddedFont;
    private Preference legacyRestBetweenSets;
    private Preference legacySkipLastRest;

    /**
     * Records that the screen has been opened, calling the setter only while the flag is still
     * unset, then creates the fragment.
     */
    public static OtherSettingsFragment newInstance() {
        if (!AppPreferences.isOtherSettingsOpened()) {
            AppPreferences.setOtherSettingsOpened(null, true);
        }
        return new OtherSettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initPreferences, which is called later from onCreateView and looks up
        // entries from this XML.
        addPreferencesFromResource(R.xml.preferences_other);
        // Needed so onOptionsItemSelected receives the home (up) button press.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Casts the host to AppCompatActivity, so the host activity has to be one.
        setActionBarTitle();

        // A failure during lookup or summary setup is logged and the screen is still returned,
        // with whatever listeners were attached before the error.
        try {
            initPreferences();
            updateSummaries();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("995", t, R.string.message_unknown_error);
        }

        return v;
    }

    private void setActionBarTitle() {
        final ActionBar actionBar = 
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_other_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Initializes app preferences.
     */
    private void initPreferences() {
        if (AppShortcuts.enabled) {
            workoutsListAction =
                    (ListPreference) findPreference(ResourceUtils.getString(R.string.key_workouts_list_no_main_screen_action));
            if (workoutsListAction != null) {
                // The workouts-list action stays only if it is available or the start screen is
                // already the workouts list; otherwise it is removed and its field is set to null.
                if (AppPreferences.isWorkoutsListActionAvailable()
                        || AppPreferences.START_SCREEN_WORKOUTS_LIST.equals(AppPreferences.getStartScreen())) {
                    workoutsListAction.setOnPreferenceChangeListener(this);
                } else {
                    removeWorkoutsListPreference();
                }
            }

            shortcutAction =
                (ListPreference) findPreference(
                    ResourceUtils.getString(R.string.key_shortcut_action));
            if (shortcutAction != null) {
                shortcutAction.setOnPreferenceChangeListener(this);
            }
            shortcutWorkoutsList =
                findPreference(ResourceUtils.getString(R.string.key_shortcut_workouts_list));
            if (shortcutWorkoutsList != null) {
                shortcutWorkoutsList.setOnPreferenceClickListener(this);
            }
            shortcutWorkoutsListNoMainScreen
                = (TwoStatePreference) findPreference(
                ResourceUtils.getString(R.string.key_shortcut_workouts_list_no_main_screen));
            if (shortcutWorkoutsListNoMainScreen != null) {
                shortcutWorkoutsListNoMainScreen.setOnPreferenceChangeListener(this);
            }
        } else {
            removeShortcutsCategory();
        }

        embeddedFont = findPreference(ResourceUtils.getString(R.string.key_embedded_font));
        embeddedFont.setOnPreferenceChangeListener(this);
        legacyRestBetweenSets =
            findPreference(ResourceUtils.getString(R.string.key_use_legacy_rest_between_sets_logic));
        legacyRestBetweenSets.setOnPreferenceChangeListener(this);
        legacySkipLastRest =
            findPreference(ResourceUtils.getString(R.string.key_use_legacy_skip_last_rest_logic));
        legacySkipLastRest.setOnPreferenceChangeListener(this);
    }

    /**
     * Each summary is filled only for preferences still present after initPreferences.
     */
    private void updateSummaries() {
        if (workoutsListAction != null) {
            updateWorkoutsListSummary();
        }
        if (shortcutAction != null) {
            updateShortcutActionSummary();
        }
        if (shortcutWorkoutsList != null) {
            // Picks the Oreo wording on Android 8.0 and later, the plain wording otherwise.
            shortcutWorkoutsList.setSummary(
                ResourceUtils.getString(
                    AppUtils.isAtLeastOreo()
                        ? R.string.summary_shortcut_workouts_list_oreo
                        : R.string.summary_shortcut_workouts_list));
        }
    }

    private void updateWorkoutsListSummary() {
        if (workoutsListAction != null) {
            try {
                // Formats the summary with the label of the currently selected entry.
                workoutsListAction.setSummary(ResourceUtils.getString(
                    R.string.summary_workouts_list_no_main_screen_action,
                    workoutsListAction.getEntry()));
            } catch (Throwable t) {
                Analytics.logException("1699", t);
            }
        }
    }

    private void updateShortcutActionSummary() {
        if (shortcutAction != null) {
            try {
                shortcutAction.setSummary(ResourceUtils.getString(
                    AppUtils.isAtLeastOreo()
                        ? R.string.summary_shortcut_action_oreo : R.string.summary_shortcut_action,
                    shortcutAction.getEntry()));
            } catch (Throwable t) {
                Analytics.logException("998", t);
            }
        }
    }

    private void removeShortcutsCategory() {
        try {
            // The category is removed from the root screen, which takes all of its shortcut
            // preferences with it.
            final Preference shortcutsCategory =
                findPreference(ResourceUtils.getString(R.string.key_category_shortcuts));
            if (shortcutsCategory != null) {
                getPreferenceScreen().removePreference(shortcutsCategory);
            }
        } catch (Throwable t) {
            Analytics.logException("997", t);
        }
    }

    private void removeWorkoutsListPreference() {
        try {
            // Cast to PreferenceCategory because the entry has to be removed from its parent
            // category, not from the root screen.
            final PreferenceCategory shortcutsCategory
                = (PreferenceCategory) findPreference(ResourceUtils.getString(R.string.key_category_shortcuts));

            if (shortcutsCategory != null) {
                final Preference workoutsListOnLaunch =
                    findPreference(ResourceUtils.getString(R.string.key_workouts_list_no_main_screen_action));
                if (workoutsListOnLaunch != null) {
                    shortcutsCategory.removePreference(workoutsListOnLaunch);
                    // Clearing the field keeps updateSummaries and onPreferenceChange away from
                    // the removed preference.
                    workoutsListAction = null;
                }
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1366", t, R.string.message_unknown_error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_other_settings");
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects a null value, so it is not stored.
        if (newValue == null) {
            Logger.d("newValue == null");
            return false;
        }

        // Any other value returns true and is stored, even if the follow-up dispatch below throws.
        try {
            final String key = preference.getKey();
            final String keyEmbeddedFont = embeddedFont.getKey();
            final String keyRestBetweenSets = legacyRestBetweenSets.getKey();
            final String keySkipLastRest = legacySkipLastRest.getKey();

            // The new value is not persisted yet, so the follow-up work is posted
            if (workoutsListAction != null
                    && key.equals(workoutsListAction.getKey())) {
                // After the 32 ms delay, getEntry in the summary update gives the newly chosen
                // label rather than the old one.
                AppUtils.postDelayed(() -> refreshWorkoutsListSummary(), 32);
            } else if (shortcutAction != null && key.equals(shortcutAction.getKey())) {
                AppUtils.postDelayed(() -> refreshShortcutActionSummary(), 32);
            } else if (shortcutWorkoutsListNoMainScreen != null && key.equals(shortcutWorkoutsListNoMainScreen.getKey())) {
                AppUtils.postDelayed(() -> refreshShortcutNoMainScreen(), 32);
            } else if (key.equals(keyEmbeddedFont)) {
                // The font change is applied by restarting the app, posted without delay.
                AppUtils.post(() -> restartApp());
            } else if (key.equals(keyRestBetweenSets) || key
                    .equals(keySkipLastRest)) {
                // Both legacy interval options share one follow-up: re-saving the current
                // workout's intervals.
                AppUtils.post(() -> applyCurrentTabata());
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("999", t, R.string.message_unknown_error);
        }

        return true;
    }

    private void refreshWorkoutsListSummary() {
        if (workoutsListAction != null) {
            updateWorkoutsListSummary();
        }
    }

    private void refreshShortcutActionSummary() {
        if (shortcutAction != null) {
            updateShortcutActionSummary();
            // Passes false here, while the no-main-screen path passes true.
            AppShortcuts.updateDynamicShortcutsSoon(false);
        }
    }

    private void refreshShortcutNoMainScreen() {
        if (shortcutWorkoutsListNoMainScreen != null) {
            AppShortcuts.updateListShortcut();
            // Dynamic shortcuts are rebuilt only when the shortcut action is set to the workouts
            // list; the list shortcut is updated in every case.
            if (AppPreferences.SHORTCUT_ACTION_WORKOUTS_LIST.equals(AppPreferences.getShortcutAction())) {
                AppShortcuts.updateDynamicShortcutsSoon(true);
            }
        }
    }

    /** Restarts the app from the launcher activity */
    private void restartApp() {
        if (getActivity() != null) {
            try {
                final Intent launchIntent =
                    getActivity().getPackageManager().getLaunchIntentForPackage(AppUtils.getPackageName());
                if (launchIntent != null) {
                    // CLEAR_TASK with NEW_TASK starts the launcher activity in a fresh task, and
                    // finishing this activity leaves nothing of the old screen behind.
                    launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                    getActivity().finish();
                } else {
                    // The same error toast is shown when there is no launch intent, when the
                    // restart throws and when there is no activity.
                    ToastUtils.show(R.string.embedded_font_restart_app_error, true);
                }
            } catch (Throwable t) {
                Analytics.logException("1506", t);
                ToastUtils.show(R.string.embedded_font_restart_app_error, true);
            }
        } else {
            ToastUtils.show(R.string.embedded_font_restart_app_error, true);
        }
    }

    /**
     * Acts only when a current workout id is stored and that workout exists and has a sequence;
     * its intervals are saved again, so a changed legacy option is reflected in the stored
     * intervals.
     */
    private static void applyCurrentTabata() {
        if (AppPreferences.hasId()) {
            final Tabata tabata = TabataStorage.getById(AppPreferences.getId());
            if (tabata != null && tabata.hasSequence()) {
                TabataIntervals.saveSequenceIntervals(tabata, "16");
            }
        }
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        try {
            // Only the workouts-list shortcut entry has a click listener; for it the pin request
            // is made and the clicked and added flags are set to true and false.
            if (shortcutWorkoutsList != null
                    && preference.getKey().equals(shortcutWorkoutsList.getKey())) {
                AppShortcuts.requestPinListShortcut();
                AppPreferences.setShortcutWorkoutsListClicked(null, true);
                AppPreferences.setShortcutWorkoutsListAdded(null, false);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1000", t, R.string.message_unknown_error);
        }

        // Returns true, marking the click as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The up arrow acts like the back button; with no activity the case is reported and a
        // toast is shown.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            } else {
                reportNullActivity(true, "1");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are released after the view is torn down, so the preferences no longer refer
        // to this fragment.
        releaseListeners();
    }

    /**
     * Each preference loses its listener and its field is set to null; a posted refresh task that
     * runs after this then finds its field null and does nothing.
     */
    private void releaseListeners() {
        try {
            if (workoutsListAction != null) {
                workoutsListAction.setOnPreferenceChangeListener(null);
                workoutsListAction = null;
            }

            if (shortcutAction != null) {
                shortcutAction.setOnPreferenceChangeListener(null);
                shortcutAction = null;
            }

            if (shortcutWorkoutsList != null) {
                shortcutWorkoutsList.setOnPreferenceClickListener(null);
                shortcutWorkoutsList = null;
            }

            if (shortcutWorkoutsListNoMainScreen != null) {
                shortcutWorkoutsListNoMainScreen.setOnPreferenceChangeListener(null);
                shortcutWorkoutsListNoMainScreen = null;
            }

            embeddedFont.setOnPreferenceChangeListener(null);
            embeddedFont = null;

            legacyRestBetweenSets.setOnPreferenceChangeListener(null);
            legacyRestBetweenSets = null;

            legacySkipLastRest.setOnPreferenceChangeListener(null);
            legacySkipLastRest = null;
        } catch (Throwable t) {
            Analytics.logException("996", t);
        }
    }

    /**
     * Writes a debug line, sends an exception carrying the method name to analytics, and shows a
     * generic error toast only when asked.
     */
    private void reportNullActivity(final boolean showToast, final String methodName) {
        String s = "activity == null in method " + methodName;
        Logger.d(s);

        Analytics.logException("691", new Exception(s));

        if (showToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }
}
