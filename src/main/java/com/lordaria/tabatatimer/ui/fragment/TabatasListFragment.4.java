package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.TabatasListAdapter;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearLimitDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsSendDialog;
import com.lordaria.tabatatimer.ui.dialog.CreateSequencesDialog;
import com.lordaria.tabatatimer.ui.dialog.CustomizeIntervalsInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.MinutesOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SkipLastRestOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SoundSettingsDialog;
import com.lordaria.tabatatimer.ui.dialog.TaskRemovedDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorDialog;
import com.lordaria.tabatatimer.ui.dialog.WhatsNewDialog;
import com.lordaria.tabatatimer.ui.dialog.WorkoutsListShortcutDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.PromoPolicy;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.colorpicker.ColorPickerContract;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.BackPressHandler;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import java.util.Locale;

public class TabatasListFragment extends Fragment implements
    MenuItem.OnActionExpandListener,
    SearchView.b_2,
    GoogleFitActivity.SignInFailureCallback,
    GoogleFitActivity.SignInResultCallback,
    TabatasListAdapter.OnItemActionListener,
    BackPressHandler,
    ColorPickerContract.ColorPickedListener {

  @BindView(R.id.recyclerView)
  RecyclerView recyclerView;

  private int state;
  private int scrollPosition;
  private int scrollOffset;

  private SearchView searchView;
  private MenuItem searchItem;

  private PopupMenuWrapper popup;
  private PopupMenuWrapper overflowHintOverlay;

  private TabatasListAdapter adapter;
  private RecyclerView.i layoutManager;

  private ValueAnimator expandAnimator;
  private ValueAnimator collapseAnimator;
  private ObjectAnimator pulseAnimator;
  private ObjectAnimator bounceAnimator;

  private androidx.appcompat.app.b_2 confirmDialog;
  private androidx.appcompat.app.b_2 infoDialog;

  private int tabatasCount;

  private boolean dialogPending;
  private boolean dialogsChecked;

  private boolean updateFlowStarted;

  private com.a.e editTooltip;
  private com.a.e startTooltip;

  private com.google.android.play.core.a.b_2 appUpdateManager;
  private com.google.android.play.core.install.b_2 installStateListener;

  /**
   * These are read once when the fragment instance is created. Preference changes made later are
   * not seen by this instance.
   */
  private boolean compactList = AppPreferences.isCompactListEnabled();
  private boolean skipLastRest = AppPreferences.isSkipLastRestEnabled();
  private boolean showIntervals = AppPreferences.isShowIntervalsEnabled();
  private boolean showTotalTime = AppPreferences.isShowTotalTimeEnabled();

  private void showFirstItemTooltip(boolean isSequenceMode, boolean isGettingPremiumDialogShown) {
    try {
      // This does nothing when the list is not ready or is empty. The tooltip flags stay set so a
      // later call can try again.
      if (recyclerView == null || layoutManager == null || adapter == null
              || adapter.getItems() == null || adapter.isEmpty()) {
        return;
      }

      final View view = layoutManager.i(0);
      if (view == null || !App.isViewVisible(view)) {
        return;
      }

      final RecyclerView.x x = recyclerView.b(view);
      // When the first row is not a workout holder, both flags are cleared, so no tooltip is tried
      // on this list again.
      if (!(x instanceof TabatasListAdapter.ViewHolder)) {
        AppPreferences.setShowStartTooltip(null, false);
        AppPreferences.setShowEditTooltip(null, false);
        return;
      }

      final Tabata tabata = (Tabata) adapter.getItems().get(0);
      final int colorId;
      final int textColor;
      final int columnCount =
              ResourceUtils.getInteger(q(), R.integer.tabatas_grid_column_count);
      // With a single column, the tooltip is white with text in the item's status bar color. In a
      // grid it uses that color as background with white text. A null item falls back to default
      // colors.
      if (columnCount == 1) {
        colorId = Color.WHITE;
      } else {
        if (tabata != null) {
          colorId = ColorHelper.getStatusBarColor(tabata.colorId);
        } else {
          colorId = ColorHelper.primaryDarkColor;
        }
      }

      if (columnCount == 1) {
        if (tabata != null) {
          textColor = ColorHelper.getStatusBarColor(tabata.colorId);
        } else {
          textColor = ResourceUtils.getColor(
                  R.color.sel_primary_text_light);
        }
      } else {
        textColor = Color.WHITE;
      }

      if ((isSequenceMode && tabata != null && TabataStorage.isCustomized(tabata)) || !isGettingPremiumDialogShown) {
        // The start tooltip goes first when a customized workout is shown in sequence mode, or
        // when no premium dialog was shown this time. Otherwise the edit tooltip on the overflow
        // button goes first.
        try {
          final ImageButton startButton = ((TabatasListAdapter.ViewHolder) x).start;
          if (startButton != null) {
            startTooltip = new com.a.e.a_2(startButton)
                    .a(true)
                    .b(true)
                    .a(colorId)
                    .b(R.dimen.default_tooltip_radius)
                    .c(Gravity.BOTTOM)
                    .d(R.string.tooltip_start_workout)
                    .e(R.dimen.text_subhead_regular)
                    .f(textColor)
                    .b();

            // The flag is cleared only after the tooltip was built, so a missing start button
            // leaves it set.
            AppPreferences.setShowStartTooltip(null, false);
          }
        } catch (Throwable t) {
          Analytics.logError("1547", t);
          AppPreferences.setShowStartTooltip(null, false);
        }
      } else {
        try {
          final ImageButton overflowButton = ((TabatasListAdapter.ViewHolder) x).overflow;
          if (overflowButton != null) {
            // When both tooltips are due, the start tooltip follows the edit one.
            final com.a.b_2 onNextListener = isSequenceMode
                    ? tooltip -> showStartTooltipAfter(x, colorId, textColor, tooltip)
                    : null;
            editTooltip =
                    new com.a.e.a_2(overflowButton)
                            .a(true)
                            .b(isSequenceMode ? false : true)
                            .a(colorId)
                            .b(R.dimen.default_tooltip_radius)
                            .c(Gravity.BOTTOM)
                            .d(isSequenceMode ? R.string.tooltip_edit_workout_press_next : R.string.tooltip_edit_workout)
                            .e(R.dimen.text_subhead_regular)
                            .f(textColor)
                            .a(onNextListener)
                            .b();

            AppPreferences.setShowEditTooltip(null, false);
          }
        } catch (Throwable t) {
          // If building the edit tooltip fails, both flags are cleared. Otherwise the start
          // tooltip chained to it would never show.
          AppPreferences.setShowStartTooltip(null, false);
          AppPreferences.setShowEditTooltip(null, false);
          Analytics.logError("751", t);
        }
      }
    } catch (Throwable t) {
      AppPreferences.setShowStartTooltip(null, false);
      AppPreferences.setShowEditTooltip(null, false);
      Analytics.logError("1546", t);
    }
  }

  private void showStartTooltipAfter(RecyclerView.x x, int colorId, int textColor,
                                     com.a.e tabataEditOverflow) {
    try {
      // The tooltip that triggered this callback is handled first, before the start tooltip is
      // built on the same row.
      if (tabataEditOverflow != null) {
        tabataEditOverflow.b();
      }

      final ImageButton startButton =
              ((TabatasListAdapter.ViewHolder) x).start;
      if (startButton != null) {
        startTooltip = new com.a.e.a_2(startButton)
                .a(true)
                .b(true)
                .a(colorId)
                .b(R.dimen.default_tooltip_radius)
                .c(Gravity.BOTTOM)
                .d(R.string.tooltip_start_workout)
                .e(R.dimen.text_subhead_regular)
                .f(textColor)
                .b();

        AppPreferences.setShowStartTooltip(null, false);
      }
    } catch (Throwable t) {
      Analytics.logError("911", t);
      AppPreferences.setShowStartTooltip(null, false);
    }
  }

  private void handleSavedState(Bundle savedInstanceState) {
    final boolean backgroundRestrictionsDialogShown = showBackgroundRestrictedDialogIfNeeded(savedInstanceState);

    // The notification dialog is checked only when the background one was not shown, so at most
    // one of them appears. The list is refreshed only if one did.
    final boolean notificationDialogShown = backgroundRestrictionsDialogShown
            ? false
            : showNotificationDialogIfNeeded(savedInstanceState);

    if (backgroundRestrictionsDialogShown || notificationDialogShown) {
      refreshTabatas();
    }
  }

  private void showPendingDialogs() {
    // Once dialogsChecked is set, this returns without showing anything or checking for updates.
    if (dialogsChecked) {
      return;
    }

    // The && chain stops at the first method that returns true, so at most one dialog is shown per
    // call. The order of this list sets the priority. The update check runs only when every offer
    // declined.
    if (!showWhatsNewDialog()
            && !showTaskRemovedDialog()
            && !showTtsErrorDialog()
            && !showWearLimitDialog()
            && !showBackgroundRestrictionsDialog()
            && !showSkipLastRestOptionDialog()
            && !showMinutesOptionDialog()
            && !showCustomizeIntervalsInfoDialog()
            && !showCreateSequencesDialog()
            && !showSoundSettingsDialog()
            && !showPremiumDialog()
            && !showWorkoutsListShortcutDialog()) {
      checkAppUpdate();
    }
  }

  private boolean showWhatsNewDialog() {
    try {
      // A value of -1 means no version was saved yet. The current one is stored and no dialog is
      // shown on that first run.
      if (AppPreferences.getLastVersionCode() == -1) {
        AppPreferences.saveLastVersionCode();
      } else {
        if (AppUtils.getVersionCode() > AppPreferences.getLastVersionCode()) {
          // The version is saved before the text check. An upgrade whose name is not mentioned in
          // whats_new_text shows nothing and is never offered again.
          AppPreferences.saveLastVersionCode();
          if (ResourceUtils.getString(R.string.whats_new_text)
                  .contains(AppUtils.getVersionName())) {
            WhatsNewDialog.newInstance().a(y(), null);
            return true;
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logError("1006", t);
    }
    return false;
  }

  private boolean showTaskRemovedDialog() {
    if (AppPreferences.isTaskRemovedDialogPending()) {
      try {
        Analytics.logEventWithValue("c_task_removed_dialog_shown",
                    ResourceUtils.getFormattedString(R.string.event_workout_running,
                    new Object[]{Boolean.valueOf(TimerListenerRegistry.isTimerRunning()
                            && WorkoutManager.isWorkoutRunning())}));

        AppPreferences.setTaskRemovedDialogPending(false);
        TaskRemovedDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("1026", t);
        return false;
      }
    }
    return false;
  }

  private boolean showTtsErrorDialog() {
    if (AppPreferences.isTtsErrorPending()) {
      final Tabata tabata = AppPreferences.hasLastTabataId()
              ? TabataStorage.findById(AppPreferences.getLastTabataId())
              : null;
      if (AppPreferences.isVoiceEnabled()
              || AppPreferences.isVoiceEnabledFor(tabata)) {
        try {
          final Locale locale = App.getLocale();
          final String languageName = locale.getDisplayLanguage(locale);

          Analytics.logEvent("c_tts_error_dialog_shown");

          // The pending flag is cleared only when voice is on, either globally or for the last
          // workout. Otherwise the error stays pending for a later launch.
          AppPreferences.setTtsErrorPending(null, false);

          // Only non-premium users get dialogPending set here. Premium users leave it unchanged.
          dialogPending = !PurchaseManager.isPremium();
          TtsErrorDialog.newInstance(AppUtils.isEmpty(languageName) ? "" : languageName)
                  .a(y(), null);
          return true;
        } catch (Throwable t) {
          Analytics.logError("882", t);
          return false;
        }
      }
    }
    return false;
  }

  private boolean showWearLimitDialog() {
    if (AppPreferences.isWearLimitReached()) {
      if (AppPreferences.getWearLaunchesLeft() <= 0) {
        final Tabata tabata = AppPreferences.hasLastTabataId()
                ? TabataStorage.findById(AppPreferences.getLastTabataId())
                : null;
        if (AppPreferences.isWearEnabled() || AppPreferences.isWearEnabledFor(tabata)) {
          if (!PurchaseManager.isPremium()) {
            try {
              Analytics.logEvent("c_android_wear_limit_reached_dialog_shown");

              // For non-premium users, the limit flag is cleared and Wear is turned off before the
              // dialog shows, so the dialog appears once per limit hit. Premium users leave the
              // flag set.
              AppPreferences.setWearLimitReached(false);
              AppPreferences.setWearEnabled(false);

              dialogPending = true;
              AndroidWearLimitDialog.newInstance().a(y(), null);
              return true;
            } catch (Throwable t) {
              Analytics.logError("905", t);
              return false;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean showBackgroundRestrictionsDialog() {
    if (AppPreferences.shouldCheckBackgroundRestrictions()
            && !AppPreferences.isBackgroundRestrictionsChecked()) {
      if (SettingsFragment.isBackgroundRestricted(false)) {
        try {
          Analytics.logEventWithValue("c_background_restrictions_dialog_shown",
                  !AppUtils.isEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER.toLowerCase() : null);

          AppPreferences.setBackgroundRestrictionsChecked(true);

          BackgroundRestrictionsSendDialog.newInstance().a(y(), null);
          return true;
        } catch (Throwable t) {
          Analytics.logError("1467", t);
          return false;
        }
      } else {
        // The checked flag is set on both branches, so the restriction probe runs only once.
        AppPreferences.setBackgroundRestrictionsChecked(true);
      }
    }

    return false;
  }

  private boolean showSkipLastRestOptionDialog() {
    if (AppPreferences.shouldOfferSkipLastRest()
            && !AppPreferences.isSkipLastRestOfferShown()
            && !AppPreferences.isSkipLastRestEnabled()) {
      try {
        // The offer is marked shown before the dialog is created. A failure while showing still
        // counts as shown, and it returns false so the next dialog in the chain can run.
        AppPreferences.setSkipLastRestOfferShown(null, true);

        AppPreferences.setShouldOfferSkipLastRest(null, false);

        dialogPending = !PurchaseManager.isPremium();
        SkipLastRestOptionDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("919", t);
        return false;
      }
    }

    return false;
  }

  private boolean showMinutesOptionDialog() {
    if (AppPreferences.shouldOfferMinutesOption()
            && !AppPreferences.isMinutesOptionOfferShown()
            && !AppPreferences.isMinutesOptionEnabled()) {
      try {
        AppPreferences.setMinutesOptionOfferShown(null, true);

        AppPreferences.setShouldOfferMinutesOption(null, false);

        dialogPending = !PurchaseManager.isPremium();
        MinutesOptionDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("920", t);
        return false;
      }
    }

    return false;
  }

  private boolean showCustomizeIntervalsInfoDialog() {
    if (AppPreferences.shouldShowCustomizeIntervalsInfo()
            && !AppPreferences.isCustomizeIntervalsInfoShown()
            && !AppPreferences.isCustomizeIntervalsEnabled()) {
      try {
        AppPreferences.setCustomizeIntervalsInfoShown(null, true);

        AppPreferences.setShouldShowCustomizeIntervalsInfo(null, false);

        CustomizeIntervalsInfoDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("1119", t);
        return false;
      }
    }

    return false;
  }

  private boolean showCreateSequencesDialog() {
    // At least two workouts are needed. With exactly two, the offer is made only if no sequences
    // exist yet.
    if (tabatasCount >= 2
            && AppPreferences.shouldOfferSequences()
            && !AppPreferences.isSequencesOfferShown()
            && (tabatasCount > 2 || !TabataStorage.hasSequences())) {
      try {
        AppPreferences.setSequencesOfferShown(null, true);

        AppPreferences.setShouldOfferSequences(null, false);

        CreateSequencesDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("1120", t);
        return false;
      }
    }

    return false;
  }

  private boolean showSoundSettingsDialog() {
    if (AppPreferences.shouldShowSoundSettingsHint()
            && !AppPreferences.isSoundSettingsHintShown()) {
      // The hint appears from the sixth started workout on, and only if sound or voice is on.
      if (AppPreferences.getStartedTabatasCount() > 5) {
        if (AppPreferences.isSoundEnabled() || AppPreferences.isVoiceEnabled()) {
          try {
            AppPreferences.setSoundSettingsHintShown(null, true);

            AppPreferences.setShouldShowSoundSettingsHint(null, false);

            SoundSettingsDialog.newInstance().a(y(), null);
            return true;
          } catch (Throwable t) {
            Analytics.logError("1188", t);
            return false;
          }
        }
      }
    }

    return false;
  }

  private boolean showPremiumDialog() {
    if (PromoPolicy.shouldShowGetPremiumDialog()) {
      try {
        Analytics.logEventWithValue("c_get_premium_dialog_shown",
                ResourceUtils.getFormattedString(R.string.event_started_tabatas_count,
                new Object[]{Integer.valueOf(AppPreferences.getStartedTabatasCount())}));

        PromoPolicy.onGetPremiumDialogShown();

        dialogPending = true;
        GetPremiumDialog.newInstance().a(y(), null);
        return true;
      } catch (Throwable t) {
        Analytics.logError("1438", t);
        return false;
      }
    }
    return false;
  }

  private boolean showWorkoutsListShortcutDialog() {
    if (AppPreferences.shouldOfferWorkoutsListShortcut()
            && !AppPreferences.isWorkoutsListShortcutOfferShown()) {
      if (tabatasCount > 1) {
        // This needs more than one workout and at least 11 started workouts.
        if (AppPreferences.getStartedTabatasCount() > 10) {
          try {
            AppPreferences.setWorkoutsListShortcutOfferShown(null, true);

            AppPreferences.setShouldOfferWorkoutsListShortcut(null, false);

            // Both offer flags are cleared before the support check. On devices without shortcut
            // support, or with the shortcut already pinned, the offer is still used up. The method
            // then returns false so the chain goes on.
            if (AppShortcuts.isSupported() && !AppShortcuts.hasWorkoutsListShortcut()) {
              WorkoutsListShortcutDialog.newInstance().a(y(), null);
              return true;
            }
          } catch (Throwable t) {
            Analytics.logError("1460", t);
          }
        }
      }
    }

    return false;
  }

  private void checkAppUpdate() {
    if (System.currentTimeMillis() > AppPreferences.getNextUpdateCheckTime()
            && AppUtils.canCheckForUpdates()) {
      // two weeks
      AppPreferences.setNextUpdateCheckTime(System.currentTimeMillis() + 1209600000L);

      try {
        appUpdateManager = com.google.android.play.core.a.c.a(r());
        if (appUpdateManager != null) {
          com.google.android.play.core.tasks.c task = appUpdateManager.a();
          if (task != null) {
            task.a((com.google.android.play.core.tasks.b_2<com.google.android.play.core.a.a_2>)
                    this::onAppUpdateInfo);
          }
        }
      } catch (Throwable t) {
        Analytics.logError("1382", t);
      }
    } else if (updateFlowStarted) {
      try {
        appUpdateManager = com.google.android.play.core.a.c.a(r());
        if (appUpdateManager != null) {
          installStateListener = this::onInstallStateUpdated;
          appUpdateManager.a(installStateListener);
        }
      } catch (Throwable t) {
        Analytics.logError("1403", t);
      }
    }
  }

  private void onAppUpdateInfo(com.google.android.play.core.a.a_2 result) {
    try {
      if (result != null) {
        // Nothing happens unless the offered version code is higher than the installed one.
        if (result.b() > AppUtils.getVersionCode()) {
          if (result.d() == 11) {
            showUpdateSnackbar();
          } else if (result.c() == 2 && result.a(0)) {
            startUpdateFlow(result);
          }
        }
      }
    } catch (Throwable t) {
      Analytics.logError("1378", t);
    }
  }

  private void onInstallStateUpdated(com.google.android.play.core.install.a_2 state) {
    if (state != null) {
      try {
        final int installStatus = state.a();
        // The same status values are handled by onInstallStateChanged. Only the logged error code
        // differs.
        if (installStatus == 11) {
          showUpdateSnackbar();
        } else if (installStatus == 6
                || installStatus == 5
                || installStatus == 4) {
          dismissUpdateSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logError("1435", t);
      }
    }
  }

  private void startUpdateFlow(com.google.android.play.core.a.a_2 result) {
    if (appUpdateManager != null) {
      boolean startedUpdate = false;
      try {
        if (!C()) {
          // Resetting the next check time to now makes the next pass check again instead of
          // waiting two weeks.
          AppPreferences.setNextUpdateCheckTime(System.currentTimeMillis());
          return;
        }

        // The listener is registered before the flow starts, so state changes right after the
        // start are not missed.
        installStateListener = this::onInstallStateChanged;

        appUpdateManager.a(installStateListener);

        startedUpdate = appUpdateManager.a(result,
                0,
                this::a,
                41);

        if (startedUpdate) {
          updateFlowStarted = true;
          Analytics.logEventWithValue("c_update_app_dialog_shown",
                  AppUtils.getVersionName());
        } else {
          dismissUpdateSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logError("1385", t);
        // The snackbar is dismissed only if the flow did not start. An error thrown after a
        // successful start leaves it as is.
        if (!startedUpdate) {
          dismissUpdateSnackbar();
        }
      }
    } else {
      // A flow can start only after checkAppUpdate created the manager, so a null here is reported
      // instead of thrown.
      reportShouldNeverHappen("76");
    }
  }

  private void onInstallStateChanged(com.google.android.play.core.install.a_2 state) {
    if (state != null) {
      try {
        final int installStatus = state.a();
        if (installStatus == 11) {
          showUpdateSnackbar();
        } else if (installStatus == 6
                || installStatus == 5
                || installStatus == 4) {
          dismissUpdateSnackbar();
        }
      } catch (Throwable t) {
        Analytics.logError("1384", t);
      }
    }
  }

}
