/*
 * Builds and drives the app's main settings screen on top of the platform preference framework. On
 * view creation, bindPreferences looks up each preference by its resource key, attaches this
 * fragment as change or click listener and removes entries the device cannot use; updateSummaries
 * then fills every summary from AppPreferences through the build*Summary helpers. A change first
 * passes through onPreferenceChange, which handles the Google Fit and wear gates itself and posts
 * every other key to onPreferenceChanged after a short delay. Clicks either open sub-screens on
 * SettingsActivity or start external intents. Google Fit enabling and disabling runs as a callback
 * chain with the hosting GoogleFitActivity, and the static helpers for validation, bounds,
 * defaults and summary rows are shared with other settings screens.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsFragmentDialog;
import com.lordaria.tabatatimer.ui.dialog.DismissKeyguardDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsDialog;
import com.lordaria.tabatatimer.ui.preference.RandomSoundTimePreference;
import com.lordaria.tabatatimer.ui.preference.VibrationPreference;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.AppShortcuts;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

// Settings screen: creates the preferences, hides the ones that do not apply to the device
// and refreshes their summaries.
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.ActivityResultCallback, GoogleFitActivity.SignInResultCallback {
    /**
     * Scratch buffer handed to TimeFormatter by buildTabataSummary and buildStatisticsText, so
     * duration formatting reuses one instance rather than allocating per call; it is an instance
     * field, so only this fragment's main-thread summary code touches it.
     */
    private final StringBuilder builder = new StringBuilder(8);

    // Preferences
    private ListPreference listPref;
    /**
     * Stays null after removeCallPauseIfNeeded drops the row on devices without telephony, so
     * every later use of this field checks for null first.
     */
    private ListPreference callPause;
    private Preference defaultValuesPreference;
    private Preference otherSettings;
    private Preference setupTimerScreenPreference;
    private Preference setupSoundPreference;
    private Preference soundSettings;
    private Preference setupVoicePreference;
    private Preference setupMusicPreference;
    private Preference setupVibrationPreference;
    private ListPreference keepScreenOn;
    private ListPreference orientationPreference;
    private Preference dimScreen;
    private Preference wakeUpScreenPreference;
    private ListPreference disableKeyguard;
    private Preference skipLastRestPreference;
    private Preference minutesPreference;
    private Preference setupAndroidWearPreference;
    private Preference backupExport;
    private Preference backupImport;
    private Preference getPremium;
    private Preference customSoundsPreference;
    private Preference music;
    private Preference backgroundPreference;
    private Preference useIntervalsModeByDefaultPreference;
    private Preference statisticsPreference;
    private Preference androidWear;
    private Preference getGoogleFit;
    private TwoStatePreference soundVoicePreference;
    private Preference rateAppPreference;
    private Preference shareAppPreference;
    private Preference reportIssuePreference;
    private Preference otherAppsPreference;
    private Preference versionHistoryPreference;
    private Preference versionPreference;
    private Preference attributionPreference;
    private TwoStatePreference googleFit;
    private TwoStatePreference skipLastRestBeforeRestBetweenSetsPreference;

    /**
     * When true, bindPreferences copies the stored Google Fit flag into the checkbox once and
     * clears the flag, so the checkbox matches AppPreferences after the view is rebuilt.
     */
    private boolean googleFitSyncPending;
    /**
     * Set only in bindPreferences from the system vibrator service; it decides whether the
     * vibration category stays on screen, and updateSummary and onPreferenceClick check it before
     * touching setupVibrationPreference.
     */
    private boolean hasVibrator;
    /**
     * Nested bundle holding this fragment's own state, stored in the outer saved-instance bundle
     * under the class's simple name; saveState rebuilds it and onCreate reads it back.
     */
    private Bundle savedState;
    private int storedValue;
    private boolean storedFlag;

    /**
     * Wall-clock time of the last options-menu click, used by onOptionsItemSelected to swallow a
     * second click that arrives within 500 ms of the previous one.
     */
    private long lastClickTime;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run before addPreferencesFromResource, because the preference screen
        // is inflated from XML into the manager the superclass sets up; findPreference calls in
        // bindPreferences rely on that screen existing.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        if (savedInstanceState != null) {
            // Restores googleFitInProgress from the nested bundle written by onSaveInstanceState
            // under key "1"; a missing bundle or key leaves the flag false, so no sign-in is
            // resumed in onStart.
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
            googleFitInProgress = savedState != null && savedState.getBoolean("1", false);
        }
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment, which add the get-premium and purchases menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the list view; binding and summary filling run after it so
        // findPreference can reach the inflated screen. Any throwable in binding or summaries is
        // logged with a user-facing unknown-error message and the view is still returned, so the
        // screen opens even if some summaries stay unset.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupActionBar();
        try {
            bindPreferences();
            updateSummaries();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("84", e, R.string.message_unknown_error);
        }
        return rootView;
    }

    private void setupActionBar() {
        // Casts the host to AppCompatActivity, so this fragment can only live in such an activity;
        // a missing action bar is tolerated and simply leaves title and up-arrow unchanged.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindPreferences() {
        // Each lookup uses the preference key stored as a string resource. Lookups that are not
        // null-checked assume the XML screen contains that key; a missing one throws, which
        // onCreateView catches, leaving later preferences unbound and all summaries unset.
        defaultValuesPreference = findPreference(ResourceUtils.getString(R.string.key_default_values));
        defaultValuesPreference.setOnPreferenceClickListener(this);

        useIntervalsModeByDefaultPreference = findPreference(ResourceUtils.getString(R.string.key_use_intervals_mode_by_default));
        useIntervalsModeByDefaultPreference.setOnPreferenceChangeListener(this);

        backgroundPreference = findPreference(ResourceUtils.getString(R.string.key_background));
        backgroundPreference.setOnPreferenceChangeListener(this);

        callPause = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_call_pause));
        // The call-pause row is optional in the XML; when present it is bound first and then
        // possibly removed, in which case removeCallPauseIfNeeded also nulls this field.
        if (callPause != null) {
            callPause.setOnPreferenceChangeListener(this);
            removeCallPauseIfNeeded();
        }

        listPref = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_workouts_list_action));
        listPref.setOnPreferenceChangeListener(this);

        otherSettings = findPreference(ResourceUtils.getString(R.string.key_other_settings));
        otherSettings.setOnPreferenceClickListener(this);

        setupTimerScreenPreference = findPreference(ResourceUtils.getString(R.string.key_setup_timer_screen));
        setupTimerScreenPreference.setOnPreferenceClickListener(this);

        setupSoundPreference = findPreference(ResourceUtils.getString(R.string.key_setup_sound));
        setupSoundPreference.setOnPreferenceClickListener(this);

        customSoundsPreference = findPreference(ResourceUtils.getString(R.string.key_sound_custom));
        if (customSoundsPreference != null) {
            customSoundsPreference.setOnPreferenceClickListener(this);
        }

        soundSettings = findPreference(ResourceUtils.getString(R.string.key_sound_settings));
        if (soundSettings != null) {
            soundSettings.setOnPreferenceClickListener(this);
            // On devices whose volume is fixed the sound-stream row is removed right after
            // binding; removeSoundSettings then nulls soundSettings, which turns off its summary
            // and click handling.
            if (SoundPlayer2.isVolumeFixed()) {
                removeSoundSettings();
            }
        }

        soundVoicePreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_sound_voice));
        soundVoicePreference.setOnPreferenceChangeListener(this);

        setupVoicePreference = findPreference(ResourceUtils.getString(R.string.key_setup_voice));
        setupVoicePreference.setOnPreferenceClickListener(this);

        music = findPreference(ResourceUtils.getString(R.string.key_music));
        music.setOnPreferenceChangeListener(this);

        setupMusicPreference = findPreference(ResourceUtils.getString(R.string.key_setup_music));
        setupMusicPreference.setOnPreferenceClickListener(this);

        try {
            // Any failure while querying the vibrator service is logged and leaves hasVibrator at
            // its default false, which then removes the whole vibration category below.
            Vibrator vibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            hasVibrator = vibrator != null && vibrator.hasVibrator();
        } catch (Throwable e) {
            Analytics.logException("485", e);
        }

        // Only with a vibrator is the vibration setup row looked up and bound, so
        // setupVibrationPreference is non-null only when hasVibrator is true and the XML contains
        // the row.
        if (hasVibrator) {
            setupVibrationPreference = findPreference(ResourceUtils.getString(R.string.key_setup_vibration));
            if (setupVibrationPreference != null) {
                setupVibrationPreference.setOnPreferenceClickListener(this);
            }
        } else {
            // In this branch setupVibrationPreference is never assigned and stays null.
            removeVibrationCategory();
        }

        keepScreenOn = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_keep_screen_on));
        keepScreenOn.setOnPreferenceChangeListener(this);

        orientationPreference = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_orientation));
        orientationPreference.setOnPreferenceChangeListener(this);

        dimScreen = findPreference(ResourceUtils.getString(R.string.key_dim_screen));
        dimScreen.setOnPreferenceChangeListener(this);

        wakeUpScreenPreference = findPreference(ResourceUtils.getString(R.string.key_wake_up_screen));
        wakeUpScreenPreference.setOnPreferenceChangeListener(this);

        disableKeyguard = (ListPreference) findPreference(ResourceUtils.getString(R.string.key_disable_keyguard));
        disableKeyguard.setOnPreferenceChangeListener(this);

        minutesPreference = findPreference(ResourceUtils.getString(R.string.key_minutes));
        minutesPreference.setOnPreferenceChangeListener(this);

        // Cast to TwoStatePreference because updateSkipLastRestSummary switches between the on/off
        // summaries and a plain summary on this row.
        skipLastRestBeforeRestBetweenSetsPreference = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_skip_last_rest_before_rest_between_sets));
        skipLastRestBeforeRestBetweenSetsPreference.setOnPreferenceChangeListener(this);

        skipLastRestPreference = findPreference(ResourceUtils.getString(R.string.key_skip_last_rest));
        skipLastRestPreference.setOnPreferenceChangeListener(this);

        googleFit = (TwoStatePreference) findPreference(ResourceUtils.getString(R.string.key_google_fit));
        // Overrides the XML-restored checkbox state with the stored Google Fit flag, since
        // onPreferenceChange rejects direct toggles and the real state is kept in AppPreferences.
        if (googleFitSyncPending) {
            googleFit.setChecked(AppPreferences.isGoogleFit());
            googleFitSyncPending = false;
        }
        // The Google Fit checkbox gets a change listener, not a click listener; onPreferenceChange
        // routes it to connectGoogleFit and returns false so the framework never flips it by
        // itself.
        googleFit.setOnPreferenceChangeListener(this);

        androidWear = findPreference(ResourceUtils.getString(R.string.key_android_wear));
        if (androidWear != null) {
            androidWear.setOnPreferenceChangeListener(this);
        }

        setupAndroidWearPreference = findPreference(ResourceUtils.getString(R.string.key_setup_android_wear));
        if (setupAndroidWearPreference != null) {
            setupAndroidWearPreference.setOnPreferenceClickListener(this);
        }

        getGoogleFit = findPreference(ResourceUtils.getString(R.string.key_setup_google_fit));
        getGoogleFit.setOnPreferenceClickListener(this);

        backupExport = findPreference(ResourceUtils.getString(R.string.key_backup_export));
        backupExport.setOnPreferenceClickListener(this);

        backupImport = findPreference(ResourceUtils.getString(R.string.key_backup_import));
        backupImport.setOnPreferenceClickListener(this);

        getPremium = findPreference(ResourceUtils.getString(R.string.key_get_premium));
        // The title is set before the listener is attached; onStart calls updatePremiumTitle again
        // after the purchases screen or premium dialog has been shown.
        updatePremiumTitle();
        getPremium.setOnPreferenceClickListener(this);

        statisticsPreference = findPreference(ResourceUtils.getString(R.string.key_tabata_statistics));
        statisticsPreference.setOnPreferenceClickListener(this);

        rateAppPreference = findPreference(ResourceUtils.getString(R.string.key_rate_app));
        rateAppPreference.setOnPreferenceClickListener(this);

        shareAppPreference = findPreference(ResourceUtils.getString(R.string.key_share_app));
        shareAppPreference.setOnPreferenceClickListener(this);

        reportIssuePreference = findPreference(ResourceUtils.getString(R.string.key_report_issue));
        reportIssuePreference.setOnPreferenceClickListener(this);

        otherAppsPreference = findPreference(ResourceUtils.getString(R.string.key_my_other_apps));
        otherAppsPreference.setOnPreferenceClickListener(this);

        versionHistoryPreference = findPreference(ResourceUtils.getString(R.string.key_version_history));
        if (versionHistoryPreference != null) {
            versionHistoryPreference.setOnPreferenceClickListener(this);
        }

        // The version row only displays a summary, so it gets no listener; releaseListeners just
        // nulls it.
        versionPreference = findPreference(ResourceUtils.getString(R.string.key_version));

        attributionPreference = findPreference(ResourceUtils.getString(R.string.key_attribution));
        attributionPreference.setOnPreferenceClickListener(this);
    }

    private void updatePremiumTitle() {
        if (getPremium != null) {
            // Because && binds tighter than ||, the row counts as premium either when premium is
            // owned or when both the rate-prompt flag and the rate-done flag are true; for
            // example, owning nothing but having completed a required rating switches the row to
            // the purchases title and summary.
            boolean hasPremium = AppPreferences.hasPremium() || AppPreferences.getNeedToShowRate() && AppPreferences.isRateDone();
            getPremium.setTitle(hasPremium ? R.string.title_purchases : R.string.title_get_premium);
            getPremium.setSummary(hasPremium ? R.string.summary_purchases : R.string.summary_get_premium);
        } else {
            Logger.logDebug("getPremium == null");
        }
    }

    private void removeCallPauseIfNeeded() {
        if (callPause == null) {
            Logger.logDebug("removeCallPauseIfNeeded called with callPause == null");
            Analytics.logException("498", new Exception("removeCallPauseIfNeeded called with callPause == null"));
            return;
        }
        // The row is dropped when the device reports no telephony feature or when no telephony
        // system service is available; the removal goes through the timer category that contains
        // it, and any failure is logged and leaves the row in place.
        if (!AppUtils.hasTelephony() || AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE) == null) {
            try {
                PreferenceCategory category = (PreferenceCategory) findPreference(ResourceUtils.getString(R.string.key_category_timer));
                if (category != null) {
                    Preference callPausePreference = findPreference(ResourceUtils.getString(R.string.key_call_pause));
                    if (callPausePreference != null) {
                        category.removePreference(callPausePreference);
                        // Nulling the field after removal is what keeps updateSummaries,
                        // onPreferenceChanged and releaseListeners away from a preference that is
                        // no longer on screen.
                        callPause = null;
                    }
                }
            } catch (Throwable e) {
                Analytics.logException("87", e);
            }
        }
    }

    private void removeSoundSettings() {
        // Guard against being called before bindPreferences assigned soundSettings; the call is
        // reported to analytics and nothing is removed.
        if (soundSettings == null) {
            Logger.logDebug("removeSoundSettings called with soundSettings == null");
            Analytics.logException("783", new Exception("removeSoundSettings called with soundSettings == null"));
            return;
        }
        try {
            PreferenceCategory category = (PreferenceCategory) findPreference(ResourceUtils.getString(R.string.key_category_sound));
            if (category != null) {
                Preference soundSettingsPreference = findPreference(ResourceUtils.getString(R.string.key_sound_settings));
                if (soundSettingsPreference != null) {
                    category.removePreference(soundSettingsPreference);
                    // Nulled only after a successful removal; if the category or row lookup fails,
                    // the field keeps its value and the row keeps its listener and summary.
                    soundSettings = null;
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("132", e, R.string.message_unknown_error);
        }
    }

    private void removeVibrationCategory() {
        try {
            // Removes the whole vibration category from the root screen rather than single rows,
            // so every vibration setting disappears together on devices without a vibrator.
            Preference vibrationCategoryPreference = findPreference(ResourceUtils.getString(R.string.key_category_vibration));
            if (vibrationCategoryPreference != null) {
                getPreferenceScreen().removePreference(vibrationCategoryPreference);
            }
        } catch (Throwable e) {
            Analytics.logException("85", e);
        }
    }

    private void updateSummaries() {
        // Refreshes every summary from stored values; optional rows are checked for null because
        // they may be absent from the XML or removed during binding. Rows with no summary of their
        // own are not listed here.
        if (callPause != null) {
            updateSummary(callPause);
        }

        updateSummary(listPref);
        updateSummary(defaultValuesPreference);
        updateSkipLastRestSummary();
        updateSummary(otherSettings);
        updateSummary(setupTimerScreenPreference);
        updateSummary(setupSoundPreference);
        if (soundSettings != null) {
            updateSummary(soundSettings);
        }
        updateSummary(setupVoicePreference);
        updateSummary(setupMusicPreference);
        // Both checks are needed: hasVibrator decides whether the category exists, and the
        // preference itself may still be missing from the XML.
        if (hasVibrator && setupVibrationPreference != null) {
            updateSummary(setupVibrationPreference);
        }
        updateSummary(keepScreenOn);
        updateSummary(orientationPreference);
        updateDimScreenSummary();
        updateSummary(disableKeyguard);
        if (setupAndroidWearPreference != null) {
            updateSummary(setupAndroidWearPreference);
        }
        updateSummary(getGoogleFit);
        updateSummary(statisticsPreference);
        updateSummary(versionPreference);
    }

    private void updateSkipLastRestSummary() {
        if (skipLastRestBeforeRestBetweenSetsPreference != null) {
            // The row is disabled when the legacy rest-between-sets mode is on, and its summaries
            // are swapped to match: enabled shows the on/off texts, disabled shows one explanatory
            // plain summary.
            skipLastRestBeforeRestBetweenSetsPreference.setEnabled(!AppPreferences.isLegacyRestBetweenSets());
            if (skipLastRestBeforeRestBetweenSetsPreference.isEnabled()) {
                // Clearing the plain summary first lets the state-dependent on/off summaries show;
                // in the disabled branch the on/off texts are cleared so the plain disabled
                // summary is shown instead.
                skipLastRestBeforeRestBetweenSetsPreference.setSummary(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOn(R.string.summary_skip_last_rest_before_rest_between_sets_on);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOff(R.string.summary_skip_last_rest_before_rest_between_sets_off);
            } else {
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOn(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummaryOff(null);
                skipLastRestBeforeRestBetweenSetsPreference.setSummary(R.string.summary_skip_last_rest_before_rest_between_sets_disabled);
            }
        } else {
            logUnexpectedState("3");
        }
    }

    private void updateDimScreenSummary() {
        if (dimScreen != null) {
            String keepScreenOnValue = AppPreferences.getKeepScreenOn();
            // Dim-screen only matters while the screen is kept on, so it is disabled and gets the
            // explanatory summary whenever keep-screen-on holds the keepScreenOnDisabled value;
            // onPreferenceChanged calls this again after keep-screen-on changes.
            boolean enabled = !AppPreferences.keepScreenOnDisabled.equals(keepScreenOnValue);
            dimScreen.setEnabled(enabled);

            dimScreen.setSummary(enabled ? R.string.summary_dim_screen : R.string.summary_dim_screen_keep_screen_on_disabled);
        } else {
            logUnexpectedState("2");
        }
    }

    /**
     * Chooses the summary text by preference type first and by key second, then writes it; a row
     * of an unhandled plain type keeps the empty string, so its summary is cleared. Every
     * throwable is logged and leaves the old summary in place.
     */
    private void updateSummary(Preference preference) {
        try {
            String value = "";
            if (preference instanceof ListPreference) {
                // A list row shows its selected entry label, not the stored value; with no
                // selection getEntry returns null and the summary is cleared.
                value = (String) ((ListPreference) preference).getEntry();
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                value = editTextPreference.getText();
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                // Multi-select rows join the labels of the selected values with "; ", skipping
                // values whose index is not found; for example, values mapping to labels A and C
                // give "A; C", the separator only appearing after the first label.
                Set<String> entries = multiSelectListPreference.getValues();
                String sep = "";
                for (String entry : entries) {
                    int index = multiSelectListPreference.findIndexOfValue(entry);
                    CharSequence summary;
                    if (index >= 0 && multiSelectListPreference.getEntries() != null) {
                        summary = multiSelectListPreference.getEntries()[index];
                    } else {
                        summary = null;
                    }
                    if (summary != null) {
                        value = value + sep + summary;
                        sep = "; ";
                    }
                }
            } else if (preference instanceof RingtonePreference) {
                // Ringtone rows read the stored URI string; an empty value means the silent entry,
                // while a URI the ringtone manager cannot resolve leaves the summary empty.
                String ringtonePath = PreferenceHelper.getString(preference.getKey(), null);
                if (!AppUtils.isEmpty(ringtonePath)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtonePath));
                    if (ringtone != null) {
                        value = ringtone.getTitle(getActivity());
                    }
                } else {
                    value = LocalizedStrings.silentSoundEntry;
                }
            } else {
                String key = preference.getKey();
                // Plain preferences are matched by key against the bound fields in a fixed order;
                // the nullable ones are checked for null before comparing, while the others are
                // assumed bound by bindPreferences.
                if (key.equals(defaultValuesPreference.getKey())) {
                    value = buildTabataSummary();
                } else if (key.equals(otherSettings.getKey())) {
                    value = buildShortcutsSummary();
                } else if (key.equals(setupTimerScreenPreference.getKey())) {
                    value = buildTimerSizeSummary();
                } else if (key.equals(setupSoundPreference.getKey())) {
                    value = buildSoundSummary();
                } else if (soundSettings != null && key.equals(soundSettings.getKey())) {
                    value = buildStreamSummary();
                } else if (key.equals(setupVoicePreference.getKey())) {
                    value = buildVoiceSummary();
                } else if (key.equals(setupMusicPreference.getKey())) {
                    value = buildMusicSummary();
                } else if (hasVibrator && setupVibrationPreference != null && key.equals(setupVibrationPreference.getKey())) {
                    value = buildVibrationSummary();
                } else if (setupAndroidWearPreference != null && key.equals(setupAndroidWearPreference.getKey())) {
                    value = buildAndroidWearSummary();
                } else if (key.equals(getGoogleFit.getKey())) {
                    value = buildGoogleFitSummary();
                } else if (key.equals(statisticsPreference.getKey())) {
                    value = buildStatisticsText();
                } else if (key.equals(versionPreference.getKey())) {
                    value = AppUtils.getVersionName();
                } else {
                    Logger.logDebug("Need to implement summary update for " + preference.getKey());
                }
            }
            preference.setSummary(value);
        } catch (Throwable e) {
            Analytics.logException("89", e);
        }
    }

	private Preference extraPreference;
	
	// Builds the summary texts for the tabata, shortcuts, timer size and related settings.

	private String buildTabataSummary() {
		// Each stored number is clamped into the min and max given by integer resources before it
		// is shown, so an out-of-range stored value appears at the nearest bound rather than as
		// stored.
		int prepare = getValueOrDefault(
				ResourceUtils.getString(R.string.key_prepare),
				AppPreferences.getPrepare(),
				ResourceUtils.getInteger(R.integer.prepare_min_value),
				ResourceUtils.getInteger(R.integer.prepare_max_value));

		int work = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work),
				AppPreferences.getWork2(),
				ResourceUtils.getInteger(R.integer.work_min_value),
				ResourceUtils.getInteger(R.integer.work_max_value));

		boolean workRepsCount = AppPreferences.getWorkRepsMode();

		int workRepsSum = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work_reps_count),
				AppPreferences.getWorkRepsCount2(),
				ResourceUtils.getInteger(R.integer.work_reps_count_min_value),
				ResourceUtils.getInteger(R.integer.work_reps_count_max_value));

		int workRepsBpm = getValueOrDefault(
				ResourceUtils.getString(R.string.key_work_reps_bpm),
				AppPreferences.getWorkRepsBpm2(),
				ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value),
				ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value));

		String workDescription = AppPreferences.getWorkDescription2();

		int rest = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest),
				AppPreferences.getRest2(),
				ResourceUtils.getInteger(R.integer.rest_min_value),
				ResourceUtils.getInteger(R.integer.rest_max_value));

		boolean restRepsCount = AppPreferences.getRestRepsMode();

		int restRepsSum = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_reps_count),
				AppPreferences.getRestRepsCount2(),
				ResourceUtils.getInteger(R.integer.rest_reps_count_min_value),
				ResourceUtils.getInteger(R.integer.rest_reps_count_max_value));

		int restRepsBpm = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_reps_bpm),
				AppPreferences.getRestRepsBpm2(),
				ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value),
				ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value));

		String restDescription = AppPreferences.getRestDescription2();

		int cycles = getValueOrDefault(
				ResourceUtils.getString(R.string.key_cycles),
				AppPreferences.getCycles2(),
				ResourceUtils.getInteger(R.integer.cycles_min_value),
				ResourceUtils.getInteger(R.integer.cycles_max_value));

		int tabatas = getValueOrDefault(
				ResourceUtils.getString(R.string.key_tabatas_count),
				AppPreferences.getTabatasCount2(),
				ResourceUtils.getInteger(R.integer.tabatas_count_min_value),
				ResourceUtils.getInteger(R.integer.tabatas_count_max_value));

		int restBetweenTabatas = getValueOrDefault(
				ResourceUtils.getString(R.string.key_rest_between_tabatas),
				AppPreferences.getRestBetweenTabatas2(),
				ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value),
				ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value));

		int coolDown = getValueOrDefault(
				ResourceUtils.getString(R.string.key_cool_down),
				AppPreferences.getCoolDown2(),
				ResourceUtils.getInteger(R.integer.cool_down_min_value),
				ResourceUtils.getInteger(R.integer.cool_down_max_value));

		StringBuilder sb = new StringBuilder(200);

		sb.append(ResourceUtils.getString(R.string.row_tabata_prepare, TimeFormatter.formatDuration(builder, prepare))).append("\n");

		// In reps mode the work row shows the repetition count instead of the duration; the rest
		// row below follows the same pattern.
		sb.append(ResourceUtils.getString(R.string.row_tabata_work, workRepsCount ? TimeFormatter.formatRepetitionsCount(workRepsSum) : TimeFormatter.formatDuration(builder, work)));
		// The beats-per-minute part is only added in reps mode and when both the rep count and the
		// bpm are positive; for instance 20 reps at 40 bpm becomes the reps text followed by ",
		// 40" and the short bpm suffix.
		if (workRepsCount && workRepsSum > 0 && workRepsBpm > 0)
			sb.append(", ").append(workRepsBpm).append(ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short_fallback));
		// A non-empty description is appended after a bullet separator on the same line as the
		// work value.
		if (!AppUtils.isEmpty(workDescription))
			sb.append(" • ").append(workDescription);
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.row_tabata_rest, restRepsCount ? TimeFormatter.formatRepetitionsCount(restRepsSum) : TimeFormatter.formatDuration(builder, rest)));
		if (restRepsCount && restRepsSum > 0 && restRepsBpm > 0)
			sb.append(", ").append(restRepsBpm).append(ResourceUtils.getString(R.string.summary_sound_metronome_bpm_short_fallback));
		if (!AppUtils.isEmpty(restDescription))
			sb.append(" • ").append(restDescription);
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.row_tabata_cycles, cycles)).append("\n");
		sb.append(ResourceUtils.getString(R.string.row_tabata_tabatas_count, tabatas)).append("\n");
		sb.append(ResourceUtils.getString(R.string.row_tabata_rest_between_tabatas, TimeFormatter.formatDuration(builder, restBetweenTabatas))).append("\n");
		// The cool-down line is the last row and gets no trailing newline, so the summary ends
		// without an empty line.
		sb.append(ResourceUtils.getString(R.string.row_tabata_cool_down, TimeFormatter.formatDuration(builder, coolDown)));

		return sb.toString();
	}

	private String buildShortcutsSummary() {
		// The local named no holds whether shortcuts are shown on the main screen; the initial
		// capacity and the extra text both depend on it.
		boolean no = AppPreferences.isShortcutsOnMainScreen();

		StringBuilder sb = new StringBuilder(no ? 30 : 80);

		// When app shortcuts are disabled the method returns an empty string, which updateSummary
		// writes as an empty summary.
		if (AppShortcuts.enabled) {
			// The no-main-screen part is appended only when no is false, directly after the
			// shortcuts title and before the newline to the confirmations title.
			sb.append(ResourceUtils.getString(R.string.category_shortcuts))
					.append(no ? "" : ResourceUtils.getString(R.string.summary_no_main_screen_part)).append("\n")
					.append(ResourceUtils.getString(R.string.category_confirmations));
		} else {
			return "";
		}

		return sb.toString();
	}

	private String buildTimerSizeSummary() {
		StringBuilder sb = new StringBuilder(200);

		sb.append(ResourceUtils.getString(R.string.title_timer_size_short));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_intervals_list));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_count_up_down));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_buttons));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_pause_delay));
		// The delay time row is added only while pause delay is not disabled and the previous/next
		// delay is on; appendTabataTime puts it on its own line after the pause-delay title,
		// clamped through its key's min and max.
		if (!AppPreferences.isPauseDelayDisabled() && AppPreferences.isPrevNextDelay()) {
			appendTabataTime(
					sb,
					true,
					R.string.title_prev_next_delay,
					R.string.key_prev_next_delay_time,
					AppPreferences.getPrevNextDelayTime());
		}
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.category_colors));
		sb.append("\n");

		sb.append(ResourceUtils.getString(R.string.title_other_settings));

		return sb.toString();
	}
	
    private String buildSoundSummary() {
        StringBuilder summary = new StringBuilder(650);

        // Each sound setting is turned into its display label; findEntryForValue returns an empty
        // string for silent values or values with no matching entry, and that empty string later
        // decides that the row is left out.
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

        // The previous/next line is only meaningful when at least one phase sound is set, so it is
        // shown only if any of the five phase labels is non-empty.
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
        // Random-sound rows are formatted by RandomSoundTimePreference, which receives the time
        // setting's key as a string and the stored time value.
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
        int bpmEach = getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_metronome_each_bpm),
                AppPreferences.getMetronomeEachBpm(),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_each_bpm_min_value),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_each_bpm_max_value));
        // Visibility follows the per-each metronome label, but the shown label switches to the
        // fast metronome label above 60 bpm; for example a stored 90 bpm shows the fast label
        // followed by the formatted 90.
        appendItemWithFormattedTime(summary, !AppUtils.isEmpty(soundMetronomeEach),
                R.string.title_for_summary_metronome_each,
                bpmEach > 60 ? soundMetronomeFast : soundMetronomeEach,
                R.string.key_sound_metronome_each_bpm,
                AppPreferences.getMetronomeEachBpm());

        int bpmWork = getValueOrDefault(
                ResourceUtils.getString(R.string.key_sound_metronome_work_bpm),
                AppPreferences.getMetronomeWorkBpm(),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_work_bpm_min_value),
                ResourceUtils.getInteger(
                        R.integer.sound_metronome_work_bpm_max_value));
        // Same rule for the work metronome: the row appears only if its own label is non-empty,
        // and bpmWork above 60 substitutes the fast label.
        appendItemWithFormattedTime(summary, !AppUtils.isEmpty(soundMetronomeWork),
                R.string.title_sound_metronome_work,
                bpmWork > 60 ? soundMetronomeFast : soundMetronomeWork,
                R.string.key_sound_metronome_work_bpm,
                AppPreferences.getMetronomeWorkBpm());

        appendItem(summary, !AppUtils.isEmpty(soundEverySecondEach),
                R.string.title_for_summary_every_second_each, soundEverySecondEach);
        appendItem(summary, !AppUtils.isEmpty(soundEverySecondWork),
                R.string.title_sound_every_second_work, soundEverySecondWork);
        appendItem(summary, !AppUtils.isEmpty(soundPause), R.string.title_sound_pause,
                soundPause);

        return summary.toString();
    }

    /**
     * Resolves a stored value to the label at the same index in the parallel entry array; silent
     * values give an empty string and so hide their row. The resource arrays are looked up before
     * the set check, so a missing array throws and is logged, yielding an empty string.
     */
    public static String findEntryForValue(String value, int entriesRes, int entryValuesRes) {
        try {
            if (!SoundPlayer2.isSilentEntry(value)) {
                final String[] entries = ResourceUtils.getStringArray(entriesRes);
                final String[] entryValues = ResourceUtils.getStringArray(entryValuesRes);

                // Values for which TabataIntervals.isValueSet holds are returned unchanged rather
                // than mapped to a label.
                if (TabataIntervals.isValueSet(value)) {
                    return value;
                }

                // The first matching index wins, so with duplicate values in the values array the
                // earlier label is used; the entries array must be at least as long as the values
                // array or the lookup throws and the result is empty.
                for (int i = 0; i < entryValues.length; i++) {
                    if (entryValues[i].equals(value)) {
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
     * Variant of findEntryForValue with no silent check and no pass-through for set values: it
     * only maps a value to its label, returning an empty string when nothing matches or a lookup
     * fails.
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
     * Appends one "Title: value" line when valueShown is true; the newline is added only when the
     * builder already has text, so rows never start or end with a blank line.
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

    public static void appendItemWithTime(StringBuilder summary, boolean valueShown, int titleRes,
                                    String value, int timeKeyRes, String timeValue) {
        // Like appendItem but adds ", " and a number of seconds after the value; the stored time
        // is re-validated against its key's bounds, so an empty time shows the key's minimum and
        // an out-of-range time is clamped.
        if (valueShown) {
            if (summary.length() > 0) {
                summary.append("\n");
            }

            summary.append(ResourceUtils.getString(titleRes));
            summary.append(": ");
            summary.append(value);
            summary.append(", ");
            // Passing true suppresses the validation toasts, which matters because summaries are
            // rebuilt whenever the screen opens or a row changes.
            summary.append(getValidValue(ResourceUtils.getString(timeKeyRes), timeValue, true));
            summary.append(ResourceUtils.getString(R.string.row_tabata_sec));
        }
    }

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
            // The bpm value is validated against its key's bounds and then formatted by
            // TimeFormatter.formatMetronomeBpm instead of getting the seconds suffix.
            summary.append(TimeFormatter.formatMetronomeBpm(getValidValue(ResourceUtils.getString(timeKeyRes), timeValue, true)));
        }
    }

    private String buildStreamSummary() {
        StringBuilder summary = new StringBuilder(70);
        summary.append(ResourceUtils.getString(R.string.title_sound_stream)).append("\n");
        summary.append(ResourceUtils.getString(R.string.category_sound_lower_music_volume)).append("\n");
        summary.append(ResourceUtils.getString(R.string.title_other_settings));
        return summary.toString();
    }

    private String buildVoiceSummary() {
        boolean isTts = AppPreferences.isVoiceTts();
        // The capacity is only a starting size chosen by TTS mode; the builder grows as needed.
        StringBuilder title = new StringBuilder(isTts ? 650 : 200);

        // The TTS title line opens the summary only in TTS mode; the other lines follow with
        // newlines because appendTitle separates only when text exists.
        appendTitle(title, isTts, R.string.title_voice_tts);

        boolean isVoiceCurrentInterval = AppPreferences.isVoiceCurrentInterval();
        boolean isVoiceCurrentSet = AppPreferences.isVoiceCurrentSet();
        boolean isVoiceCurrentCycle = AppPreferences.isVoiceCurrentCycle();
        boolean isVoiceLastCycle = AppPreferences.isVoiceLastCycle();

        // In TTS mode the summary includes sample phrases built from sample string resources
        // showing what will be spoken; without TTS only the plain titles of enabled options are
        // listed, and the TTS-only options are skipped.
        if (isTts) {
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
                    // The sample uses "1." for the current interval and "2." for the next one, so
                    // the two samples read as consecutive intervals.
                    intervalText.append("1. ");
                }
                boolean readDescription = AppPreferences.isVoiceCurrentIntervalDescription();
                boolean dontPronounceName = AppPreferences.isVoiceCurrentIntervalDontPronounceName();
                // The interval name is spoken unless both the description is read and
                // don't-pronounce-name is on; the space is added only when a description follows
                // the name, so no trailing space appears.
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
                // With the time option on, the sample is wrapped in the current-interval-time
                // template with a formatted sample duration of 30 seconds; otherwise the bare
                // sample text is used.
                if (AppPreferences.isVoiceCurrentIntervalTime()) {
                    text = ResourceUtils.getString(R.string.tts_current_interval_time, intervalText.toString(),
                            TimeFormatter.formatTtsTime(30, false, true, true));
                } else {
                    text = intervalText.toString();
                }

                appendTextItem(title, text, R.string.category_voice_current_interval);
            }
            // When both the set and the cycle are announced, one combined line replaces the two
            // separate title lines.
            if (isVoiceCurrentSet && isVoiceCurrentCycle) {
                appendTitle(title, true, R.string.summary_voice_current_set_cycle_number);
            } else {
                appendTitle(title, isVoiceCurrentSet, R.string.title_voice_current_set);
                appendTitle(title, isVoiceCurrentCycle, R.string.title_voice_current_cycle);
            }
            appendTitle(title, isVoiceLastCycle, R.string.title_voice_last_cycle);
        } else {
            appendTitle(title, isVoiceCurrentInterval, R.string.title_voice_current_interval);
        }

        // The previous/next line is listed only if something is announced per interval: the
        // current interval in any mode, or in TTS mode the set, cycle or last cycle.
        if (isVoiceCurrentInterval || isTts && (isVoiceCurrentSet || isVoiceCurrentCycle || isVoiceLastCycle)) {
            appendTitle(title, AppPreferences.isVoicePrevNext(), R.string.title_voice_prev_next);
        }
        appendTitle(title, AppPreferences.isVoiceFinish(), R.string.title_voice_finish);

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
                // Unlike the current interval, the next-interval sample is wrapped in an up-next
                // template whether or not the time is included, choosing the variant with or
                // without the sample 30-second time.
                if (AppPreferences.isVoiceNextIntervalTime()) {
                    text = ResourceUtils.getString(R.string.tts_up_next_time, intervalText.toString(),
                            TimeFormatter.formatTtsTime(30, false, true, true));
                } else {
                    text = ResourceUtils.getString(R.string.tts_up_next_without_time, intervalText.toString());
                }

                appendTextItem(title, text, R.string.category_voice_next_interval);

                // Always shown once the next-interval announcement is on, giving how early the
                // up-next phrase is spoken, validated against its key's bounds and suffixed with
                // the seconds-or-reps text.
                appendTabataReps(title, true, R.string.title_voice_next_interval_up_next_time,
                        R.string.key_voice_next_interval_up_next_time, AppPreferences.getVoiceNextIntervalUpNextTime());

                appendTitle(title, AppPreferences.isVoiceNextIntervalAddNextWork(),
                        R.string.title_voice_next_interval_add_next_work);
            }
        }

        // The argument order mirrors appendTabataTime's signature: the int is the string resource
        // holding the preference key, and the String is the stored time value that gets validated.
        appendTabataTime(title, AppPreferences.isVoiceLastSecondsEach(),
                R.string.title_for_summary_voice_last_seconds_each, R.string.key_voice_last_seconds_each_time,
                AppPreferences.getVoiceLastSecondsEachTime());
        appendTabataTime(title, AppPreferences.isVoiceLastSecondsWork(), R.string.title_voice_last_seconds_work,
                R.string.key_voice_last_seconds_work_time, AppPreferences.getVoiceLastSecondsWorkTime());

        boolean isHalfwayEach = AppPreferences.isVoiceHalfwayEach();
        appendTitle(title, isHalfwayEach, R.string.title_voice_halfway_each);
        // The work-only halfway option is listed only when halfway for each interval is off,
        // because the each variant already covers work intervals.
        if (!isHalfwayEach) {
            appendTitle(title, AppPreferences.isVoiceHalfwayWork(), R.string.title_voice_halfway_work);
        }

        // Time-left, time-every, every-second and rep-counting rows apply only to TTS, so they are
        // listed only in that mode; each work-only row is again suppressed when its each
        // counterpart is on.
        if (isTts) {
            appendTabataTime(title, AppPreferences.isVoiceTimeLeftEach(), R.string.title_for_summary_voice_time_left_each,
                    R.string.key_voice_time_left_each_time, AppPreferences.getVoiceTimeLeftEachTime());
            appendTabataTime(title, AppPreferences.isVoiceTimeLeftWork(), R.string.title_voice_time_left_work,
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
                appendTitle(title, AppPreferences.getVoiceCountRepsWork(null), R.string.title_voice_count_reps_work);
            }
        }

        appendTitle(title, AppPreferences.isVoicePause(), R.string.title_voice_pause);

        return title.toString();
    }

    private String buildMusicSummary() {
        StringBuilder summary = new StringBuilder(160);

        // The rest-between-tabatas and cool-down rows reuse the rest arrays for label lookup;
        // empty labels from findEntryForValue hide their rows.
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

    public static void appendTitle(StringBuilder title, boolean append, int stringId) {
        if (append) {
            // The separating newline goes before each new line but only when text exists, so the
            // first appended title has no leading newline.
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
        }
    }

    public static void appendTextItem(StringBuilder text, String secondsText, int stringId) {
        // Unlike appendTitle, this always appends; callers decide beforehand whether the item
        // should appear.
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(ResourceUtils.getString(stringId));
        text.append(": ");
        text.append(secondsText);
    }

    public static void appendTabataTime(StringBuilder title, boolean append, int stringId, int defaultValue, String key) {
        // Convenience overload that validates the value without a workout, so getMaxValue falls
        // back to the global TTS setting for voice time limits.
        appendTabataTime(title, append, stringId, defaultValue, key, null);
    }

    public static void appendTabataTime(StringBuilder title, boolean append, int stringId, int defaultValue,
                                        String key, Tabata tabata) {
        if (append) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
            title.append(": ");
            // The int parameter is resolved to the key text and the String parameter is the raw
            // value; for example, with a key whose range were 1 to 10, a stored "15" would print
            // 10 and an empty value would print 1.
            title.append(getValidValueForTabata(ResourceUtils.getString(defaultValue), key, true, tabata));
            title.append(ResourceUtils.getString(R.string.row_tabata_sec));
        }
    }

    public static void appendTabataReps(StringBuilder title, boolean append, int stringId,
                                        int defaultValue, String key) {
        if (append) {
            if (title.length() > 0) {
                title.append("\n");
            }
            title.append(ResourceUtils.getString(stringId));
            title.append(": ");
            title.append(getValidValueForTabata(ResourceUtils.getString(defaultValue), key, true, null));
            // Same as appendTabataTime but with no workout passed and a suffix resource that
            // covers seconds or reps, used for the up-next timing.
            title.append(ResourceUtils.getString(R.string.row_tabata_sec_reps));
        }
    }

    private String buildVibrationSummary() {
        StringBuilder title = new StringBuilder(350);

        // Vibration lines follow the same layout as the voice summary; the previous/next line is
        // only meaningful and only listed when state-change vibration is on.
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

        boolean isHalfwayEach = AppPreferences.getVibrationHalfwayEach();
        appendTitle(title, isHalfwayEach, R.string.title_vibration_halfway_each);
        // The work-only halfway and every-second lines are suppressed when their each counterparts
        // are on, as in the voice summary.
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
                R.string.key_vibration_time_every_each_time, AppPreferences.getVibrationTimeEveryEachTime());
        appendTabataTime(title, AppPreferences.getVibrationTimeEveryWork(), R.string.title_vibration_time_every_work,
                R.string.key_vibration_time_every_work_time, AppPreferences.getVibrationTimeEveryWorkTime());

        boolean isEverySecondEach = AppPreferences.getVibrationEverySecondEach();
        appendTitle(title, isEverySecondEach, R.string.title_vibration_every_second_each);
        if (!isEverySecondEach) {
            appendTitle(title, AppPreferences.getVibrationEverySecondWork(), R.string.title_vibration_every_second_work);
        }

        appendTitle(title, AppPreferences.getVibrationPause(), R.string.title_vibration_pause);

        return title.toString();
    }

    private String buildAndroidWearSummary() {
        StringBuilder summary = new StringBuilder(300);

        // Each of the four wear rows pairs a title, the key of its setup preference and the stored
        // value returned by the numbered vibration getter; VibrationPreference does the
        // formatting.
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

    private String buildGoogleFitSummary() {
        StringBuilder summary = new StringBuilder(100);

        // The stored name is passed through GoogleFitSettingsFragment.checkName before display, so
        // the summary shows the checked name, not the raw stored text.
        String name = GoogleFitSettingsFragment.checkName(AppPreferences.getGoogleFitName(), true);
        appendTextItem(summary, name, R.string.title_google_fit_name);

        // Starts with the default activity label, so a stored activity missing from the values
        // array still produces a readable summary; the loop stops at the first match.
        String activity = ResourceUtils.getString(R.string.default_google_fit_activity_entry);
        String activityValue = AppPreferences.getGoogleFitActivity();
        String[] entries = ResourceUtils.getStringArray(R.array.entries_google_fit_activity);
        String[] entryValues = ResourceUtils.getStringArray(R.array.entry_values_google_fit_activity);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(activityValue)) {
                activity = entries[i];
                break;
            }
        }
        appendTextItem(summary, activity, R.string.title_google_fit_activity);

        return summary.toString();
    }

	private static final StringBuilder durationBuilder = new StringBuilder(8);

	private boolean pendingUpdate;

	private String buildStatisticsText() {
		StringBuilder sb = new StringBuilder(220);

		// Lists seven lifetime counters from AppPreferences, one per line, the last without a
		// trailing newline.
		sb.append(ResourceUtils.getString(R.string.title_statistics_tabatas_count)).append(": ").append(AppPreferences.getStartedTabatasCount()).append(
				"\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_cycles_count)).append(": ").append(AppPreferences.getTotalCyclesCount()).append(
				"\n");
		// Total times are stored as seconds and narrowed to int before TimeFormatter formats them
		// as hours, minutes and seconds using the shared builder.
		sb.append(ResourceUtils.getString(R.string.title_statistics_tabatas_time)).append(": ").append(
				TimeFormatter.formatHmsTime(builder, (int) AppPreferences.getTotalTabatasTimeInSeconds(), true)).append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_working_time)).append(": ").append(
				TimeFormatter.formatHmsTime(builder, (int) AppPreferences.getTotalWorkingTimeInSeconds(), true)).append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_intervals_count)).append(": ").append(AppPreferences.getTotalIntervalsCount())
				.append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_intervals_count_in_reps_mode)).append(": ").append(
				AppPreferences.getTotalIntervalsCountInRepsMode()).append("\n");
		sb.append(ResourceUtils.getString(R.string.title_statistics_reps_count)).append(": ").append(AppPreferences.getTotalRepsCount());

		return sb.toString();
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		// A null new value is rejected without persisting anything.
		if (newValue == null) {
			Logger.d("newValue == null");
			return false;
		}

		try {
			final String prefKey = preference.getKey();

			// Returning false keeps the framework from toggling the Google Fit checkbox; the
			// checkbox is updated only after connect, sign-in and the enable or disable call
			// succeed.
			if (googleFit != null && prefKey.equals(googleFit.getKey())) {
				connectGoogleFit();
				return false;
			}

			// Turning on wear support is blocked with the premium dialog when wear is currently
			// off, no premium is owned and no trial workouts remain; dialogShown makes onStart
			// refresh the premium title and menu afterwards.
			if (androidWear != null && prefKey.equals(androidWear.getKey()) && !AppPreferences.isAndroidWearEnabled() && !PurchaseManager
					.hasPremium() && AppPreferences.getAndroidWearTrialWorkouts() <= 0) {
				try {
					dialogShown = true;
					AndroidWearPremiumDialog dialog = AndroidWearPremiumDialog.newInstance(true);
					dialog.show(getFragmentManager(), null);
				} catch (Throwable e) {
					Analytics.logException("1800", e);
				}

				return false;
			}

			// The keys are read now into finals because releaseListeners may null these fields
			// before the delayed task runs; the task compares keys only against these copies, plus
			// the still-guarded fields.
			final String listPrefKey = listPref.getKey();
			final String useIntervalsModeByDefaultKey = useIntervalsModeByDefaultPreference.getKey();
			final String backgroundKey = backgroundPreference.getKey();
			final String soundVoiceKey = soundVoicePreference.getKey();
			final String musicKey = music.getKey();
			final String minutesKey = minutesPreference.getKey();
			final String skipLastRestBeforeRestBetweenSetsKey = skipLastRestBeforeRestBetweenSetsPreference.getKey();
			final String skipLastRestKey = skipLastRestPreference.getKey();

			// The change is handled after a short delay, with the keys read beforehand.
			AppUtils.postDelayed(() -> onPreferenceChanged(prefKey, listPrefKey, preference, useIntervalsModeByDefaultKey, backgroundKey, soundVoiceKey,
					musicKey, minutesKey, skipLastRestBeforeRestBetweenSetsKey, skipLastRestKey), 32L);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("95", e, R.string.message_unknown_error);
		}

		// The value is accepted even if setting up the delayed handler threw, because the failure
		// is only logged.
		return true;
	}

	public static void setSummaryForKey(Preference pref, int count) {
		// Picks the plural resource for the preference's key and formats the count into it;
		// unknown keys fall back inside getSummaryPluralResId.
		setFormattedSummary(pref, getSummaryPluralResId(pref.getKey()), count);
	}

	public static void setFormattedSummary(Preference pref, int pluralResourceId, int value) {
		try {
			// The count is passed both as quantity selector and as format argument, so a count of
			// 3 selects the plural form for 3 and prints 3 in it.
			pref.setSummary(ResourceUtils.getQuantityString(pluralResourceId, value, value));
		} catch (Throwable e) {
			Analytics.logException("91", e);

			// If the plural formatting throws, the per-key plain fallback string is formatted with
			// the same value instead.
			pref.setSummary(ResourceUtils.getString(getSummaryFallbackResId(pref.getKey()), value));
		}
	}

	public static void setDurationSummary(Preference pref, int value) {
		try {
			// Uses the static shared builder, so this helper may only be called from one thread at
			// a time.
			pref.setSummary(TimeFormatter.formatDuration(durationBuilder, value));
		} catch (Throwable e) {
			Analytics.logException("92", e);
		}
	}

	public static void setPlainSummary(Preference pref, int value) {
		// Despite its name, the summary is produced by the metronome bpm formatter.
		pref.setSummary(TimeFormatter.formatMetronomeBpm(value));
	}

	public static int getSummaryPluralResId(String key) {
		// A null key is reported and mapped to the generic time plural instead of throwing.
		if (key == null) {
			logUnexpectedState("1");
			return R.plurals.summary_time;
		}

		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return R.plurals.summary_cycles;
		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return R.plurals.summary_tabatas;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return R.plurals.summary_sound_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return R.plurals.summary_sound_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return R.plurals.summary_sound_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return R.plurals.summary_sound_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return R.plurals.summary_sound_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return R.plurals.summary_sound_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time))) {
			return R.plurals.summary_sound_random_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time))) {
			return R.plurals.summary_sound_random_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return R.plurals.summary_sound_metronome_bpm;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return R.plurals.summary_sound_metronome_bpm;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return R.plurals.summary_voice_next_interval_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			return R.plurals.summary_voice_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			return R.plurals.summary_voice_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return R.plurals.summary_voice_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return R.plurals.summary_voice_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return R.plurals.summary_voice_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return R.plurals.summary_voice_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return R.plurals.summary_vibration_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return R.plurals.summary_vibration_last_seconds_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return R.plurals.summary_vibration_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return R.plurals.summary_vibration_time_left_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return R.plurals.summary_vibration_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return R.plurals.summary_vibration_time_every_time;
		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return R.plurals.summary_time;
		}

		// An unmatched key throws in debug builds so it is noticed early; release builds fall back
		// to the generic time plural.
		if (AppUtils.isDebug()) {
			String s = "key " + key + " is not defined";
			Logger.d(s);
			throw new IllegalStateException(s);
		}

		return R.plurals.summary_time;
	}

	/**
	 * Parallel to getSummaryPluralResId: each key maps to a non-plural format string used when
	 * plural formatting fails, with the same debug-throw and generic-fallback rules.
	 */
	public static int getSummaryFallbackResId(String key) {
		if (key == null) {
			logUnexpectedState("4");
			return R.string.summary_time_fallback;
		}

		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return R.string.summary_cycles_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return R.string.summary_tabatas_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return R.string.summary_sound_time_last_seconds_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return R.string.summary_sound_time_last_seconds_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return R.string.summary_sound_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return R.string.summary_sound_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return R.string.summary_sound_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return R.string.summary_sound_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_work_time))) {
			return R.string.summary_sound_random_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_random_each_time))) {
			return R.string.summary_sound_random_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return R.string.summary_sound_metronome_bpm_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return R.string.summary_sound_metronome_bpm_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return R.string.summary_voice_next_interval_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			return R.string.summary_voice_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			return R.string.summary_voice_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return R.string.summary_voice_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return R.string.summary_voice_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return R.string.summary_voice_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return R.string.summary_voice_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return R.string.summary_vibration_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return R.string.summary_vibration_last_seconds_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return R.string.summary_vibration_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return R.string.summary_vibration_time_left_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return R.string.summary_vibration_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return R.string.summary_vibration_time_every_time_fallback;
		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return R.string.summary_time_fallback;
		}

		if (AppUtils.isDebug()) {
			String s = "key " + key + " is not defined";
			Logger.d(s);
			throw new IllegalStateException(s);
		}

		return R.string.summary_time_fallback;
	}

	public static InputFilter[] appendInputFilter(InputFilter[] array, InputFilter newElement) {
		InputFilter[] result;

		// Copies the array into a list and appends the filter, so an array of two filters yields a
		// new array of three and the input is left untouched.
		if (array != null && newElement != null) {
			List<InputFilter> list = new ArrayList<>(Arrays.asList(array));
			list.add(newElement);
			result = list.toArray(new InputFilter[0]);
		} else {
			Logger.d("array == null || newElement == null");
			Analytics.logException("93", new Exception("array == null || newElement == null"));
			// Either argument being null is reported and yields an empty array, which drops any
			// filters already in the input.
			result = new InputFilter[0];
		}

		return result;
	}

    /**
     * Runs on the delayed task from onPreferenceChange. Parameters receive keys in this order:
     * workouts-list action, use-intervals-mode-by-default, background, sound-voice, music,
     * minutes, skip-last-rest-before-rest-between-sets, skip-last-rest. Keys are tested in a fixed
     * order and the first match handles the change and returns.
     */
    private void onPreferenceChanged(String key, String actionKey, Preference preference, String resetKey,
                                     String voiceAssistantKey, String voiceKey, String soundsKey,
                                     String secondResetKey, String sequenceKey, String sequenceResetKey) {
        try {
            // For the workouts-list action, a second action is derived only when none is stored
            // yet and the chosen action is not none; each first-level action value maps to its
            // matching second-action value.
            if (key.equals(actionKey)) {
                updateSummary(preference);
                String action = AppPreferences.getWorkoutsListAction();
                if (!AppPreferences.hasSecondAction()
                        && !AppPreferences.valueActionNone.equals(action)) {
                    // the second action follows the chosen one
                    if (AppPreferences.valueActionFirst.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFirst);
                    } else if (AppPreferences.valueActionSecond.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionSecond);
                    } else if (AppPreferences.valueActionThird.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionThird);
                    } else if (AppPreferences.valueActionFourth.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFourth);
                    } else if (AppPreferences.valueActionFifth.equals(action)) {
                        AppPreferences.setSecondAction(AppPreferences.valueSecondActionFifth);
                    } else {
                        Logger.d("action value " + action + " is not defined");
                        logUnexpectedState("5");
                    }
                }
                return;
            }
            // A change of the preference whose key arrives as resetKey marks a reset as pending
            // and clears its done flag, leaving the actual reset to code that reads those flags.
            if (key.equals(resetKey)) {
                AppPreferences.setResetPending(null, true);
                AppPreferences.setResetDone(null, false);
                return;
            }
            // A change of the background preference runs the voice-assistant check and then clears
            // the voice-assistant-checked flag.
            if (key.equals(voiceAssistantKey)) {
                checkVoiceAssistant();
                AppPreferences.setVoiceAssistantChecked(null, false);
                return;
            }
            // Applies the new keep-screen-on choice to this activity's window at once: the flag is
            // added only for the keep-on-all-time value and cleared for any other value.
            if (keepScreenOn != null && key.equals(keepScreenOn.getKey())) {
                updateSummary(preference);
                if (getActivity() != null && getActivity().getWindow() != null) {
                    String keepScreenOnValue = AppPreferences.getKeepScreenOn();
                    if (AppPreferences.valueKeepScreenOnAllTime.equals(keepScreenOnValue)) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // Dim-screen depends on keep-screen-on, so its enabled state and summary are
                    // recomputed here too.
                    updateDimScreenSummary();
                }
                return;
            }
            // Dim-screen is a plain preference, so it must be handled before the generic fallback,
            // which would otherwise overwrite its summary with an empty one.
            if (dimScreen != null && key.equals(dimScreen.getKey())) {
                updateDimScreenSummary();
                return;
            }
            // Turning wake-up-screen on or off only shows the workout variant of the keyguard
            // warning when its conditions hold.
            if (wakeUpScreenPreference != null && key.equals(wakeUpScreenPreference.getKey())) {
                showWarningDialog(true);
                return;
            }
            if (disableKeyguard != null && key.equals(disableKeyguard.getKey())) {
                updateSummary(preference);
                if (getActivity() != null && getActivity().getWindow() != null) {
                    String disableKeyguardValue = AppPreferences.getDisableKeyguard();
                    if (AppPreferences.valueDisableKeyguardOn.equals(disableKeyguardValue)) {
                        // On Android 8.1 and later the activity method controls showing over the
                        // lock screen; older versions use the window flags, which also dismiss the
                        // keyguard.
                        if (AppUtils.isOreoMr1OrLater()) {
                            getActivity().setShowWhenLocked(true);
                        } else {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                    } else if (AppUtils.isOreoMr1OrLater()) {
                        getActivity().setShowWhenLocked(false);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
                // The non-workout keyguard warning is considered after every keyguard change,
                // shown only if the stored value is not the off value.
                showWarningDialog(false);
                return;
            }
            if (key.equals(voiceKey)) {
                // Once the TTS engine has been checked, enabling voice starts the default engine
                // and disabling releases it; before that check, enabling voice opens the TTS
                // dialog instead.
                if (AppPreferences.isTtsEngineChecked()) {
                    if (AppPreferences.isVoiceEnabled()) {
                        TextToSpeechManager.getInstance().startDefault();
                    } else {
                        TextToSpeechManager.getInstance().release();
                    }
                } else if (AppPreferences.isVoiceEnabled() && soundVoicePreference != null) {
                    showTtsDialog();
                }
                return;
            }
            // The music preference change triggers a reload of the sound set.
            if (key.equals(soundsKey)) {
                SoundPlayer2.reloadSounds();
                return;
            }
            // The key arriving as secondResetKey marks a second kind of reset as pending and
            // clears its done flag.
            if (key.equals(secondResetKey)) {
                AppPreferences.setSecondResetPending(null, true);
                AppPreferences.setSecondResetDone(null, false);
                return;
            }
            // For the skip-last-rest-before-rest-between-sets change, the stored current workout
            // is reloaded and, if it has a sequence, its sequence intervals are saved again; the
            // string argument is a caller tag passed through unchanged.
            if (key.equals(sequenceKey)) {
                if (AppPreferences.hasId()) {
                    Tabata tabata = TabataStorage.getById(AppPreferences.getId());
                    if (tabata != null && tabata.hasSequence()) {
                        TabataIntervals.saveSequenceIntervals(tabata, "21");
                    }
                }
                return;
            }
            // The skip-last-rest change both marks a sequence reset pending and re-saves the
            // current workout's sequence intervals, tagged differently from the branch above.
            if (key.equals(sequenceResetKey)) {
                AppPreferences.setSequenceResetPending(null, true);
                AppPreferences.setSequenceResetDone(null, false);
                if (AppPreferences.hasId()) {
                    Tabata tabata = TabataStorage.getById(AppPreferences.getId());
                    if (tabata != null && tabata.hasSequence()) {
                        TabataIntervals.saveSequenceIntervals(tabata, "15");
                    }
                }
                return;
            }
            // Toggling wear refreshes the wear setup summary; on Android 8.0 and later the wear
            // notification channels are created if their group does not exist yet.
            if (androidWear != null && key.equals(androidWear.getKey())) {
                updateSummary(setupAndroidWearPreference);
                if (AppUtils.isAtLeastOreo() && getActivity() != null) {
                    NotificationManager notificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null && !Notifications.hasWearGroup(notificationManager)) {
                        Notifications.createWearChannels(false);
                    }
                }
                return;
            }
            // Fallback for every other key; changing the orientation also applies it to the
            // activity.
            updateSummary(preference);
            // Every other key only gets its summary refreshed; the orientation choice is also
            // applied to the activity immediately.
            if (key.equals(orientationPreference.getKey())) {
                App.applyRequestedOrientation(getActivity());
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("94", e, R.string.message_unknown_error);
        }
    }

    /**
     * Overload without a workout; voice limits then depend on the global TTS setting.
     */
    public static int getValidValue(String keyValue, String newValue, boolean dontShowToast) {
        return getValidValueForTabata(keyValue, newValue, dontShowToast, null);
    }

    public static int getValidValueForTabata(String keyValue,
                                             String newValue,
                                             boolean dontShowToast,
                                             Tabata tabata) {
        int result;

        // An empty value resolves to the key's minimum; the toast says it cannot be empty when
        // that minimum is 0 and names the minimum otherwise, and is skipped when dontShowToast is
        // true.
        if (AppUtils.isEmpty(newValue)) {
            result = getMinValueForKey(keyValue);

            if (!dontShowToast) {
                ToastUtils.show(result == 0
                        ? R.string.message_can_not_be_empty
                        : R.string.message_minimum_value);
            }
        } else {
            // A non-empty value is parsed and clamped to the key's bounds; for example, with
            // bounds 5 to 60, "3" gives 5, "45" gives 45 and "90" gives 60. The maximum may depend
            // on the workout's TTS mode.
            result = MathUtils.clamp(
                    parseIntOrDefault(newValue, keyValue),
                    getMinValueForKey(keyValue),
                    getMaxValue(keyValue, tabata));
        }

        return result;
    }

    public static int getValidValue(String keyValue, String newValue, int minValue, int maxValue) {
        // Same validation with caller-supplied bounds and no toasts; an empty value returns
        // minValue.
        return !AppUtils.isEmpty(newValue)
                ? MathUtils.clamp(parseIntOrDefault(newValue, keyValue), minValue, maxValue)
                : minValue;
    }

    /**
     * The name most callers use for getValidValue with caller-supplied bounds.
     */
    public static int getValueOrDefault(String keyValue, String newValue, int minValue, int maxValue) {
        return getValidValue(keyValue, newValue, minValue, maxValue);
    }

    /**
     * Same for a setting read as int: the value clamped into [minValue, maxValue].
     */
    public static int getValueOrDefault(String keyValue, int value, int minValue, int maxValue) {
        // No parsing happens here; for example with bounds 1 to 20 a value of 25 returns 20 and -3
        // returns 1.
        return MathUtils.clamp(value, minValue, maxValue);
    }

    public static int parseIntOrDefault(String newValue, String keyValue) {
        int result;
        try {
            // Spaces are removed before parsing, so "1 5" parses as 15; null reaches parseInt and
            // throws NumberFormatException, taking the fallback path.
            result = Integer.parseInt(newValue != null ? newValue.replace(" ", "") : newValue);
        } catch (NumberFormatException e) {
            Logger.error(e);
            Analytics.logException("96", e);

            // On parse failure the key's default is used and a toast announces it, whatever toast
            // choice the caller made; if the default lookup throws as well, the result stays 0.
            result = 0;
            try {
                result = getDefaultPreferenceValue(keyValue);
                ToastUtils.show(R.string.message_some_error_default_values_will_be_set);
            } catch (Throwable e1) {
                Analytics.logException("97", e1);
            }
        }
        return result;
    }

    /**
     * Maps each numeric preference key to its min-value integer resource by comparing against the
     * key strings one by one; the order only matters for speed since keys are distinct.
     */
    public static int getMinValueForKey(String key) {
        int minValue;

        if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
            minValue = ResourceUtils.getInteger(R.integer.prepare_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work))) {
            minValue = ResourceUtils.getInteger(R.integer.work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
            minValue = ResourceUtils.getInteger(R.integer.work_reps_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.work_reps_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_reps_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_reps_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
            minValue = ResourceUtils.getInteger(R.integer.cycles_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
            minValue = ResourceUtils.getInteger(R.integer.tabatas_count_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
            minValue = ResourceUtils.getInteger(R.integer.rest_between_tabatas_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
            minValue = ResourceUtils.getInteger(R.integer.cool_down_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
            minValue = ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.voice_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
            minValue = ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_min_value);
        } else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
            minValue = ResourceUtils.getInteger(R.integer.prev_next_delay_time_min_value);
        } else {
            // An unknown key is reported and throws in debug builds; release builds use 1 as the
            // minimum.
            minValue = 1;
            String msg = "min value for preference " + key + " is not defined";
            Logger.d(msg);
            Analytics.logException("98", new IllegalStateException(msg));

            if (AppUtils.isDebug()) {
                throw new IllegalStateException(msg);
            }
        }

        return minValue;
    }

	private Preference preference;

	// Unknown keys are reported, fail in debug builds and fall back to 1 otherwise.
	public static int getMaxValue(final String key, final Tabata tabata) {
		if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
			return ResourceUtils.getInteger(R.integer.prepare_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work))) {
			return ResourceUtils.getInteger(R.integer.work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
			return ResourceUtils.getInteger(R.integer.work_reps_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.work_reps_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
			return ResourceUtils.getInteger(R.integer.rest_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return ResourceUtils.getInteger(R.integer.cycles_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return ResourceUtils.getInteger(R.integer.tabatas_count_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
			return ResourceUtils.getInteger(R.integer.rest_between_tabatas_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
			return ResourceUtils.getInteger(R.integer.cool_down_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_last_seconds_work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_last_seconds_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_last_seconds_each_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.sound_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return ResourceUtils.getInteger(R.integer.sound_metronome_work_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return ResourceUtils.getInteger(R.integer.sound_metronome_each_bpm_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return ResourceUtils.getInteger(R.integer.voice_next_interval_up_next_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_work_time))) {
			// The two voice last-seconds limits use a separate TTS maximum when TTS is on for the
			// given workout, or globally when the workout is null.
			return ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
					R.integer.voice_time_last_seconds_work_max_value_tts :
					R.integer.voice_time_last_seconds_work_max_value
			);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_last_seconds_each_time))) {
			return ResourceUtils.getInteger(AppPreferences.isVoiceTts(tabata) ?
					R.integer.voice_time_last_seconds_each_max_value_tts :
					R.integer.voice_time_last_seconds_each_max_value
			);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.voice_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_work_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_last_seconds_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_last_seconds_each_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_left_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_left_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_every_work_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return ResourceUtils.getInteger(R.integer.vibration_time_every_each_time_max_value);

		} else if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return ResourceUtils.getInteger(R.integer.prev_next_delay_time_max_value);

		} else {
			final String message = "max value for preference " + key + " is not defined";
			Logger.logError(message);
			Analytics.logException("99", new IllegalStateException(message));

			if (AppUtils.isDebug()) {
				throw new IllegalStateException(message);
			}

			return 1;
		}
	}

	private boolean googleFitInProgress;
	private boolean dialogShown;

	/**
	 * Returns the default value of the given integer preference.
	 */
	public static int getDefaultPreferenceValue(final String key) {
		// Lookup is by sequential key comparison; the first matching key returns its default-value
		// resource, and unmatched keys are reported, throw in debug builds and return 1 otherwise.
		if (key.equals(ResourceUtils.getString(R.string.key_prepare))) {
			return ResourceUtils.getInteger(R.integer.prepare_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work))) {
			return ResourceUtils.getInteger(R.integer.work_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work_reps_count))) {
			return ResourceUtils.getInteger(R.integer.work_reps_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_work_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.work_reps_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest))) {
			return ResourceUtils.getInteger(R.integer.rest_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_count))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_reps_bpm))) {
			return ResourceUtils.getInteger(R.integer.rest_reps_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_cycles))) {
			return ResourceUtils.getInteger(R.integer.cycles_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_tabatas_count))) {
			return ResourceUtils.getInteger(R.integer.tabatas_count_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_rest_between_tabatas))) {
			return ResourceUtils.getInteger(R.integer.rest_between_tabatas_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_cool_down))) {
			return ResourceUtils.getInteger(R.integer.cool_down_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_sound_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_sound_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_last_seconds_each_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_left_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_left_each_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_every_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.sound_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_work_bpm))) {
			return ResourceUtils.getInteger(
					R.integer.sound_metronome_work_bpm_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_sound_metronome_each_bpm))) {
			return ResourceUtils.getInteger(
					R.integer.sound_metronome_each_bpm_default_value);
		}

		if (key.equals(
				ResourceUtils.getString(R.string.key_voice_next_interval_up_next_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_next_interval_up_next_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_voice_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_voice_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_last_seconds_each_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_left_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_left_each_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_every_work_time_default_value);
		}
		if (key.equals(ResourceUtils.getString(R.string.key_voice_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.voice_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(
				R.string.key_vibration_last_seconds_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_last_seconds_work_default_value);
		}
		if (key.equals(ResourceUtils.getString(
				R.string.key_vibration_last_seconds_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_last_seconds_each_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_left_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_left_work_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_left_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_left_each_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_every_work_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_every_work_time_default_value);
		}
		if (key.equals(
				ResourceUtils.getString(R.string.key_vibration_time_every_each_time))) {
			return ResourceUtils.getInteger(
					R.integer.vibration_time_every_each_time_default_value);
		}

		if (key.equals(ResourceUtils.getString(R.string.key_prev_next_delay_time))) {
			return ResourceUtils.getInteger(R.integer.prev_next_delay_time_default_value);
		}

		final String message =
				"default value for preference " + key + " is not defined";
		Logger.d(message);
		Analytics.logException("100",
				new IllegalStateException(message));
		if (AppUtils.isDebug()) throw new IllegalStateException(message);
		return 1;
	}

	/**
	 * Only acts when the background row is bound and voice is enabled; restricted devices get the
	 * restrictions dialog, other devices get a toast asking to enable the voice assistant if it is
	 * off.
	 */
	private void checkVoiceAssistant() {
		if (backgroundPreference != null && AppPreferences.isVoiceEnabled()) {
			// Passing true checks the manufacturer even if the restrictions dialog has already
			// been shown once.
			if (isBackgroundRestrictedDevice(true)) {
				showBackgroundRestrictionsDialog(true);
			} else if (!AppPreferences.isVoiceAssistantEnabled()) {
				ToastUtils.show(R.string.enable_voice_assistant);
			}
		}
	}

	/**
	 * The dialog is opened through the fragment manager; any failure, such as a state loss while
	 * showing, is logged without retry.
	 */
	private void showTtsDialog() {
		try {
			Analytics.logItemView("c_enable_tts_dialog_shown");
			TtsDialog.newInstance().show(getFragmentManager(), null);
		} catch (Throwable e) {
			Analytics.logException("486", e);
		}
	}

	/**
	 * Returns true only when the dialog was actually shown. On a non-restricted device the shown
	 * flag is still set, so later non-explicit checks of isBackgroundRestrictedDevice return false
	 * straight away.
	 */
	private boolean showBackgroundRestrictionsDialog(final boolean dialogButtonOnly) {
		if (isBackgroundRestrictedDevice(dialogButtonOnly)) {
			try {
				Analytics.logViewItem("c_background_restrictions_dialog_shown",
						AppUtils.isEmpty(Build.MANUFACTURER) ? null : Build.MANUFACTURER.toLowerCase());
				// The flag is stored before showing, so even if show throws afterwards the dialog
				// counts as shown for later non-explicit checks.
				AppPreferences.setBackgroundRestrictionsDialogShown(true);
				BackgroundRestrictionsFragmentDialog.newInstance()
						.show(getFragmentManager(), null);
				return true;
			} catch (Throwable e) {
				Analytics.logException("1183", e);
			}
		} else if (!AppPreferences.isBackgroundRestrictionsDialogShown()) {
			AppPreferences.setBackgroundRestrictionsDialogShown(true);
		}
		return false;
	}

	public static boolean isBackgroundRestrictedDevice(final boolean dialogButtonOnly) {
		//unless requested explicitly, the dialog is shown only once
		if (!dialogButtonOnly && AppPreferences.isBackgroundRestrictionsDialogShown()) {
			// Without an explicit request, a device whose dialog was already shown is reported as
			// not restricted, so automatic prompts happen at most once.
			return false;
		}

		// Compares Build.MANUFACTURER case-insensitively with a fixed list of names; since &&
		// binds tighter than ||, the model check applies only to the manufacturer right before it,
		// where a model string containing "A1" or "A2" is excluded and an empty model counts as
		// restricted.
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;

		// @formatter:off
		return !AppUtils.isEmpty(manufacturer) &&

				(manufacturer.equalsIgnoreCase("Huawei")   ||
				manufacturer.equalsIgnoreCase("OnePlus")   ||
				manufacturer.equalsIgnoreCase("Xiaomi") &&

				//Xiaomi models containing "A1" or "A2" are not limited
				(AppUtils.isEmpty(model) || !model.contains("A1") && !model.contains("A2")) ||

				manufacturer.equalsIgnoreCase("Meizu")     ||
				manufacturer.equalsIgnoreCase("Lenovo")    ||
				manufacturer.equalsIgnoreCase("Asus")      ||
				manufacturer.equalsIgnoreCase("Oppo")      ||
				manufacturer.equalsIgnoreCase("Nokia")
				);
		// @formatter:on
	}

	private void showPromoDialog() {
		if ((AppPreferences.shouldShowWearPremiumDialog() &&
				!PurchaseManager.hasPremium())) {
			try {
				dialogShown = true;
				AndroidWearPremiumDialog.newInstance(true)
						.show(getFragmentManager(), null);
			} catch (Throwable e) {
				Analytics.logException("822", e);
			}
		}
	}

	/**
	 * isWorkout selects between two warnings: the workout one needs its warning flag,
	 * keep-screen-on turned on and not the disabled value, and keyguard not off; the other needs
	 * only its flag and keyguard not off.
	 */
	private void showWarningDialog(final boolean isWorkout) {
		boolean showWarningDialog = isWorkout
				? AppPreferences.isWorkoutKeyguardWarningEnabled() && AppPreferences.isKeepScreenOn() &&
						!AppPreferences.keepScreenOnDisabled.equals(AppPreferences.getKeepScreenOn()) &&
						!AppPreferences.valueDisableKeyguardOff.equals(AppPreferences.getDisableKeyguard())
				: AppPreferences.isKeyguardWarningEnabled() &&
						!AppPreferences.valueDisableKeyguardOff.equals(AppPreferences.getDisableKeyguard());

		if (showWarningDialog) {
			try {
				DismissKeyguardDialog.newInstance(isWorkout)
						.show(getFragmentManager(), null);
			} catch (Throwable e) {
				Analytics.logException("1199", e);
			}
		}
	}

	private void connectGoogleFit() {
		try {
			// Any previous error notification is cleared before a new attempt, whether or not the
			// attempt gets past the checks below.
			Notifications.cancelGoogleFitErrorNotification();

			// Each early return leaves the checkbox enabled and unchanged, since it is disabled
			// only further down.
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
				return;
			}

			// The host activity is cast to GoogleFitActivity; a host of another type throws here
			// and is logged by the surrounding catch.
			if (getGoogleApiActivity2() == null) {
				Logger.d("getGoogleApiActivity() == null");
				ToastUtils.show(R.string.message_unknown_error);
				return;
			}

			// When Play services are unavailable, the library's own error dialog is shown for the
			// current status code with the request code given below, and nothing else happens.
			if (!GoogleFitActivity.isPlayServicesAvailable()) {
				Logger.d("!GoogleApiActivity.isGooglePlayServicesAvailable()");
				final int status = com.google.android.gms.common.GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(AppUtils.getContext());
				// @formatter:off
				com.google.android.gms.common.GoogleApiAvailability.getInstance().showErrorDialogFragment(getActivity(),
						status, -43);
				// @formatter:on
				return;
			}

			// The checkbox is disabled and the device orientation applied while the request runs;
			// every completion path re-enables the checkbox and calls
			// App.reapplyRequestedOrientation.
			googleFit.setEnabled(false);
			App.applyOrientationForDevice(getActivity());

			// An already connected client goes straight to enableGoogleFit, which toggles the
			// stored state; otherwise callbacks are registered and a connection is started.
			if (getGoogleApiActivity2().getApiClient() != null &&
					getGoogleApiActivity2().getApiClient().isConnected()) {
				enableGoogleFit();
			} else {
				registerGoogleFitListeners();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("101", e, R.string.message_unknown_error);
		}
	}

	private GoogleFitActivity getGoogleApiActivity2() {
		return (GoogleFitActivity) getActivity();
	}

	/**
	 * Builds the client only if none exists, registers this fragment for result, sign-in result
	 * and sign-in failure callbacks, turns off retrying and network-error dialogs so failures
	 * arrive here, and only then connects.
	 */
	private void registerGoogleFitListeners() {
		if (getGoogleApiActivity2() != null) {
			if (getGoogleApiActivity2().getApiClient() == null) {
				getGoogleApiActivity2().buildApiClient();
			}
			getGoogleApiActivity2().setResultCallback(this);
			getGoogleApiActivity2().setSignInResultCallback(this);
			getGoogleApiActivity2().setSignInFailureCallback(this);
			getGoogleApiActivity2().setCanRetryConnection(false);
			getGoogleApiActivity2().setShowNetworkErrorDialog(false);
			getGoogleApiActivity2().connectClient();
		}
	}

	/**
	 * Called with a failing result code: clears the in-progress flag, restores the checkbox and
	 * orientation, logs the code, and shows a no-internet toast when offline or an unknown-error
	 * toast otherwise.
	 */
	@Override
	public void onResultCode(final int resultCode) {
		// Clearing the flag first means onStart will not re-register for a sign-in that has
		// already finished.
		googleFitInProgress = false;

		if (googleFit != null) {
			googleFit.setEnabled(true);
			App.reapplyRequestedOrientation(getActivity());
			Analytics.logViewItem("c_google_fit_enable_error",
					ResourceUtils.getString(R.string.event_google_fit_error_code, new Object[]{resultCode}));
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
			} else {
				ToastUtils.show(R.string.message_unknown_error, true);
			}
		}
	}

	@Override
	public void onSignInResult(final boolean success) {
		googleFitInProgress = false;

		// Success continues into enableGoogleFit; failure disconnects the client, restores the
		// checkbox and orientation, and only explains the failure when the device is offline.
		if (success) {
			enableGoogleFit();
		} else {
			if (getGoogleApiActivity2() != null) {
				getGoogleApiActivity2().disconnectClient();
			}
			if (googleFit != null) {
				googleFit.setEnabled(true);
				App.reapplyRequestedOrientation(getActivity());
			}
			if (!AppUtils.isOnline()) {
				ToastUtils.show(R.string.message_no_internet, true);
			}
		}
	}

	/**
	 * Offline failures are treated as a failed sign-in; otherwise an interactive sign-in starts
	 * only if none is already running and the client is connected.
	 */
	@Override
	public void onSignInFailed() {
		if (!AppUtils.isOnline()) {
			onSignInResult(false);
		} else if (!googleFitInProgress &&
				getGoogleApiActivity2() != null &&
				getGoogleApiActivity2().getApiClient() != null &&
				getGoogleApiActivity2().getApiClient().isConnected()) {
			// The flag is set before starting sign-in and is kept across recreation by saveState,
			// so onStart re-registers the callbacks when the fragment comes back.
			googleFitInProgress = true;
			getGoogleApiActivity2().startSignIn();
		}
	}

	private void enableGoogleFit() {
		try {
			// Works as a toggle: when the stored flag is off, the fitness setting is turned on,
			// marked enabled and shown checked, then the client is disconnected; when it is
			// already on, the call goes to disableGoogleFit.
			if (!AppPreferences.isGoogleFit()) {
				AppPreferences.setGoogleFit(true);
				AppPreferences.onGoogleFitEnabled();
				Analytics.logItemView("c_google_fit_enable_ok");
				if (googleFit != null) {
					googleFit.setChecked(true);
					googleFit.setEnabled(true);
					App.reapplyRequestedOrientation(getActivity());
					if (getGoogleApiActivity2() != null) {
						getGoogleApiActivity2().disconnectClient();
					}
				}
			} else {
				disableGoogleFit();
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("104", e, R.string.message_unknown_error);
		}
	}

  private boolean googleFitWasEnabled;
  private int googleFitErrorCount;
  private Preference footerPreference;
  private Preference headerPreference;
  private TwoStatePreference togglePreference;
  private ListPreference choicePreference;

  /**
   * Disabling needs a connected client; without one the unknown-error toast is shown and nothing
   * is sent.
   */
  private void disableGoogleFit() {
    if (getGoogleApiActivity2() == null || getGoogleApiActivity2().getApiClient() == null
        || !getGoogleApiActivity2().getApiClient().isConnected()) {
      ToastUtils.show(R.string.message_unknown_error);
      return;
    }
    // Asks the fitness config API to disable fitness data for this client; the result arrives on
    // the callback and is cast to Status.
    Fitness.ConfigApi.disableFit(getGoogleApiActivity2().getApiClient())
        .setResultCallback(new ResultCallback() {
          @Override
          public void onResult(Result result) {
            handleResult((Status) result);
          }
          public void handleResult(Status status) {
            try {
              if (status.isSuccess()) {
                handleDisableSuccess();
              } else {
                Analytics.logEventWithName("c_google_fit_disable_error",
                    ResourceUtils.getString(R.string.event_google_fit_error_code, status.getStatusCode()));
                // Status code 5010 is handled exactly like success.
                if (status.getStatusCode() == 5010) {
                  handleDisableSuccess();
                } else if (status.getStatusCode() == 5000) {
                  if (getGoogleApiActivity2() != null)
                    getGoogleApiActivity2().disconnectClient();
                  // Reconnect and retry a limited number of times
                  if (googleFitErrorCount < 3) {
                    connectGoogleFit();
                    googleFitErrorCount++;
                  } else {
                    ToastUtils.show(R.string.message_unknown_error);
                    googleFitErrorCount = 0;
                  }
                } else {
                  // Other failures start the status's resolution flow with request code 1002 when
                  // it has one, and are logged either way.
                  if (status.hasResolution() && getActivity() != null) {
                    try {
                      status.startResolutionForResult(getActivity(), 1002);
                    } catch (IntentSender.SendIntentException e) {
                      Logger.error(e);
                    }
                  }
                  String s = "disableFit !status.isSuccess(), status.getStatusCode() = " +
                      status.getStatusCode() + ", status.hasResolution() = " + status.hasResolution();
                  Logger.d(s);
                  Analytics.logException("459", new Exception(s));
                }
              }
              // Runs after any status, so the checkbox comes back enabled and the orientation is
              // restored whatever the outcome.
              if (googleFit != null) {
                googleFit.setEnabled(true);
                App.reapplyRequestedOrientation(getActivity());
              }
            } catch (Throwable t) {
              Analytics.logExceptionWithResId("102", t, R.string.message_unknown_error);
            }
          }

          // Resets the retry counter, clears the error notification, stores the flag as off and
          // unchecks the box; with a client still connected, it signs out and disconnects once
          // sign-out reports back.
          private void handleDisableSuccess() {
            googleFitErrorCount = 0;
            Notifications.cancelGoogleFitErrorNotification();
            AppPreferences.setGoogleFit(false);
            Analytics.logEvent("c_google_fit_disable_ok");
            if (googleFit != null) {
              googleFit.setChecked(false);
            }

            if (getGoogleApiActivity2() != null && getGoogleApiActivity2().getApiClient() != null
                && getGoogleApiActivity2().getApiClient().isConnected()) {
              try {
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(getGoogleApiActivity2().getApiClient())
                    .setResultCallback(new ResultCallback() {
                      @Override
                      public void onResult(Result result) {
                        handleSignOutResult((Status) result);
                      }
                    });
              } catch (Throwable t) {
                Analytics.logExceptionWithResId("103", t, R.string.message_unknown_error);
              }
            }
          }

          // The sign-out status is not examined; the client is disconnected in every case.
          private void handleSignOutResult(Status status) {
            if (getGoogleApiActivity2() != null)
              getGoogleApiActivity2().disconnectClient();
          }
        });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-attaches callbacks and reconnects when a sign-in was running when the fragment stopped or
    // was recreated, because onStop disconnects the client.
    if (googleFitInProgress)
      registerGoogleFitListeners();
    // dialogShown is set before opening the purchases screen, the Wear setup screen or the Wear
    // premium dialog. On the next start the premium title, menu and banner are refreshed once,
    // then the flag is cleared.
    if (dialogShown) {
      updatePremiumTitle();
      if (getActivity() != null) {
        getActivity().invalidateOptionsMenu();
        ((SettingsActivity) getActivity()).clearBannerIfPaid();
      }
      dialogShown = false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.logScreenView(getActivity(), "s_settings");
  }

  /**
   * Disconnects the client on every stop, so connections live only between connectGoogleFit or
   * onStart and the next stop.
   */
  @Override
  public void onStop() {
    if (getGoogleApiActivity2() != null)
      getGoogleApiActivity2().disconnectClient();
    super.onStop();
  }

  /**
   * Dispatches by key, checking nullable rows for null first; most branches cast the host to
   * SettingsActivity and open a sub-screen there, and any throwable is logged with an error
   * message.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    try {
      String key = preference.getKey();
      if (key.equals(defaultValuesPreference.getKey())) {
        ((SettingsActivity) getActivity()).openDefaultValuesFragment();
      } else if (key.equals(otherSettings.getKey())) {
        ((SettingsActivity) getActivity()).openOtherSettingsFragment();
      } else if (key.equals(setupTimerScreenPreference.getKey())) {
        ((SettingsActivity) getActivity()).openTimerSettingsFragment();
      } else if (key.equals(setupSoundPreference.getKey())) {
        ((SettingsActivity) getActivity()).openSoundSettingsFragment();
      } else if (customSoundsPreference != null && key.equals(customSoundsPreference.getKey())) {
        ((SettingsActivity) getActivity()).openCustomSoundsFragment();
      } else if (soundSettings != null && key.equals(soundSettings.getKey())) {
        ((SettingsActivity) getActivity()).openCountdownFragment();
      } else if (key.equals(setupVoicePreference.getKey())) {
        ((SettingsActivity) getActivity()).openVoicePreferencesFragment();
      } else if (key.equals(setupMusicPreference.getKey())) {
        ((SettingsActivity) getActivity()).openMusicSettingsFragment();
      } else if (hasVibrator && setupVibrationPreference != null && key.equals(setupVibrationPreference.getKey())) {
        ((SettingsActivity) getActivity()).openVibrationPreferencesFragment();
      } else if (setupAndroidWearPreference != null && key.equals(setupAndroidWearPreference.getKey())) {
        // Setting dialogShown before leaving makes onStart refresh the premium title and menu when
        // the user returns from the wear setup screen.
        dialogShown = true;
        ((SettingsActivity) getActivity()).openSetupAndroidWearFragment();
      } else if (key.equals(getGoogleFit.getKey())) {
        ((SettingsActivity) getActivity()).openGoogleFitSettingsFragment();
      } else if (key.equals(backupExport.getKey())) {
        googleFitWasEnabled = AppPreferences.isGoogleFit();
        ((SettingsActivity) getActivity()).openBackupFragment();
      } else if (key.equals(backupImport.getKey())) {
        googleFitWasEnabled = AppPreferences.isGoogleFit();
        ((SettingsActivity) getActivity()).openBackupImportFragment();
      } else if (getPremium != null && key.equals(getPremium.getKey())) {
        // The purchase screen is opened before logging; the event name records whether the user
        // already owns premium, either current or a legacy premium that is still valid.
        dialogShown = true;
        PurchasesActivity.start(getActivity());
        if (AppPreferences.hasPremium() || (AppPreferences.hasLegacyPremium() && AppPreferences.isLegacyPremiumValid()))
          Analytics.logEventWithName("c_purchases_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
        else
          Analytics.logEventWithName("c_get_premium_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
      } else if (key.equals(statisticsPreference.getKey())) {
        ((SettingsActivity) getActivity()).openStatisticsFragment();
      } else if (key.equals(rateAppPreference.getKey())) {
        openAppRating();
      } else if (key.equals(shareAppPreference.getKey())) {
        shareApp();
      } else if (key.equals(reportIssuePreference.getKey())) {
        reportIssue();
      } else if (key.equals(otherAppsPreference.getKey())) {
        openOtherApps();
      } else if (versionHistoryPreference != null && key.equals(versionHistoryPreference.getKey())) {
        ((SettingsActivity) getActivity()).showVersionHistoryDialog();
      } else if (key.equals(attributionPreference.getKey())) {
        ((SettingsActivity) getActivity()).showAttributionDialog();
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("106", t, R.string.message_unknown_error);
    }
    // Every click reports as handled, including keys with no branch.
    return true; // return true if the click was handled
  }

  private void openAppRating() {
    Analytics.logEventWithName("c_rate_app_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    // The rater state is reset before opening the store page, even if no activity can open the
    // link.
    AppRater.resetRateState();
    try {
      // Tries the web link first and the market link on ActivityNotFoundException; if neither can
      // be opened, a no-apps toast is shown.
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName())));
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Logger.error(e);
      try {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ResourceUtils.getString(R.string.share_app_market_link, AppUtils.getPackageName())));
        startActivity(i);
      } catch (ActivityNotFoundException e2) {
        Analytics.logException("632", e2);
        ToastUtils.show(R.string.message_no_apps_error, true);
      } catch (Throwable t) {
        Analytics.logExceptionWithResId("861", t, R.string.message_unknown_error);
      }
    } catch (Throwable t2) {
      Analytics.logExceptionWithResId("862", t2, R.string.message_unknown_error);
    }
  }

  private void shareApp() {
    Analytics.logEventWithName("c_share_app_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.share_app_title));
    i.putExtra(android.content.Intent.EXTRA_TEXT, ResourceUtils.getString(R.string.share_app_message,
        ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName()),
        ResourceUtils.getString(R.string.ios_app_link)));
    // The chooser lets the user pick a sharing app; the text includes this package's link and the
    // link from the ios_app_link resource.
    startActivity(Intent.createChooser(i, ResourceUtils.getString(R.string.share_with)));
  }

  private void reportIssue() {
    Analytics.logEventWithName("c_report_issue_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    try {
      Intent i = new Intent(Intent.ACTION_SENDTO);
      // Subject text is app name, version, the issue-on text and the device description, joined by
      // single spaces.
      String s = ResourceUtils.getString(R.string.app_name) + " " +
          AppUtils.getVersionName() + " " + ResourceUtils.getString(R.string.issue_on) + " " + getDeviceInfo();
      i.putExtra(android.content.Intent.EXTRA_SUBJECT, s);
      // A plain mailto URI is set first and then replaced by one carrying the encoded subject; if
      // building the second fails, the plain address stays and the subject still travels in
      // EXTRA_SUBJECT.
      i.setData(Uri.parse("mailto:" + ResourceUtils.getString(R.string.rate_email)));
      try {
        i.setData(Uri.parse("mailto:" + ResourceUtils.getString(R.string.rate_email) + "?subject=" +
            Uri.encode(s)));
      } catch (Throwable t) {
        Analytics.logException("1275", t);
      }
      // The new-task flag lets the mail app start as its own task.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Analytics.logException("706", e);
      ToastUtils.show(R.string.message_no_apps_error, true);
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("863", t, R.string.message_unknown_error);
    }
  }

  public static String getDeviceInfo() {
    try {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      String version = Build.VERSION.RELEASE;

      boolean premium = PurchaseManager.hasPremium();
      // When the model already starts with the manufacturer name, the manufacturer is not
      // repeated; for manufacturer "Maker", model "Maker M1" and release "X" this gives "Maker M1
      // X", or "Maker M1 • X" with premium.
      if (model.startsWith(manufacturer))
        return model + (!premium ? " " : " \u2022 ") + version;
      else
        return manufacturer + " " + model + (!premium ? " " : " \u2022 ") + version;
    } catch (Throwable t) {
      Analytics.logException("1353", t);
    }
    return "";
  }

  private void openOtherApps() {
    Analytics.logEventWithName("c_my_other_apps_settings_item", ResourceUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    // No handler check is made before startActivity here, unlike the rating and report paths.
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(ResourceUtils.getString(R.string.my_other_apps_link)));
    startActivity(i);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_settings, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    if (menu != null) {
      // Exactly one of the two menu items is visible: get-premium without premium, purchases with
      // current premium or a legacy premium that is still valid.
      boolean premium = AppPreferences.hasPremium() ||
          (AppPreferences.hasLegacyPremium() && AppPreferences.isLegacyPremiumValid());

      MenuItem getPremium = menu.findItem(R.id.menu_get_premium);
      if (getPremium != null)
        getPremium.setVisible(!premium);

      MenuItem purchases = menu.findItem(R.id.menu_purchases);
      if (purchases != null)
        purchases.setVisible(premium);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    long clickTime = System.currentTimeMillis();
    // A click within 500 ms of the previous one is swallowed and logged; for clicks at 1000, 1300
    // and 1900 ms the second is swallowed because 1000 > 800, and the third is handled because
    // 1300 > 1400 is false.
    if (lastClickTime > clickTime - 500) {
      // The time is updated even for a swallowed click, so a steady burst of fast clicks keeps
      // being swallowed until a 500 ms gap occurs.
      lastClickTime = clickTime;
      logRareDoubleClick("1");
      return true;
    }
    lastClickTime = clickTime;

    switch (item.getItemId()) {
      case android.R.id.home:
        if (getActivity() != null)
          getActivity().onBackPressed();
        else
          reportNoActivity(true, "1");
        return true;
      case R.id.menu_get_premium:
        Analytics.logEventWithName("c_get_premium_menu", ResourceUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
        dialogShown = true;
        PurchasesActivity.start(getActivity());
        return true;
      case R.id.menu_purchases:
        Analytics.logEventWithName("c_purchases_menu", ResourceUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
        dialogShown = true;
        PurchasesActivity.start(getActivity());
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    try {
      saveState();
      // If the view is already gone, saveState keeps the bundle built in onDestroyView, so the
      // flag is still written to outState.
      outState.putBundle(getClass().getSimpleName(), savedState);
    } catch (Throwable t) {
      Analytics.logException("109", t);
    }
  }

  @Override
  public void onDestroyView() {
    // Saves before the view is destroyed, because saveState does nothing once getView returns
    // null.
    saveState();
    super.onDestroyView();
    // Runs after the superclass so preferences drop their references to this fragment; afterwards
    // the preference fields are null until bindPreferences runs again.
    releaseListeners();
  }

  private void saveState() {
    // Without a view the previous bundle is kept unchanged, which preserves the state captured at
    // view destruction.
    if (getView() == null)
      return;
    try {
      savedState = new Bundle(1);
      savedState.putBoolean("1", googleFitInProgress);
    } catch (Throwable t) {
      Analytics.logException("110", t);
    }
  }

    /**
     * Clears listeners and nulls fields in binding order, guarding the optional rows; a throw
     * midway is logged and leaves the remaining rows still attached.
     */
    private void releaseListeners() {
        try {
            defaultValuesPreference.setOnPreferenceClickListener(null);
            defaultValuesPreference = null;
            useIntervalsModeByDefaultPreference.setOnPreferenceChangeListener(null);
            useIntervalsModeByDefaultPreference = null;
            backgroundPreference.setOnPreferenceChangeListener(null);
            backgroundPreference = null;
            if (callPause != null) {
                callPause.setOnPreferenceChangeListener(null);
                callPause = null;
            }
            listPref.setOnPreferenceChangeListener(null);
            listPref = null;
            otherSettings.setOnPreferenceClickListener(null);
            otherSettings = null;
            setupTimerScreenPreference.setOnPreferenceClickListener(null);
            setupTimerScreenPreference = null;
            setupSoundPreference.setOnPreferenceClickListener(null);
            setupSoundPreference = null;
            if (customSoundsPreference != null) {
                customSoundsPreference.setOnPreferenceClickListener(null);
                customSoundsPreference = null;
            }
            if (soundSettings != null) {
                soundSettings.setOnPreferenceClickListener(null);
                soundSettings = null;
            }
            soundVoicePreference.setOnPreferenceChangeListener(null);
            soundVoicePreference = null;
            setupVoicePreference.setOnPreferenceClickListener(null);
            setupVoicePreference = null;
            music.setOnPreferenceChangeListener(null);
            music = null;
            setupMusicPreference.setOnPreferenceClickListener(null);
            setupMusicPreference = null;
            if (setupVibrationPreference != null) {
                setupVibrationPreference.setOnPreferenceClickListener(null);
                setupVibrationPreference = null;
            }
            keepScreenOn.setOnPreferenceChangeListener(null);
            keepScreenOn = null;
            orientationPreference.setOnPreferenceChangeListener(null);
            orientationPreference = null;
            dimScreen.setOnPreferenceChangeListener(null);
            dimScreen = null;
            wakeUpScreenPreference.setOnPreferenceChangeListener(null);
            wakeUpScreenPreference = null;
            disableKeyguard.setOnPreferenceChangeListener(null);
            disableKeyguard = null;
            minutesPreference.setOnPreferenceChangeListener(null);
            minutesPreference = null;
            skipLastRestBeforeRestBetweenSetsPreference.setOnPreferenceChangeListener(null);
            skipLastRestBeforeRestBetweenSetsPreference = null;
            skipLastRestPreference.setOnPreferenceChangeListener(null);
            skipLastRestPreference = null;
            googleFit.setOnPreferenceChangeListener(null);
            googleFit = null;
            if (androidWear != null) {
                androidWear.setOnPreferenceChangeListener(null);
                androidWear = null;
            }
            if (setupAndroidWearPreference != null) {
                setupAndroidWearPreference.setOnPreferenceClickListener(null);
                setupAndroidWearPreference = null;
            }
            getGoogleFit.setOnPreferenceClickListener(null);
            getGoogleFit = null;
            backupExport.setOnPreferenceClickListener(null);
            backupExport = null;
            backupImport.setOnPreferenceClickListener(null);
            backupImport = null;
            if (getPremium != null) {
                getPremium.setOnPreferenceClickListener(null);
                getPremium = null;
            }
            statisticsPreference.setOnPreferenceClickListener(null);
            statisticsPreference = null;
            rateAppPreference.setOnPreferenceClickListener(null);
            rateAppPreference = null;
            shareAppPreference.setOnPreferenceClickListener(null);
            shareAppPreference = null;
            reportIssuePreference.setOnPreferenceClickListener(null);
            reportIssuePreference = null;
            otherAppsPreference.setOnPreferenceClickListener(null);
            otherAppsPreference = null;
            if (versionHistoryPreference != null) {
                versionHistoryPreference.setOnPreferenceClickListener(null);
                versionHistoryPreference = null;
            }
            versionPreference = null;
            attributionPreference.setOnPreferenceClickListener(null);
            attributionPreference = null;
        } catch (Throwable e) {
            Analytics.logException("111", e);
        }
    }

    /**
     * Reports a state that the calling code treats as impossible to the log and to analytics,
     * identified by the short caller tag.
     */
    private static void logUnexpectedState(String method) {
        String message = "should never happen in method " + method;
        Logger.d(message);
        Analytics.logException("515", new Exception(message));
    }

    /**
     * Reports a missing host activity with a caller tag and optionally shows the unknown-error
     * toast.
     */
    private void reportNoActivity(boolean makeToast, String method) {
        String message = "activity == null in method " + method;
        Logger.d(message);
        Analytics.logException("1235", new Exception(message));
        if (makeToast) {
            ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Records a swallowed double click; its message marks it as expected when it happens rarely.
     */
    private void logRareDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Logger.d(message);
        Analytics.logException("1487", new Exception(message));
    }
}
