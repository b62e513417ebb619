/*
 * Shows a dialog asking the user to enable notifications for one notification channel. The channel
 * id is passed to newInstance and read back from the fragment arguments by every other method.
 * That id picks the title, the message and what each button does. The enable button opens the
 * system notification settings on Oreo and later. The never-show button saves a per-channel
 * preference flag. Ids other than the three known ones are logged and reported to Analytics
 * instead of being handled.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class ChannelNotificationsDialog extends DialogFragment {

    /**
     * Puts the channel id under key "1" in a one-entry argument bundle, so the fragment can read
     * it again after being recreated.
     */
    public static ChannelNotificationsDialog newInstance(String channelId) {
        ChannelNotificationsDialog dialog = new ChannelNotificationsDialog();
        Bundle args = new Bundle(1);
        args.putString("1", channelId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // The title and message resources are looked up from the channel id once, when the dialog
        // is built.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(getTitleRes())
                .setMessage(getMessageRes())
                .setPositiveButton(R.string.dialog_enable_notifications_button_enable, (dialogInterface, which) -> openNotificationSettings(dialogInterface, which))
                .setNegativeButton(R.string.dialog_enable_notifications_button_never_show, (dialogInterface, which) -> onNeverShowClicked(dialogInterface, which))
                .create();

        // Only touches outside the dialog stop dismissing it; the buttons still close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void openNotificationSettings(DialogInterface dialog, int which) {
        try {
            // Channel settings screens exist only from Oreo on; on older versions the click opens
            // nothing and is reported as an unexpected case.
            if (AppUtils.isAtLeastOreo()) {
                Intent intent = new Intent();
                String channelId = getChannelId();
                // The wear group id opens the whole app's notification settings, so no channel
                // extra is added for it.
                if ("channel_android_wear_group".equals(channelId)) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                    // Only the background channel logs an analytics event for the enable button.
                    if ("channel_background".equals(channelId)) {
                        Analytics.logItemView("c_enable_channel_background_dialog_enable_button");
                    }
                }
                // Both settings actions need the package extra to know which app's settings to
                // show.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, AppUtils.getPackageName());
                startActivity(intent);
            } else {
                reportUnexpectedCase("1");
            }
        } catch (Throwable t) {
            // Any failure, such as no activity handling the intent, is caught here and reported
            // with a generic error message.
            Analytics.logExceptionWithResId("948", t, R.string.message_unknown_error);
        }
    }

    /**
     * Sets the never-show flag for a known channel id; an unknown id is only logged and reported,
     * and no preference is written.
     */
    private void onNeverShowClicked(DialogInterface dialog, int which) {
        String channelId = getChannelId();

        switch (channelId) {
            case "channel_background":
                Analytics.logItemView("c_enable_channel_background_dialog_never_show_button");
                AppPreferences.setNeverShowEnableChannelBackgroundDialog(true);
                break;
            case "channel_google_fit_error":
                AppPreferences.setNeverShowEnableChannelGoogleFitErrorDialog(true);
                break;
            case "channel_android_wear_group":
                AppPreferences.setNeverShowEnableChannelAndroidWearDialog(true);
                break;
            default:
                String exceptionMessage = "case for " + channelId + " is not defined";
                Logger.d(exceptionMessage);
                Analytics.logException("949", new Exception(exceptionMessage));
                break;
        }
    }

    // The channel id is stored in the arguments under the key "1".
    private String getChannelId() {
        // Falls back to an empty string when there are no arguments or no value, so the string
        // switches below never receive null.
        return getArguments() != null ? getArguments().getString("1", "") : "";
    }

    /**
     * Maps each of the three known channel ids to its title string; any other id, including the
     * empty fallback, is reported and yields 0.
     */
    @StringRes
    private int getTitleRes() {
        String channelId = getChannelId();

        switch (channelId) {
            case "channel_background":
                return R.string.dialog_enable_channel_background_notifications_title;
            case "channel_google_fit_error":
                return R.string.dialog_enable_channel_google_fit_error_notifications_title;
            case "channel_android_wear_group":
                return R.string.dialog_enable_channel_android_wear_notifications_title;
            default:
                String exceptionMessage = "case for " + channelId + " is not defined";
                Logger.d(exceptionMessage);
                Analytics.logException("946", new Exception(exceptionMessage));
                return 0;
        }
    }

    /**
     * Same mapping as getTitleRes, but for the message text, with its own report code.
     */
    @StringRes
    private int getMessageRes() {
        String channelId = getChannelId();

        switch (channelId) {
            case "channel_background":
                return R.string.dialog_enable_channel_background_notifications_message;
            case "channel_google_fit_error":
                return R.string.dialog_enable_channel_google_fit_error_notifications_message;
            case "channel_android_wear_group":
                return R.string.dialog_enable_channel_android_wear_notifications_message;
            default:
                String exceptionMessage = "case for " + channelId + " is not defined";
                Logger.d(exceptionMessage);
                Analytics.logException("947", new Exception(exceptionMessage));
                return 0;
        }
    }

    /**
     * Logs and reports a branch the caller does not expect to reach, tagged with the given method
     * label.
     */
    private void reportUnexpectedCase(String methodName) {
        String exceptionMessage = "should never happen in method " + methodName;
        Logger.d(exceptionMessage);
        Analytics.logException("950", new Exception(exceptionMessage));
    }

}
