/*
 * Asks the user to turn on the app's notifications. It either opens the system notification
 * settings for this app or saves a flag so the prompt is not shown again. The message text has a
 * separate Oreo variant. Button clicks go to onEnableClicked and onNeverShowClicked, and the
 * dialog keeps no state of its own.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;

public class NotificationsDialog extends DialogFragment {

    public static NotificationsDialog newInstance() {
        return new NotificationsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_enable_notifications_title);

        // The message variant is chosen when the dialog is built, using the same version check
        // that onEnableClicked uses to pick the settings intent.
        int messageRes = AppUtils.isAtLeastOreo()
                ? R.string.dialog_enable_notifications_message_oreo
                : R.string.dialog_enable_notifications_message;

        AlertDialog dialog = builder
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_enable_notifications_button_enable, (dialogInterface, which) -> onEnableClicked(dialogInterface, which))
                .setNegativeButton(R.string.dialog_enable_notifications_button_never_show, (dialogInterface, which) -> onNeverShowClicked(dialogInterface, which))
                .create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onEnableClicked(DialogInterface dialog, int which) {
        try {
            // The click is logged before any intent is started, so it is counted even if opening
            // settings fails.
            Analytics.logItemView("c_enable_notifications_dialog_enable_button");

            if (AppUtils.isAtLeastOreo()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, AppUtils.getPackageName());
                startActivity(intent);
            } else {
                // Pre-Oreo settings screen takes the package and uid as plain extras.
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", AppUtils.getPackageName());
                intent.putExtra("app_uid", AppUtils.getContext().getApplicationInfo().uid);
                startActivity(intent);
            }
        } catch (Throwable t) {
            // Failures, such as no activity handling either settings action, are caught and shown
            // as a generic error.
            Analytics.logExceptionWithResId("627", t, R.string.message_unknown_error);
        }
    }

    /**
     * Static because it uses only Analytics and preferences, never the fragment instance.
     */
    private static void onNeverShowClicked(DialogInterface dialog, int which) {
        Analytics.logItemView("c_enable_notifications_dialog_never_show_button");

        AppPreferences.setNeverShowEnableNotificationsDialog(true);
    }

}
