package com.lordaria.tabatatimer.ui.fragment;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.LocalizedStrings;
import com.lordaria.tabatatimer.util.SoundPlayer2;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.common.Res;
import java.util.Set;

// Settings screen: creates the preferences, hides the ones that do not apply to the device
// and refreshes their summaries.
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.ActivityResultCallback, GoogleFitActivity.SignInResultCallback {
    private static final StringBuilder SHARED_BUILDER = new StringBuilder(8);
    private final StringBuilder builder = new StringBuilder(8);

    // Preferences
    private ListPreference listPref;
    private ListPreference callPause;
    private Preference rateAppPreference;
    private Preference otherSettings;
    private Preference importPreference;
    private Preference exportPreference;
    private Preference soundSettings;
    private Preference clearHistoryPreference;
    private Preference confirmationsPreference;
    private Preference restorePurchasesPref;
    private ListPreference keepScreenOn;
    private ListPreference appPreference;
    private Preference dimScreen;
    private Preference countdownPreference;
    private ListPreference disableKeyguard;
    private Preference ledPreference;
    private Preference displayPreference;
    private Preference backgroundPreference;
    private Preference backupExport;
    private Preference backupImport;
    private Preference getPremium;
    private Preference adsPref;
    private Preference music;
    private Preference alertPreference;
    private Preference cyclesPref;
    private Preference languagePref;
    private Preference androidWear;
    private Preference getGoogleFit;
    private TwoStatePreference keepScreenOnPref;
    private Preference privacyPolicyPreference;
    private Preference feedbackPreference;
    private Preference licensesPreference;
    private Preference aboutPreference;
    private Preference backupPref;
    private Preference restorePref;
    private Preference aboutPref;
    private TwoStatePreference googleFit;
    private TwoStatePreference keepAwakeTogglePreference;

    private boolean googleFitSyncPending;
    private boolean hasVibrator;
    private boolean restoredFlag;
    private Bundle savedState;
    private int storedValue;
    private boolean storedFlag;

    private long lastClickTime;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(getClass().getSimpleName());
            // The saved state is nested under this class's simple name. The flag defaults to false
            // when that bundle or its "1" entry is absent.
            restoredFlag = savedState != null && savedState.getBoolean("1", false);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupActionBar();
        // Any failure while binding or summarising is logged and the view is still returned. A
        // missing preference stops binding at that point, so every preference after it stays
        // unbound and without a summary.
        try {
            bindPreferences();
            updateSummaries();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("84", e, R.string.message_unknown_error);
        }
        return rootView;
    }

    private void setupActionBar() {
        // The host activity must be an AppCompatActivity. This call sits outside the try in
        // onCreateView, so any failure here is not caught there.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Preferences dereferenced without a null check must exist in R.xml.preferences. Only the ones
     * guarded here may be absent or removed.
     */
    private void bindPreferences() {
        rateAppPreference = findPreference(Res.getString(R.string.key_default_values));
        rateAppPreference.setOnPreferenceClickListener(this);

        cyclesPref = findPreference(Res.getString(R.string.key_use_intervals_mode_by_default));
        cyclesPref.setOnPreferenceChangeListener(this);

        alertPreference = findPreference(Res.getString(R.string.key_background));
        alertPreference.setOnPreferenceChangeListener(this);

        callPause = (ListPreference) findPreference(Res.getString(R.string.key_call_pause));
        if (callPause != null) {
            callPause.setOnPreferenceChangeListener(this);
            // This may remove the preference and null callPause, which later summary code checks
            // for.
            removeCallPauseIfNeeded();
        }

        listPref = (ListPreference) findPreference(Res.getString(R.string.key_workouts_list_action));
        listPref.setOnPreferenceChangeListener(this);

        otherSettings = findPreference(Res.getString(R.string.key_other_settings));
        otherSettings.setOnPreferenceClickListener(this);

        importPreference = findPreference(Res.getString(R.string.key_setup_timer_screen));
        importPreference.setOnPreferenceClickListener(this);

        exportPreference = findPreference(Res.getString(R.string.key_setup_sound));
        exportPreference.setOnPreferenceClickListener(this);

        adsPref = findPreference(Res.getString(R.string.key_sound_custom));
        if (adsPref != null) {
            adsPref.setOnPreferenceClickListener(this);
        }

        soundSettings = findPreference(Res.getString(R.string.key_sound_settings));
        if (soundSettings != null) {
            soundSettings.setOnPreferenceClickListener(this);
            // On devices with a fixed volume the stream setting is removed and soundSettings is
            // set to null.
            if (SoundPlayer2.isVolumeFixed()) {
                removeSoundSettings();
            }
        }

        keepScreenOnPref = (TwoStatePreference) findPreference(Res.getString(R.string.key_sound_voice));
        keepScreenOnPref.setOnPreferenceChangeListener(this);

        clearHistoryPreference = findPreference(Res.getString(R.string.key_setup_voice));
        clearHistoryPreference.setOnPreferenceClickListener(this);

        music = findPreference(Res.getString(R.string.key_music));
        music.setOnPreferenceChangeListener(this);

        confirmationsPreference = findPreference(Res.getString(R.string.key_setup_music));
        confirmationsPreference.setOnPreferenceClickListener(this);

        try {
            Vibrator vibrator = (Vibrator) AppUtils.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            // If the lookup throws, hasVibrator stays false and the vibration category is removed
            // below.
            hasVibrator = vibrator != null && vibrator.hasVibrator();
        } catch (Throwable e) {
            Analytics.logException("485", e);
        }

        if (hasVibrator) {
            restorePurchasesPref = findPreference(Res.getString(R.string.key_setup_vibration));
            if (restorePurchasesPref != null) {
                restorePurchasesPref.setOnPreferenceClickListener(this);
            }
        } else {
            // In this branch restorePurchasesPref is never assigned and stays null.
            removeVibrationCategory();
        }

        keepScreenOn = (ListPreference) findPreference(Res.getString(R.string.key_keep_screen_on));
        keepScreenOn.setOnPreferenceChangeListener(this);

        appPreference = (ListPreference) findPreference(Res.getString(R.string.key_orientation));
        appPreference.setOnPreferenceChangeListener(this);

        dimScreen = findPreference(Res.getString(R.string.key_dim_screen));
        dimScreen.setOnPreferenceChangeListener(this);

        countdownPreference = findPreference(Res.getString(R.string.key_wake_up_screen));
        countdownPreference.setOnPreferenceChangeListener(this);

        disableKeyguard = (ListPreference) findPreference(Res.getString(R.string.key_disable_keyguard));
        disableKeyguard.setOnPreferenceChangeListener(this);

        displayPreference = findPreference(Res.getString(R.string.key_minutes));
        displayPreference.setOnPreferenceChangeListener(this);

        keepAwakeTogglePreference = (TwoStatePreference) findPreference(Res.getString(R.string.key_skip_last_rest_before_rest_between_sets));
        keepAwakeTogglePreference.setOnPreferenceChangeListener(this);

        ledPreference = findPreference(Res.getString(R.string.key_skip_last_rest));
        ledPreference.setOnPreferenceChangeListener(this);

        googleFit = (TwoStatePreference) findPreference(Res.getString(R.string.key_google_fit));
        // A pending sync is applied once: the switch takes the stored Google Fit state, then the
        // flag is cleared so later rebinds do not repeat it.
        if (googleFitSyncPending) {
            googleFit.setChecked(AppPreferences.isGoogleFit());
            googleFitSyncPending = false;
        }
        googleFit.setOnPreferenceChangeListener(this);

        androidWear = findPreference(Res.getString(R.string.key_android_wear));
        if (androidWear != null) {
            androidWear.setOnPreferenceChangeListener(this);
        }

        backgroundPreference = findPreference(Res.getString(R.string.key_setup_android_wear));
        if (backgroundPreference != null) {
            backgroundPreference.setOnPreferenceClickListener(this);
        }

        getGoogleFit = findPreference(Res.getString(R.string.key_setup_google_fit));
        getGoogleFit.setOnPreferenceClickListener(this);

        backupExport = findPreference(Res.getString(R.string.key_backup_export));
        backupExport.setOnPreferenceClickListener(this);

        backupImport = findPreference(Res.getString(R.string.key_backup_import));
        backupImport.setOnPreferenceClickListener(this);

        getPremium = findPreference(Res.getString(R.string.key_get_premium));
        // The title is set before the listener. updatePremiumTitle() tolerates a null getPremium.
        updatePremiumTitle();
        getPremium.setOnPreferenceClickListener(this);

        languagePref = findPreference(Res.getString(R.string.key_tabata_statistics));
        languagePref.setOnPreferenceClickListener(this);

        privacyPolicyPreference = findPreference(Res.getString(R.string.key_rate_app));
        privacyPolicyPreference.setOnPreferenceClickListener(this);

        feedbackPreference = findPreference(Res.getString(R.string.key_share_app));
        feedbackPreference.setOnPreferenceClickListener(this);

        licensesPreference = findPreference(Res.getString(R.string.key_report_issue));
        licensesPreference.setOnPreferenceClickListener(this);

        aboutPreference = findPreference(Res.getString(R.string.key_my_other_apps));
        aboutPreference.setOnPreferenceClickListener(this);

        backupPref = findPreference(Res.getString(R.string.key_version_history));
        if (backupPref != null) {
            backupPref.setOnPreferenceClickListener(this);
        }

        // Only its summary (the version name) is set. It has no listener.
        restorePref = findPreference(Res.getString(R.string.key_version));

        aboutPref = findPreference(Res.getString(R.string.key_attribution));
        aboutPref.setOnPreferenceClickListener(this);
    }

    private void updatePremiumTitle() {
        if (getPremium != null) {
            // && binds tighter than ||, so this reads as hasPremium() || (getNeedToShowRate() &&
            // isRateDone()).
            boolean hasPremium = AppPreferences.hasPremium() || AppPreferences.getNeedToShowRate() && AppPreferences.isRateDone();
            getPremium.setTitle(hasPremium ? R.string.title_purchases : R.string.title_get_premium);
            getPremium.setSummary(hasPremium ? R.string.summary_purchases : R.string.summary_get_premium);
        } else {
            Logger.logDebug("getPremium == null");
        }
    }

    private void removeCallPauseIfNeeded() {
        // This is a defensive path. The only shown caller checks for null first, so reaching it is
        // logged as an exception.
        if (callPause == null) {
            Logger.logDebug("removeCallPauseIfNeeded called with callPause == null");
            Analytics.logException("498", new Exception("removeCallPauseIfNeeded called with callPause == null"));
            return;
        }
        // The call-pause option is removed when the device lacks the telephony feature or returns
        // no telephony service.
        if (!AppUtils.hasTelephony() || AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE) == null) {
            try {
                PreferenceCategory category = (PreferenceCategory) findPreference(Res.getString(R.string.key_category_timer));
                if (category != null) {
                    Preference callPausePreference = findPreference(Res.getString(R.string.key_call_pause));
                    if (callPausePreference != null) {
                        category.removePreference(callPausePreference);
                        // Nulling the field marks the option as gone for updateSummaries() and
                        // updateSummary().
                        callPause = null;
                    }
                }
            } catch (Throwable e) {
                Analytics.logException("87", e);
            }
        }
    }

    private void removeSoundSettings() {
        // soundSettings is checked first because only a bound preference is removed. An unbound
        // one is logged instead.
        if (soundSettings == null) {
            Logger.logDebug("removeSoundSettings called with soundSettings == null");
            Analytics.logException("783", new Exception("removeSoundSettings called with soundSettings == null"));
            return;
        }
        try {
            PreferenceCategory category = (PreferenceCategory) findPreference(Res.getString(R.string.key_category_sound));
            if (category != null) {
                Preference soundSettingsPreference = findPreference(Res.getString(R.string.key_sound_settings));
                if (soundSettingsPreference != null) {
                    category.removePreference(soundSettingsPreference);
                    soundSettings = null;
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("132", e, R.string.message_unknown_error);
        }
    }

    private void removeVibrationCategory() {
        try {
            Preference vibrationCategoryPreference = findPreference(Res.getString(R.string.key_category_vibration));
            if (vibrationCategoryPreference != null) {
                // The whole category is removed from the screen root, taking all vibration options
                // with it.
                getPreferenceScreen().removePreference(vibrationCategoryPreference);
            }
        } catch (Throwable e) {
            Analytics.logException("85", e);
        }
    }

    private void updateSummaries() {
        // callPause may have been removed for devices without telephony.
        if (callPause != null) {
            updateSummary(callPause);
        }

        updateSummary(listPref);
        updateSummary(rateAppPreference);
        // These two have enabled-state-dependent summaries and are handled separately from
        // updateSummary().
        updateSkipLastRestSummary();
        updateSummary(otherSettings);
        updateSummary(importPreference);
        updateSummary(exportPreference);
        if (soundSettings != null) {
            updateSummary(soundSettings);
        }
        updateSummary(clearHistoryPreference);
        updateSummary(confirmationsPreference);
        if (hasVibrator && restorePurchasesPref != null) {
            updateSummary(restorePurchasesPref);
        }
        updateSummary(keepScreenOn);
        updateSummary(appPreference);
        updateDimScreenSummary();
        updateSummary(disableKeyguard);
        if (backgroundPreference != null) {
            updateSummary(backgroundPreference);
        }
        updateSummary(getGoogleFit);
        updateSummary(languagePref);
        updateSummary(restorePref);
    }

    private void updateSkipLastRestSummary() {
        if (keepAwakeTogglePreference != null) {
            // Under legacy rest-between-sets this option does not apply, so it is disabled and
            // given a fixed explanatory summary.
            keepAwakeTogglePreference.setEnabled(!AppPreferences.isLegacyRestBetweenSets());
            if (keepAwakeTogglePreference.isEnabled()) {
                // The plain summary is cleared so an unchecked or checked state with no matching
                // text does not fall back to the disabled message.
                keepAwakeTogglePreference.setSummary(null);
                keepAwakeTogglePreference.setSummaryOn(R.string.summary_skip_last_rest_before_rest_between_sets_on);
                keepAwakeTogglePreference.setSummaryOff(R.string.summary_skip_last_rest_before_rest_between_sets_off);
            } else {
                // The on/off summaries are cleared so the plain summary set next is the one shown.
                // While either one is set it takes precedence for its checked state.
                keepAwakeTogglePreference.setSummaryOn(null);
                keepAwakeTogglePreference.setSummaryOff(null);
                keepAwakeTogglePreference.setSummary(R.string.summary_skip_last_rest_before_rest_between_sets_disabled);
            }
        } else {
            logUnexpectedState("3");
        }
    }

    private void updateDimScreenSummary() {
        if (dimScreen != null) {
            String keepScreenOnValue = AppPreferences.getKeepScreenOn();
            // equals is called on the constant, so a null stored value counts as "enabled".
            // Dimming only makes sense when keep-screen-on is not disabled.
            boolean enabled = !AppPreferences.keepScreenOnDisabled.equals(keepScreenOnValue);
            dimScreen.setEnabled(enabled);

            dimScreen.setSummary(enabled ? R.string.summary_dim_screen : R.string.summary_dim_screen_keep_screen_on_disabled);
        } else {
            logUnexpectedState("2");
        }
    }

    private void updateSummary(Preference preference) {
        try {
            String value = "";
            if (preference instanceof ListPreference) {
                // getEntry() returns null when the stored value has no matching entry, and the
                // summary is then cleared.
                value = (String) ((ListPreference) preference).getEntry();
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                value = editTextPreference.getText();
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                // Labels are joined with "; " in the set's iteration order. Values missing from
                // the entries are skipped. For example, values {"x","z"} with entries x→"One",
                // z→"Three" give "One; Three", or "Three; One" depending on iteration order.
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
                // A null or empty stored URI means the silent choice. A URI that RingtoneManager
                // cannot resolve leaves value as "".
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
                // Preferences with no value-based summary are matched by key. Fields that can be
                // null after removal or on devices without a vibrator are null-checked before
                // getKey().
                String key = preference.getKey();
                if (key.equals(rateAppPreference.getKey())) {
                    value = buildTabataSummary();
                } else if (key.equals(otherSettings.getKey())) {
                    value = buildShortcutsSummary();
                } else if (key.equals(importPreference.getKey())) {
                    value = buildTimerSizeSummary();
                } else if (key.equals(exportPreference.getKey())) {
                    value = buildSoundSummary();
                } else if (soundSettings != null && key.equals(soundSettings.getKey())) {
                    value = buildStreamSummary();
                } else if (key.equals(clearHistoryPreference.getKey())) {
                    value = buildVoiceSummary();
                } else if (key.equals(confirmationsPreference.getKey())) {
                    value = buildMusicSummary();
                } else if (hasVibrator && restorePurchasesPref != null && key.equals(restorePurchasesPref.getKey())) {
                    value = buildVibrationSummary();
                } else if (backgroundPreference != null && key.equals(backgroundPreference.getKey())) {
                    value = buildAndroidWearSummary();
                } else if (key.equals(getGoogleFit.getKey())) {
                    value = buildGoogleFitSummary();
                } else if (key.equals(languagePref.getKey())) {
                    value = buildStatisticsText();
                } else if (key.equals(restorePref.getKey())) {
                    value = AppUtils.getVersionName();
                } else {
                    Logger.logDebug("Need to implement summary update for " + preference.getKey());
                }
            }
            // Reached for every branch, so a preference always gets its summary replaced, possibly
            // with "" or null.
            preference.setSummary(value);
        } catch (Throwable e) {
            // On failure the previous summary stays as it was.
            Analytics.logException("89", e);
        }
    }

}
