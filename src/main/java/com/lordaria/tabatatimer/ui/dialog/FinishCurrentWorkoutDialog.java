/*
 * Tells the user to finish the running workout first. It picks its message suffix and its second
 * button from three inputs: the notification setting, whether an interstitial should show, and
 * whether saved timer intervals exist. When the cancel button is shown, a click either passes
 * state 17 to the registered timer state listeners or, with none registered, clears the processing
 * flag, resets the saved workout state and stops BackgroundService directly. Otherwise the second
 * button opens TimerActivity. OK only closes the dialog, and outside touches do not.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.TimerActivity;
import com.lordaria.tabatatimer.ui.service.BackgroundService;
import com.lordaria.tabatatimer.util.AdManager;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.Notifications;
import com.lordaria.tabatatimer.util.TimerListenerRegistry;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * A dialog that asks the user to finish the current workout first.
 */
public class FinishCurrentWorkoutDialog extends DialogFragment {

  public static FinishCurrentWorkoutDialog newInstance() {
    return new FinishCurrentWorkoutDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyle);
    builder.setTitle(R.string.dialog_finish_current_workout_title).setPositiveButton(R.string.ok_button, null);

    boolean areNotificationsEnabled = Notifications.areNotificationsEnabled();
    // Cancelling the workout is offered unless the timer screen can be opened instead
    boolean isCancelWorkoutButtonVisible =
        !(areNotificationsEnabled && AdManager.shouldShowInterstitial()
            && !AppUtils.isEmpty(AppPreferences.getTimerStateIntervals()));
    // The message is the base text plus one suffix. With notifications disabled, the
    // notification-disabled part is used and the cancel button shows, since hiding it needs
    // notifications on. With notifications on and the cancel button shown, the cancel part is
    // used. With notifications on, an interstitial due and intervals saved, the open-timer-screen
    // part is used.
    String message = ResourceUtils.getString(R.string.dialog_finish_current_workout_message);
    message += areNotificationsEnabled
        ? isCancelWorkoutButtonVisible ? ResourceUtils.getString(R.string.dialog_finish_current_workout_cancel_workout_part)
        : ResourceUtils.getString(R.string.dialog_finish_current_workout_open_timer_screen_part)
        : ResourceUtils.getString(R.string.dialog_finish_current_workout_notification_disabled_part);
    builder.setMessage(message);

    // The negative slot holds one of the two actions, never both.
    if (isCancelWorkoutButtonVisible) {
      builder.setNegativeButton(R.string.dialog_finish_current_workout_cancel_workout,
          (dialog, which) -> onCancelWorkoutClick(dialog, which));
    } else {
      builder.setNegativeButton(R.string.category_timer_screen, (dialog, which) -> onTimerScreenClick(dialog, which));
    }

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Static because it touches no fragment state; it uses the application context from AppUtils
   * instead.
   */
  private static void onCancelWorkoutClick(DialogInterface dialog, int which) {
    try {
      Analytics.logItemView("c_finish_current_workout_dialog_cancel_workout_button");

      // With a listener registered, the teardown is left to the listener's reaction to state 17.
      // The fallback does it here: clear processing, reset the saved workout state through
      // TaskRemovedDialog, then stop the service.
      if (TimerListenerRegistry.hasStateListeners()) {
        TimerListenerRegistry.notifyState(17);
      } else {
        WorkoutManager.setProcessing(false);
        TaskRemovedDialog.resetSavedWorkoutState();

        AppUtils.getContext().stopService(new Intent(AppUtils.getContext(), BackgroundService.class));
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1023", t, R.string.message_unknown_error);
    }
  }

  /**
   * Nothing happens, not even logging, when getActivity() returns null.
   */
  private void onTimerScreenClick(DialogInterface dialog, int which) {
    // Uses getActivity rather than requireActivity, so a detached fragment returns quietly instead
    // of throwing.
    if (getActivity() != null) {
      Analytics.logItemView("c_finish_current_workout_dialog_timer_screen_button");
      TimerActivity.start(getActivity());
    }
  }
}
