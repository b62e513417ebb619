package com.lordaria.tabatatimer.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.GoogleFitActivity;
import com.lordaria.tabatatimer.ui.adapter.CustomizeIntervalsAdapter;
import com.lordaria.tabatatimer.ui.dialog.AndroidWearLimitDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictedDialog;
import com.lordaria.tabatatimer.ui.dialog.BackgroundRestrictionsSendDialog;
import com.lordaria.tabatatimer.ui.dialog.CustomizeIntervalsInfoDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumDialog;
import com.lordaria.tabatatimer.ui.dialog.MinutesOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SkipLastRestOptionDialog;
import com.lordaria.tabatatimer.ui.dialog.SoundSettingsDialog;
import com.lordaria.tabatatimer.ui.dialog.TaskRemovedDialog;
import com.lordaria.tabatatimer.ui.dialog.TtsErrorDialog;
import com.lordaria.tabatatimer.ui.dialog.WhatsNewDialog;
import com.lordaria.tabatatimer.ui.widget.PopupMenuWrapper;
import com.lordaria.tabatatimer.ui.widget.SetupItem;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.ColorHelper;
import com.lordaria.tabatatimer.util.DragHelper;
import com.lordaria.tabatatimer.util.PromoPolicy;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.Utils2;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.google.android.material.snackbar.Snackbar;
import java.util.HashMap;
import java.util.Locale;

public class SetupFragment extends Fragment
        implements
        GoogleFitActivity.SignInFailureCallback,
        GoogleFitActivity.SignInResultCallback,
        CustomizeIntervalsAdapter.OnIntervalClickListener,
        SetupItem.OnValueChangeListener,
        SetupItem.OnDurationChangeListener,
        SetupItem.OnRepsChangeListener,
        SetupItem.OnResetListener,
        Utils2.BackPressHandler,
        DragHelper.DragStartListener {

    private com.google.android.play.core.a.b_2 appUpdateManager;
    private com.google.android.play.core.install.b_2 installStateListener;
    private boolean hasSavedWorkout;

    private ObjectAnimator arrowAnimator;
    private ValueAnimator fadeInAnimator;

    private boolean isSoundEnabled2 = AppPreferences.isSkipLastRest();
    private boolean isCustomDurations = AppPreferences.isCustomDurations();
    private int cyclesCount = -1;

    private int editIndex = -1;
    private int lastTouchedIndex = -1;

    private int lastRestIndex = -1;
    private int lastCoolDownIndex = -1;
    private int intervalCount;

    private int pendingRepsValue;
    private int dialogPosition;
    private int dialogValue;

    private boolean hasChanges;
    private boolean isViewRestored;
    private boolean isEditMode;
    private boolean isDragging;
    private boolean isScrolling;
    private boolean needsRecreate;
    private boolean dialogsChecked;
    private boolean isInitialized;

    private HashMap<Integer, String> imagesById;
    private Snackbar snackbar;
    private PopupMenuWrapper intervalTitleMenu;
    private androidx.appcompat.app.b_2 intervalTitleDialog;
    private PopupMenuWrapper intervalTypeMenu;
    private androidx.appcompat.app.b_2 intervalTypeDialog;
    private androidx.appcompat.app.b_2 alertDialog;
    private PopupMenuWrapper defaultItemDialog;


    private com.a.e addTooltip;
    private com.a.e restoreTooltip;
    private com.a.e restTooltip;
    private com.a.e cyclesTooltip;
    private com.a.e promoTask;
    private com.a.e ratingTask;
    private com.a.e coolDownTooltip;
    private com.a.e descriptionTooltip;


    @BindView(R.id.snackbarContainer)
    CoordinatorLayout snackbarContainer;

    @BindView(R.id.snackbarContainerSimpleUI)
    CoordinatorLayout snackbarContainerSimpleUI;

    @BindView(R.id.work)
    SetupItem work;

    @BindView(R.id.cycles)
    SetupItem cycles;


    private Runnable pendingAction2;
    private Runnable pendingRunnable;


    // Returns true only once while a pending action exists and a tooltip is showing; the next call resets it.
    private boolean hasPendingTasks() {
        boolean hasPendingTasks = false;

        if (!isInitialized && (pendingAction2 != null || pendingRunnable != null)) {
            // Which tooltips count depends on the UI mode: the intervals UI uses the rest,
            // cool-down, rating and description tooltips, while the simple UI uses the add tooltip
            // and the work and cycles item tooltips.
            if (AppPreferences.hasIntervals()) {
                hasPendingTasks = ((restTooltip != null && restTooltip.a())
                        || (restoreTooltip != null && restoreTooltip.a())
                        || (cyclesTooltip != null && cyclesTooltip.a())
                        || (promoTask != null && promoTask.a())
                        || (ratingTask != null && ratingTask.a())
                        || (coolDownTooltip != null && coolDownTooltip.a())
                        || (descriptionTooltip != null && descriptionTooltip.a()));
            } else {
                hasPendingTasks = ((addTooltip != null && addTooltip.a())
                        || (restoreTooltip != null && restoreTooltip.a())
                        || (cyclesTooltip != null && cyclesTooltip.a())
                        || (promoTask != null && promoTask.a())
                        || (cycles != null && cycles.isTooltipShowing())
                        || (work != null && work.isTooltipShowing()));
            }
        }

        // Storing the result is what makes the answer alternate: a true result blocks the next
        // call through the !isInitialized check, and that call's false result clears the flag
        // again.
        isInitialized = hasPendingTasks;
        return hasPendingTasks;
    }


    private void restoreStartupDialogs(Bundle savedInstanceState) {
        // Nothing is restored while a recreate is pending.
        if (needsRecreate) {
            return;
        }

        boolean isSkipRestoreDialogs = showBackgroundRestrictedDialog(savedInstanceState);
        if (!isSkipRestoreDialogs) {
            isSkipRestoreDialogs = showNotificationDialogIfNeeded(savedInstanceState);
        }

        // A shown background-restriction or notification dialog marks the screen for reload.
        if (isSkipRestoreDialogs) {
            markNeedsReload();
        }
    }


    /**
     * At most one dialog is shown per call. The order of the chain is its priority, and the update
     * check runs only when no dialog was shown.
     */
    private void showStartupDialogs() {
        if (dialogsChecked) {
            return;
        }

        boolean dialogShown = showWhatsNewDialog();
        if (!dialogShown) {
            dialogShown = showTaskRemovedDialog();
            if (!dialogShown) {
                dialogShown = showTtsErrorDialog();
                if (!dialogShown) {
                    dialogShown = showWearLimitDialog();
                    if (!dialogShown) {
                        dialogShown = showBackgroundRestrictionsDialog();
                        if (!dialogShown) {
                            dialogShown = showOnboardingDialog();
                            if (!dialogShown) {
                                dialogShown = showPromoDialog();
                                if (!dialogShown) {
                                    dialogShown = showSupportDialog();
                                    if (!dialogShown) {
                                        dialogShown = showRateAppDialog();
                                        if (!dialogShown) {
                                            dialogShown = showPremiumDialog();
                                            if (!dialogShown) {
                                                checkForAppUpdate();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private boolean showWhatsNewDialog() {
        try {
            int latestVersionCode = AppPreferences.getWhatsNewLatestVersionCode();

            // -1 means no version has been stored yet. On a fresh install the current code is only
            // stored, so the "what's new" dialog never shows on the first run.
            if (latestVersionCode == -1) {
                AppPreferences.updateWhatsNewLatestVersionCode();
            } else {
                int versionCode = Utils2.AppUtils.getVersionCode();

                if (versionCode > latestVersionCode) {
                    // The stored code moves ahead before the text check. Each upgrade is therefore
                    // checked only once, even when the text does not mention this version and
                    // nothing is shown.
                    AppPreferences.updateWhatsNewLatestVersionCode();

                    // We show dialog only if whats_new_text contains the current versionName
                    if (Utils2.ResourceUtils.getString(R.string.whats_new_text)
                            .contains(Utils2.AppUtils.getVersionName())) {
                        WhatsNewDialog.newInstance().a(y(), null);
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and reported as "not shown" so the startup chain keeps going.
            // The other dialog helpers follow the same rule.
            Analytics.logException("162", e);
        }

        return false;
    }


    private boolean showTaskRemovedDialog() {
        if (AppPreferences.getNeedToShowTaskRemovedDialog()) {
            try {
                //noinspection ConstantConditions
                Analytics.logViewItem("c_task_removed_dialog_shown", Utils2.ResourceUtils.getString(
                        R.string.event_workout_running,
                        (TimerListenerRegistry.hasStateListeners() && WorkoutManager.isProcessing())));
                // The flag is cleared before the dialog is shown. If showing throws, the dialog is
                // lost and the chain moves on to the next check.
                AppPreferences.setNeedToShowTaskRemovedDialog(false);
                TaskRemovedDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1024", e);
            }
        }

        return false;
    }


    private boolean showTtsErrorDialog() {
        if (AppPreferences.getNeedToShowTtsErrorDialog()) {
            // No saved workout id gives null here. Then only the global voice setting can trigger
            // the dialog.
            Tabata ttsErrorTabata = AppPreferences.hasId() ? TabataStorage.getById(AppPreferences.getId()) : null;

            if (AppPreferences.isVoice() || AppPreferences.isVoice(ttsErrorTabata)) {
                try {
                    Locale locale = App.getTtsLocale();
                    String language = locale.getDisplayLanguage(locale);
                    Analytics.logItemView("c_tts_error_dialog_shown");
                    AppPreferences.setNeedToShowTtsErrorDialog(null, false);
                    // An empty display language is passed as "" rather than null.
                    TtsErrorDialog.newInstance(Utils2.AppUtils.isNullOrEmpty(language) ? "" : language)
                            .a(y(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("838", e);
                }
            }
        }

        return false;
    }


    private boolean showWearLimitDialog() {
        // The flag only matters once the trial workout count has reached zero or below.
        if (AppPreferences.getNeedToShowAndroidWearLimitReachedDialog()
                && AppPreferences.getAndroidWearTrialWorkouts() <= 0) {
            Tabata limitReachedTabata = AppPreferences.hasId()
                    ? TabataStorage.getById(AppPreferences.getId()) : null;

            // Premium users never see this dialog. The flag stays set, so the check repeats on
            // later starts.
            if ((AppPreferences.isAndroidWearEnabled() || AppPreferences.isAndroidWearEnabledFor(limitReachedTabata))
                    && !PurchaseManager.hasPremium()) {
                try {
                    Analytics.logItemView("c_android_wear_limit_reached_dialog_shown");
                    AppPreferences.setNeedToShowAndroidWearLimitReachedDialog(false);
                    // Wear support is switched off before the dialog is shown, so the limit holds
                    // even if the dialog fails.
                    AppPreferences.setAndroidWearEnabled(false);
                    AndroidWearLimitDialog.newInstance().a(y(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("824", e);
                }
            }
        }

        return false;
    }


    private boolean showBackgroundRestrictionsDialog() {
        if (AppPreferences.isWorkoutLastedLonger()
                && !AppPreferences.isBackgroundRestrictionsDialogShown()) {
            if (SettingsFragment.isBackgroundRestrictedDevice(false)) {
                try {
                    Analytics.logViewItem("c_background_restrictions_dialog_shown",
                            !Utils2.AppUtils.isNullOrEmpty(Build.MANUFACTURER)
                                    ? Build.MANUFACTURER.toLowerCase() : null);
                    AppPreferences.setBackgroundRestrictionsDialogShown(true);
                    BackgroundRestrictionsSendDialog.newInstance().a(y(), null);
                    return true;
                } catch (Throwable e) {
                    Analytics.logException("1466", e);
                }
            } else {
                // On devices without background restrictions, the dialog is marked as shown so
                // this check is skipped from then on.
                AppPreferences.setBackgroundRestrictionsDialogShown(true);
            }
        }

        return false;
    }


    private boolean showOnboardingDialog() {
        if (AppPreferences.getNeedToShowSkipLastRestOptionDialog()
                && !AppPreferences.getSkipLastRestOptionDialogShown()
                && !isSoundEnabled2) {
            try {
                AppPreferences.setSkipLastRestOptionDialogShown(null, true);
                AppPreferences.setNeedToShowSkipLastRestOptionDialog(null, false);
                SkipLastRestOptionDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("917", e);
            }
        }

        return false;
    }


    private boolean showPromoDialog() {
        if (AppPreferences.getNeedToShowEnableMinutesOptionDialog()
                && !AppPreferences.getEnableMinutesOptionDialogShown()
                && !isCustomDurations) {
            try {
                AppPreferences.setEnableMinutesOptionDialogShown(null, true);
                AppPreferences.setNeedToShowEnableMinutesOptionDialog(null, false);
                MinutesOptionDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("918", e);
            }
        }

        return false;
    }


    private boolean showSupportDialog() {
        if (AppPreferences.getNeedToShowCustomizeIntervalsDialog()
                && !AppPreferences.getCustomizeIntervalsDialogShown()
                && !AppPreferences.isUseIntervalsUiByDefault()) {
            try {
                AppPreferences.setCustomizeIntervalsDialogShown(null, true);
                AppPreferences.setNeedToShowCustomizeIntervalsDialog(null, false);
                CustomizeIntervalsInfoDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1118", e);
            }
        }

        return false;
    }


    private boolean showRateAppDialog() {
        if (AppPreferences.getNeedToShowSoundSettingsDialog()
                && !AppPreferences.getSoundSettingsDialogShown()
                && AppPreferences.getStartedTabatasCountInternal() > 5
                && (AppPreferences.getSound() || AppPreferences.isVoice())) {
            try {
                AppPreferences.setSoundSettingsDialogShown(null, true);
                AppPreferences.setNeedToShowSoundSettingsDialog(null, false);
                SoundSettingsDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1187", e);
            }
        }

        return false;
    }


    private boolean showPremiumDialog() {
        if (PromoPolicy.shouldShowPromo()) {
            try {
                //noinspection ConstantConditions
                Analytics.logViewItem("c_get_premium_dialog_shown", Utils2.ResourceUtils.getString(
                        R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));
                // The promo state is reset before the dialog is shown, so a failed show does not
                // cause an immediate retry.
                PromoPolicy.resetPromoState();
                GetPremiumDialog.newInstance().a(y(), null);
                return true;
            } catch (Throwable e) {
                Analytics.logException("1441", e);
            }
        }

        return false;
    }


    private void checkForAppUpdate() {
        if (System.currentTimeMillis() > AppPreferences.getUpdateAppDialogNextShowTimestamp()
                && Utils2.AppUtils.isPlayStoreAvailable()) {
            // The next check moves two weeks ahead before the query. A failed or ignored query is
            // therefore not retried on every startup.
            AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS * 2);

            try {
                appUpdateManager = com.google.android.play.core.a.c.a(r());

                if (appUpdateManager != null) {
                    com.google.android.play.core.tasks.c task = appUpdateManager.a();

                    if (task != null) {
                        task.a((com.google.android.play.core.tasks.b_2<com.google.android.play.core.a.a_2>)
                                result -> onAppUpdateInfo(result));
                    }
                }
            } catch (Throwable e) {
                Analytics.logException("1371", e);
            }
        } else if (hasSavedWorkout) {
            try {
                appUpdateManager = com.google.android.play.core.a.c.a(r());

                if (appUpdateManager != null) {
                    installStateListener = state -> onInstallStatusUpdate(state);
                    appUpdateManager.a(installStateListener);
                }
            } catch (Throwable e) {
                Analytics.logException("1407", e);
            }
        }
    }


    private void onAppUpdateInfo(com.google.android.play.core.a.a_2 appUpdateInfo) {
        try {
            if ((appUpdateInfo != null)
                    && (appUpdateInfo.b() > Utils2.AppUtils.getVersionCode())) {
                if (appUpdateInfo.d() == 11) {
                    showUpdateSnackbar();
                } else if ((appUpdateInfo.c() == 2)
                        && appUpdateInfo.a(0)) {
                    startUpdateFlow(appUpdateInfo);
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1401", e);
        }
    }


    private void onInstallStatusUpdate(com.google.android.play.core.install.a_2 state) {
        if (state != null) {
            try {
                int installStatus = state.a();

                // Status 11 brings up the restart snackbar, and statuses 4, 5 and 6 release the
                // install session. Any other status is ignored. onInstallStatusChanged applies the
                // same rule.
                if (installStatus == 11) {
                    showUpdateSnackbar();
                } else if ((installStatus == 6)
                        || (installStatus == 5)
                        || (installStatus == 4)) {
                    releaseInstallUpdate();
                }
            } catch (Throwable e) {
                Analytics.logException("1373", e);
            }
        }
    }


    private void startUpdateFlow(com.google.android.play.core.a.a_2 appUpdateInfo) {
        if (appUpdateManager == null) {
            logUnexpected("25");
            return;
        }

        boolean result = false;

        // When the fragment is not in a state to show UI, the next-check time is reset to now. The
        // next startup then checks again instead of waiting two weeks.
        try {
            if (!C()) {
                AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());
                return;
            }

            // The listener is registered before the flow starts so that no status change reported
            // by the flow is missed.
            installStateListener = state -> onInstallStatusChanged(state);
            appUpdateManager.a(installStateListener);

            result = appUpdateManager.a(appUpdateInfo, 0,
                    this::a,
                    41   // request code
            );

            if (result) {
                // After a successful start, later calls to checkForAppUpdate inside the throttle
                // window only re-attach an install listener instead of querying again.
                hasSavedWorkout = true;
                Analytics.logViewItem("c_update_app_dialog_shown", Utils2.AppUtils.getVersionName());
            } else {
                releaseInstallUpdate();
            }
        } catch (Throwable e) {
            Analytics.logException("1374", e);

            // The listener is released only if the flow never started. An exception thrown after a
            // successful start leaves the session running.
            if (!result) {
                releaseInstallUpdate();
            }
        }
    }


    private void onInstallStatusChanged(com.google.android.play.core.install.a_2 state) {
        if (state != null) {
            try {
                int installStatus = state.a();

                if (installStatus == 11) {
                    showUpdateSnackbar();
                } else if ((installStatus == 6)
                        || (installStatus == 5)
                        || (installStatus == 4)) {
                    releaseInstallUpdate();
                }
            } catch (Throwable e) {
                Analytics.logException("1373", e);
            }
        }
    }


    private void showUpdateSnackbar() {
        // The next-check time is reset to now first. If the snackbar cannot be shown below, the
        // next startup check retries at once.
        AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis());

        if (appUpdateManager == null || !C()) {
            return;
        }

        try {
            // Other snackbars, tooltips and animations are cleared first so they cannot overlap
            // the update snackbar, which stays until dismissed.
            dismissUndoSnackbar();
            dismissMessageSnackbar();

            cancelTooltips();
            cancelRecyclerTooltips();
            cancelAnimations();

            // The container matches the active UI mode, because each layout has its own
            // CoordinatorLayout.
            snackbar = Snackbar.a(AppPreferences.hasIntervals() ? snackbarContainer
                            : snackbarContainerSimpleUI,
                    R.string.app_update_snackbar, Snackbar.LENGTH_INDEFINITE);

            snackbar.e().setBackgroundColor(AppPreferences.hasColorId()
                    ? ColorHelper.getBgColor(AppPreferences.getColorId()) : ColorHelper.primaryColor);

            snackbar.a(R.string.app_update_snackbar_button,
                    view -> onUpdateSnackbarAction(view))
                    .e(Color.WHITE)
                    .a(new Snackbar.a_2() {
                        @Override
                        public void a(Snackbar snackbar, int event) {
                            super.a(snackbar, event);

                            // Only dismiss event 0 brings the next check forward to ten minutes
                            // from now. Other dismiss events keep the time already stored.
                            if (event == 0) {
                                AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis()
                                        + DateUtils.MINUTE_IN_MILLIS * 10);
                            }
                        }
                    })
                    .f();

            // Clears the double-tap guard that onUpdateSnackbarAction uses for this new snackbar.
            hasChanges = false;
            Analytics.logViewItem("c_update_app_snackbar_shown", Utils2.AppUtils.getVersionName());
        } catch (Throwable e) {
            Analytics.logException("1376", e);
        }
    }


    private void onUpdateSnackbarAction(View view) {
        try {
            AppPreferences.setUpdateAppDialogNextShowTimestamp(System.currentTimeMillis()
                    + DateUtils.WEEK_IN_MILLIS * 2);

            // A second tap on the same snackbar only logs and returns. The update is completed at
            // most once per snackbar.
            if (hasChanges) {
                logFastUndoClick("2");
                return;
            }

            appUpdateManager.b();
            hasChanges = true;
            Analytics.logViewItem("c_update_app_snackbar_positive_button", Utils2.AppUtils.getVersionName());
        } catch (Throwable e) {
            Analytics.logException("1375", e);
        }
    }


    private boolean showBackgroundRestrictedDialog(Bundle savedInstanceState) {
        // Runs only on a fresh creation. After a configuration change the bundle is non-null and
        // the dialog is not shown again.
        if ((savedInstanceState == null)
                && Utils2.AppUtils.isBackgroundRestrictionSupported()
                && !AppPreferences.getNeverShowBackgroundRestrictedDialog()) {
            try {
                ActivityManager activityManager = (ActivityManager) t()
                        .getSystemService(Context.ACTIVITY_SERVICE);

                if ((activityManager != null)
                        && activityManager.isBackgroundRestricted()) {
                    Analytics.logItemView("c_background_restricted_dialog_shown");
                    BackgroundRestrictedDialog.newInstance().a(y(), null);
                    return true;
                }
            } catch (Throwable e) {
                Analytics.logException("1697", e);
            }
        }

        return false;
    }

}
