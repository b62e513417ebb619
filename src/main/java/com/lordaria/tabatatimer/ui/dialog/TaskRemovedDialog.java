/*
 * Builds a notice shown after the app's task is removed, choosing its wording and buttons from
 * live workout state. When a workout is processing and state listeners exist, the dialog explains
 * the situation and offers either to cancel the workout or to open the timer screen. Otherwise it
 * only reports that no workout was running. A reason sentence is appended to every message.
 * Cancelling either hands a state code to the listeners or, when none are registered, ends the
 * workout here and stops BackgroundService.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.FitSessionManager;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class TaskRemovedDialog extends androidx.fragment.app.DialogFragment {

    public static TaskRemovedDialog newInstance() {
        return new TaskRemovedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(),
                R.style.DialogStyle);

        // The workout branch needs both a registered state listener and
        // WorkoutManager.isProcessing().
        boolean showCurrentWorkoutInfo = TimerListenerRegistry.hasStateListeners() &&
                WorkoutManager.isProcessing();
        if (showCurrentWorkoutInfo) {
            builder.setTitle(R.string.dialog_task_removed_title)
                    .setPositiveButton(R.string.ok_button, null);

            boolean areNotificationsEnabled = Notifications.areNotificationsEnabled();

            // Cancel mode is chosen when any of three conditions holds: notifications are off,
            // shouldShowInterstitial() is false, or no timer-state intervals are saved. The
            // timer-screen button appears only when all three are false.
            boolean cancelWorkoutMode = !areNotificationsEnabled ||
                    !AdManager.shouldShowInterstitial() ||
                    AppUtils.isEmpty(AppPreferences.getTimerStateIntervals());
            // Example: with notifications on, an interstitial due and intervals saved, the message
            // gets the open-timer-screen part. With notifications off, it always gets the
            // not-running message plus the notification-disabled part, together with the cancel
            // button.
            if (areNotificationsEnabled) {
                message =
                        ResourceUtils.getString(R.string.dialog_task_removed_message) +
                                (cancelWorkoutMode ?
                                        ResourceUtils.getString(R.string.dialog_finish_current_workout_cancel_workout_part) :
                                        ResourceUtils.getString(R.string.dialog_finish_current_workout_open_timer_screen_part));
            } else {
                message =
                        ResourceUtils.getString(R.string.dialog_task_removed_message_not_running) +
                                ResourceUtils.getString(R.string.dialog_finish_current_workout_notification_disabled_part);
            }

            if (cancelWorkoutMode) {
                builder.setNegativeButton(R.string.dialog_finish_current_workout_cancel_workout, (dialog, which)
                        -> onCancelWorkoutClicked(dialog, which));
            } else {
                builder.setNegativeButton(R.string.category_timer_screen, (dialog, which)
                        -> onTimerScreenClicked(dialog, which));
            }
        } else {
            message = ResourceUtils.getString(R.string.dialog_task_removed_message_not_running);
            builder.setTitle(R.string.dialog_task_removed_title_not_running)
                    .setPositiveButton(R.string.ok_button, null);
        }

        // Both branches reach this point, so the reason part follows whichever message was chosen.
        builder.setMessage(message + ResourceUtils.getString(R.string.dialog_task_removed_message_reason_part));

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Static, so it works only through global state and never touches the fragment.
     */
    private static void onCancelWorkoutClicked(DialogInterface dialog, int which) {
        try {
            Analytics.logItemView("c_task_removed_dialog_cancel_workout_button");
            // With listeners present, the change is left to them through notifyState. Otherwise
            // the processing flag, the saved Fit session and the background service are cleared
            // here.
            if (TimerListenerRegistry.hasStateListeners()) {
                TimerListenerRegistry.notifyState(17);
            } else {
                WorkoutManager.setProcessing(false);
                resetSavedWorkoutState();
                AppUtils.getContext().stopService(
                        new Intent(AppUtils.getContext(), BackgroundService.class));
            }
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1025", tr, R.string.message_unknown_error);
        }
    }

    private void onTimerScreenClicked(DialogInterface dialog, int which) {
        // Nothing happens when getActivity() is null.
        if (getActivity() != null) {
            Analytics.logItemView("c_task_removed_dialog_timer_screen_button");
            TimerActivity.start(getActivity());
        }
    }

    /**
     * Public and static so it can be called without a dialog instance. It does nothing unless
     * Google Fit is enabled and a session identifier is stored.
     */
    public static void resetSavedWorkoutState() {
        if (AppPreferences.isGoogleFit()) {
            String sessionIdentifier = AppPreferences.getGoogleFitSessionIdentifier();
            if (!AppUtils.isEmpty(sessionIdentifier)) {
                // The identifier was copied into a local before this, so clearing the preference
                // still leaves it available for stopSession.
                AppPreferences.setGoogleFitSessionIdentifier(null, null);
                FitSessionManager.stopSession(sessionIdentifier);
            }
        }
    }
}
