package com.lordaria.tabatatimer.ui.fragment;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.Utils;

/**
 * Fragment for handling app settings
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.ActivityResultCallback, GoogleFitActivity.SignInResultCallback {
    /**
     * Cached preference references. Each one is detached and nulled in releaseListeners.
     */
    private Preference checkUpdatesPreference;
    private Preference cyclesPref;
    private Preference alertPreference;
    private ListPreference callPause;
    private ListPreference listPref;
    private Preference otherSettings;
    private Preference importPreference;
    private Preference exportPreference;
    private Preference adsPref;
    private Preference soundSettings;
    private TwoStatePreference keepScreenOnPref;
    private Preference clearHistoryPreference;
    private Preference music;
    private Preference confirmationsPreference;
    private Preference restorePurchasesPref;
    private ListPreference keepScreenOn;
    private ListPreference appPreference;
    private Preference dimScreen;
    private Preference countdownPreference;
    private ListPreference disableKeyguard;
    private Preference displayPreference;
    private TwoStatePreference keepAwakeTogglePreference;
    private Preference ledPreference;
    private Preference androidWear;
    private Preference backgroundPreference;
    private TwoStatePreference googleFit;

    private Preference rateAppPreference;
    private Preference backupExport;
    private Preference backupImport;
    private Preference getPremium;
    private Preference languagePref;
    private Preference privacyPolicyPreference;
    private Preference feedbackPreference;
    private Preference licensesPreference;
    private Preference aboutPreference;
    private Preference backupPref;
    private Preference restorePref;
    private Preference aboutPref;

    /**
     * Detaches this fragment as click or change listener from every cached preference and drops
     * each reference, so no preference keeps calling back into the fragment. Only the fields
     * wrapped in a null check are allowed to be unset. If any other field is null, the
     * NullPointerException jumps straight to the catch, and every field after it keeps both its
     * listener and its reference.
     */
    private void releaseListeners() {
        try {
            checkUpdatesPreference.setOnPreferenceClickListener(null);
            checkUpdatesPreference = null;
            cyclesPref.setOnPreferenceChangeListener(null);
            cyclesPref = null;
            alertPreference.setOnPreferenceChangeListener(null);
            alertPreference = null;
            // Null-guarded because this preference may never have been assigned. The same holds
            // for every guarded field below.
            if (callPause != null) {
                callPause.setOnPreferenceChangeListener(null);
                callPause = null;
            }
            listPref.setOnPreferenceChangeListener(null);
            listPref = null;
            otherSettings.setOnPreferenceClickListener(null);
            otherSettings = null;
            importPreference.setOnPreferenceClickListener(null);
            importPreference = null;
            exportPreference.setOnPreferenceClickListener(null);
            exportPreference = null;
            if (adsPref != null) {
                adsPref.setOnPreferenceClickListener(null);
                adsPref = null;
            }
            if (soundSettings != null) {
                soundSettings.setOnPreferenceClickListener(null);
                soundSettings = null;
            }
            keepScreenOnPref.setOnPreferenceChangeListener(null);
            keepScreenOnPref = null;
            clearHistoryPreference.setOnPreferenceClickListener(null);
            clearHistoryPreference = null;
            music.setOnPreferenceChangeListener(null);
            music = null;
            confirmationsPreference.setOnPreferenceClickListener(null);
            confirmationsPreference = null;
            if (restorePurchasesPref != null) {
                restorePurchasesPref.setOnPreferenceClickListener(null);
                restorePurchasesPref = null;
            }
            keepScreenOn.setOnPreferenceChangeListener(null);
            keepScreenOn = null;
            appPreference.setOnPreferenceChangeListener(null);
            appPreference = null;
            dimScreen.setOnPreferenceChangeListener(null);
            dimScreen = null;
            countdownPreference.setOnPreferenceChangeListener(null);
            countdownPreference = null;
            disableKeyguard.setOnPreferenceChangeListener(null);
            disableKeyguard = null;
            displayPreference.setOnPreferenceChangeListener(null);
            displayPreference = null;
            keepAwakeTogglePreference.setOnPreferenceChangeListener(null);
            keepAwakeTogglePreference = null;
            ledPreference.setOnPreferenceChangeListener(null);
            ledPreference = null;
            googleFit.setOnPreferenceChangeListener(null);
            googleFit = null;
            if (androidWear != null) {
                androidWear.setOnPreferenceChangeListener(null);
                androidWear = null;
            }
            if (backgroundPreference != null) {
                backgroundPreference.setOnPreferenceClickListener(null);
                backgroundPreference = null;
            }
            rateAppPreference.setOnPreferenceClickListener(null);
            rateAppPreference = null;
            backupExport.setOnPreferenceClickListener(null);
            backupExport = null;
            backupImport.setOnPreferenceClickListener(null);
            backupImport = null;
            if (getPremium != null) {
                getPremium.setOnPreferenceClickListener(null);
                getPremium = null;
            }
            languagePref.setOnPreferenceClickListener(null);
            languagePref = null;
            privacyPolicyPreference.setOnPreferenceClickListener(null);
            privacyPolicyPreference = null;
            feedbackPreference.setOnPreferenceClickListener(null);
            feedbackPreference = null;
            licensesPreference.setOnPreferenceClickListener(null);
            licensesPreference = null;
            aboutPreference.setOnPreferenceClickListener(null);
            aboutPreference = null;
            if (backupPref != null) {
                backupPref.setOnPreferenceClickListener(null);
                backupPref = null;
            }
            restorePref = null;
            aboutPref.setOnPreferenceClickListener(null);
            aboutPref = null;
        } catch (Throwable e) {
            // Any Throwable is reported under the fixed tag "111" and then swallowed, so a caller
            // never sees a failure from this method.
            Analytics.logException("111", e);
        }
    }

    /**
     * Static because it reads no instance state. The Exception exists only to carry the message
     * into the analytics report and is never thrown.
     */
    private static void logUnexpectedState(String method) {
        String message = "should never happen in method " + method;
        Utils.Logger.d(message);
        Analytics.logException("515", new Exception(message));
    }

    /**
     * Reports a missing activity under its own tag. With makeToast true, the user also sees the
     * generic unknown-error message. With false, the report stays silent for the user.
     */
    private void reportNoActivity(boolean makeToast, String method) {
        String message = "activity == null in method " + method;
        Utils.Logger.d(message);
        Analytics.logException("1235", new Exception(message));
        if (makeToast) {
            // Takes a string resource id, so the toast text follows the app's localization.
            Utils.ToastUtils.show(R.string.message_unknown_error);
        }
    }

    /**
     * Goes through the exception report on purpose, even though the message says a rare occurrence
     * is not an error. Only a high count of these reports points to a real problem.
     */
    private void logRareDoubleClick(String method) {
        String message = "not an error if happens rarely, fast double click in method " + method;
        Utils.Logger.d(message);
        Analytics.logException("1487", new Exception(message));
    }
}
