package com.lordaria.tabatatimer.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.common.ResUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;

public class SettingsFragment extends PreferenceFragment implements
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
    GoogleFitActivity.SignInFailureCallback, GoogleFitActivity.ActivityResultCallback,
    GoogleFitActivity.SignInResultCallback {

  private Preference backupExport;

  private Preference backupImport;

  private Bundle savedState;

  private boolean googleFitWasEnabled;

  private int googleFitErrorCount;

  private long lastClickTime;

  private  boolean googleFitInProgress;

  private Preference rateAppPreference;

  private Preference getPremium;

  private Preference languagePref;

  private Preference privacyPolicyPreference;

  private Preference feedbackPreference;

  private Preference licensesPreference;

  private Preference aboutPreference;

  private Preference backupPref;

  private Preference footerPreference;

  private Preference aboutPref;

  private boolean hasVibrator;

  private boolean dialogShown;

  private Preference checkUpdatesPreference;

  private Preference headerPreference;

  private Preference otherSettings;

  private Preference importPreference;

  private Preference exportPreference;

  private Preference adsPref;

  private Preference soundSettings;

  private TwoStatePreference togglePreference;

  private Preference clearHistoryPreference;

  private Preference confirmationsPreference;

  private Preference restorePurchasesPref;

  private ListPreference choicePreference;

  private Preference ledPreference;

  private TwoStatePreference googleFit;

  /**
   * Turns off Google Fit through the fitness config API, then signs out and disconnects on
   * success.
   */
  private void disableGoogleFit() {
    // Needs an activity whose client is present and passes its check; otherwise only an error
    // toast is shown and nothing is disabled.
    if (getGoogleApiActivity() == null || getGoogleApiActivity().getApiClient() == null
        || !getGoogleApiActivity().getApiClient().g()) {
      ToastUtils.show(R.string.message_unknown_error);
      return;
    }
    Fitness.ConfigApi.disableFit(getGoogleApiActivity().getApiClient())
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
                Analytics.logEvent("c_google_fit_disable_error",
                    ResUtils.getString(R.string.event_google_fit_error_code, status.getStatusCode()));
                // Status code 5010 takes the same path as a successful disable, so the preference
                // and the switch still end up turned off.
                if (status.getStatusCode() == 5010) {
                  handleDisableSuccess();
                } else if (status.getStatusCode() == 5000) {
                  if (getGoogleApiActivity() != null)
                    getGoogleApiActivity().disconnectClient();
                  // Reconnect and retry a limited number of times
                  if (googleFitErrorCount < 3) {
                    connectGoogleFit();
                    googleFitErrorCount++;
                  } else {
                    ToastUtils.show(R.string.message_unknown_error);
                    googleFitErrorCount = 0;
                  }
                } else {
                  if (status.hasResolution() && getActivity() != null) {
                    try {
                      status.startResolutionForResult(getActivity(), 1002);
                    } catch (IntentSender.SendIntentException e) {
                      Logger.logThrowable(e);
                    }
                  }
                  String s = "disableFit !status.isSuccess(), status.getStatusCode() = " +
                      status.getStatusCode() + ", status.hasResolution() = " + status.hasResolution();
                  Logger.logMessage(s);
                  Analytics.logException("459", new Exception(s));
                }
              }
              // Runs after every outcome, failures included, so the switch is re-enabled after
              // each completed disable attempt.
              if (googleFit != null) {
                googleFit.setEnabled(true);
                App.updateGoogleFitState(getActivity());
              }
            } catch (Throwable t) {
              // Any throwable in the result handling is reported with a generic error instead of
              // escaping the callback.
              Analytics.logException("102", t, R.string.message_unknown_error);
            }
          }

          private void handleDisableSuccess() {
            googleFitErrorCount = 0;
            Notifications.onGoogleFitDisabled();
            AppPreferences.setGoogleFitEnabled(false);
            Analytics.logEvent("c_google_fit_disable_ok");
            if (googleFit != null) {
              googleFit.setChecked(false);
            }

            // Sign-out is only attempted when the client is still present and passes its check;
            // the disable itself stands either way.
            if (getGoogleApiActivity() != null && getGoogleApiActivity().getApiClient() != null
                && getGoogleApiActivity().getApiClient().g()) {
              try {
                com.google.android.gms.auth.api.a_2.h.c(getGoogleApiActivity().getApiClient())
                    .setResultCallback(new ResultCallback() {
                      @Override
                      public void onResult(Result result) {
                        handleSignOutResult((Status) result);
                      }
                    });
              } catch (Throwable t) {
                Analytics.logException("103", t, R.string.message_unknown_error);
              }
            }
          }

          private void handleSignOutResult(Status status) {
            if (getGoogleApiActivity() != null)
              getGoogleApiActivity().disconnectClient();
          }
        });
  }

  @Override
  public void onStart() {
    super.onStart();
    // googleFitInProgress is kept across view recreation by saveState, so the listeners are
    // registered again when the fragment restarts during an unfinished Fit operation.
    if (googleFitInProgress)
      registerGoogleFitListeners();
    // dialogShown is set before opening the purchases screen or the entry under ledPreference. On
    // the next start the premium title, menu and banner are refreshed once, then the flag is
    // cleared.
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
    Analytics.logScreen(getActivity(), "s_settings");
  }

  @Override
  public void onStop() {
    // The client is disconnected on each stop, before the superclass stop runs.
    if (getGoogleApiActivity() != null)
      getGoogleApiActivity().disconnectClient();
    super.onStop();
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    try {
      String key = preference.getKey();
      // Preferences checked for null first are optional; the others must be present, or the lookup
      // throws and lands in the catch below.
      if (key.equals(checkUpdatesPreference.getKey())) {
        ((SettingsActivity) getActivity()).trySilentSignIn();
      } else if (key.equals(otherSettings.getKey())) {
        ((SettingsActivity) getActivity()).notifySignInFailure();
      } else if (key.equals(importPreference.getKey())) {
        ((SettingsActivity) getActivity()).openVoiceFragment();
      } else if (key.equals(exportPreference.getKey())) {
        ((SettingsActivity) getActivity()).openDisplayFragment();
      } else if (adsPref != null && key.equals(adsPref.getKey())) {
        ((SettingsActivity) getActivity()).openCustomSoundsFragment();
      } else if (soundSettings != null && key.equals(soundSettings.getKey())) {
        ((SettingsActivity) getActivity()).openCountdownFragment();
      } else if (key.equals(clearHistoryPreference.getKey())) {
        ((SettingsActivity) getActivity()).openRestFragment();
      } else if (key.equals(confirmationsPreference.getKey())) {
        ((SettingsActivity) getActivity()).openReminderFragment();
      } else if (hasVibrator && restorePurchasesPref != null && key.equals(restorePurchasesPref.getKey())) {
        ((SettingsActivity) getActivity()).openWarmupFragment();
      } else if (ledPreference != null && key.equals(ledPreference.getKey())) {
        dialogShown = true;
        ((SettingsActivity) getActivity()).openVibrationFragment();
      } else if (key.equals(rateAppPreference.getKey())) {
        ((SettingsActivity) getActivity()).openLanguageFragment();
      } else if (key.equals(backupExport.getKey())) {
        // Snapshot of the Fit setting taken before the next screen opens.
        googleFitWasEnabled = AppPreferences.isGoogleFitEnabled();
        ((SettingsActivity) getActivity()).openBackupFragment();
      } else if (key.equals(backupImport.getKey())) {
        googleFitWasEnabled = AppPreferences.isGoogleFitEnabled();
        ((SettingsActivity) getActivity()).openColorsFragment();
      } else if (getPremium != null && key.equals(getPremium.getKey())) {
        dialogShown = true;
        PurchasesActivity.start(getActivity());
        // Same premium rule as onPrepareOptionsMenu: current premium, or legacy premium that is
        // still valid. Only the analytics event name differs.
        if (AppPreferences.isPremium() || (AppPreferences.hasLegacyPremium() && AppPreferences.isLegacyPremiumValid()))
          Analytics.logEvent("c_purchases_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
        else
          Analytics.logEvent("c_get_premium_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
      } else if (key.equals(languagePref.getKey())) {
        ((SettingsActivity) getActivity()).openAboutFragment();
      } else if (key.equals(privacyPolicyPreference.getKey())) {
        openAppRating();
      } else if (key.equals(feedbackPreference.getKey())) {
        shareApp();
      } else if (key.equals(licensesPreference.getKey())) {
        reportIssue();
      } else if (key.equals(aboutPreference.getKey())) {
        openOtherApps();
      } else if (backupPref != null && key.equals(backupPref.getKey())) {
        ((SettingsActivity) getActivity()).showInfoDialog();
      } else if (key.equals(aboutPref.getKey())) {
        ((SettingsActivity) getActivity()).showConfirmDialog();
      }
    } catch (Throwable t) {
      Analytics.logException("106", t, R.string.message_unknown_error);
    }
    // Always true, even for unmatched keys or after an exception, so the click is always treated
    // as consumed.
    return true; // return true if the click was handled
  }



  private void openAppRating() {
    Analytics.logEvent("c_rate_app_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    AppRater.markAsRated();
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(ResUtils.getString(R.string.share_app_link, AppUtils.getPackageName())));
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Logger.logThrowable(e);
      try {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ResUtils.getString(R.string.share_app_market_link, AppUtils.getPackageName())));
        startActivity(i);
      } catch (ActivityNotFoundException e2) {
        Analytics.logException("632", e2);
        ToastUtils.show(R.string.message_no_apps_error, true);
      } catch (Throwable t) {
        Analytics.logException("861", t, R.string.message_unknown_error);
      }
    } catch (Throwable t2) {
      Analytics.logException("862", t2, R.string.message_unknown_error);
    }
  }

  private void shareApp() {
    Analytics.logEvent("c_share_app_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    Intent i = new Intent(android.content.Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(android.content.Intent.EXTRA_SUBJECT, ResUtils.getString(R.string.share_app_title));
    i.putExtra(android.content.Intent.EXTRA_TEXT, ResUtils.getString(R.string.share_app_message,
        ResUtils.getString(R.string.share_app_link, AppUtils.getPackageName()),
        ResUtils.getString(R.string.ios_app_link)));
    startActivity(Intent.createChooser(i, ResUtils.getString(R.string.share_with)));
  }

  private void reportIssue() {
    Analytics.logEvent("c_report_issue_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    try {
      Intent i = new Intent(Intent.ACTION_SENDTO);
      String s = ResUtils.getString(R.string.app_name) + " " +
          AppUtils.getVersionName() + " " + ResUtils.getString(R.string.issue_on) + " " + getDeviceInfo();
      i.putExtra(android.content.Intent.EXTRA_SUBJECT, s);
      // The plain mailto address is set first. If building the subject query fails, this address
      // stays and the subject still travels as the extra.
      i.setData(Uri.parse("mailto:" + ResUtils.getString(R.string.rate_email)));
      try {
        i.setData(Uri.parse("mailto:" + ResUtils.getString(R.string.rate_email) + "?subject=" +
            Uri.encode(s)));
      } catch (Throwable t) {
        Analytics.logException("1275", t);
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (ActivityNotFoundException e) {
      Analytics.logException("706", e);
      ToastUtils.show(R.string.message_no_apps_error, true);
    } catch (Throwable t) {
      Analytics.logException("863", t, R.string.message_unknown_error);
    }
  }

  public static String getDeviceInfo() {
    try {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      String version = Build.VERSION.RELEASE;

      boolean premium = PurchaseManager.hasPremium();
      // Avoids repeating the manufacturer when the model already begins with it. With manufacturer
      // "M", model "M 5" and release "9", this gives "M 5 9", or "M 5 • 9" with premium.
      if (model.startsWith(manufacturer))
        return model + (!premium ? " " : " \u2022 ") + version;
      else
        return manufacturer + " " + model + (!premium ? " " : " \u2022 ") + version;
    } catch (Throwable t) {
      Analytics.logException("1353", t);
    }
    // Returns an empty string on any failure, so callers always get a non-null string.
    return "";
  }

  private void openOtherApps() {
    Analytics.logEvent("c_my_other_apps_settings_item", ResUtils.getString(R.string.event_started_tabatas_count,
        AppPreferences.getStartedTabatasCount()));
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(ResUtils.getString(R.string.my_other_apps_link)));
    startActivity(i);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_settings, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Exactly one of the two purchase items is visible, chosen by the same premium rule used for
    // the settings item.
    if (menu != null) {
      boolean premium = AppPreferences.isPremium() ||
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
    // Clicks within 500 ms of the previous one are swallowed. lastClickTime still moves forward,
    // so steady fast taps keep being ignored. Clicks at 1000, 1400 and 1800 ms: the last two are
    // dropped, each within 500 ms of the one before.
    if (lastClickTime > clickTime - 500) {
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
          reportNullActivity(true, "1");
        return true;
      case R.id.menu_get_premium:
        Analytics.logEvent("c_get_premium_menu", ResUtils.getString(R.string.event_started_tabatas_count,
            AppPreferences.getStartedTabatasCount()));
        dialogShown = true;
        PurchasesActivity.start(getActivity());
        return true;
      case R.id.menu_purchases:
        Analytics.logEvent("c_purchases_menu", ResUtils.getString(R.string.event_started_tabatas_count,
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
      // Stored under the class's simple name. savedState stays null if no view ever existed,
      // because saveState returns early then.
      outState.putBundle(getClass().getSimpleName(), savedState);
    } catch (Throwable t) {
      Analytics.logException("109", t);
    }
  }

  @Override
  public void onDestroyView() {
    // State is captured before the superclass tears down the view, while getView() is still
    // non-null; once the view is gone saveState changes nothing.
    saveState();
    super.onDestroyView();
    releaseListeners();
  }

  /**
   * Only googleFitInProgress is kept, and only while a view exists.
   */
  private void saveState() {
    if (getView() == null)
      return;
    try {
      savedState = new Bundle(1);
      // Key "1" holds googleFitInProgress; any reader of this bundle must use the same key.
      savedState.putBoolean("1", googleFitInProgress);
    } catch (Throwable t) {
      Analytics.logException("110", t);
    }
  }



}
