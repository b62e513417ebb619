/*
 * Shows a dialog telling the user that background restriction is on, which outside touches cannot
 * dismiss. The positive button logs an analytics event and opens the system app-details settings
 * page for this package. The negative button logs an event and stores the never-show preference as
 * true. Neither handler dismisses the dialog itself; the AlertDialog buttons do that.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;

/**
 * A dialog which informs the user that the app is running in a background restricted mode and suggests to disable this
 * mode.
 */
public class BackgroundRestrictedDialog extends DialogFragment {
    public static BackgroundRestrictedDialog newInstance() {
        return new BackgroundRestrictedDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog =
                new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_background)
                                                        .setMessage(R.string.dialog_background_restricted_message)
                                                        .setPositiveButton(R.string.dialog_enable_notifications_button_enable,
                                                           (dialog1, which) -> onEnableClick(dialog1, which))
                                                        .setNegativeButton(R.string.dialog_enable_notifications_button_never_show,
                                                           (dialog1, which) -> onNeverShowClick(dialog1, which))
                                                        .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Builds a settings intent whose data is "package:" plus this app's package name, the form
     * ACTION_APPLICATION_DETAILS_SETTINGS expects. Any failure, such as no activity to handle it,
     * is logged to analytics with an unknown-error message resource instead of crashing.
     */
    private void onEnableClick(DialogInterface dialog, int which) {
        try {
            Analytics.logItemView("c_background_restricted_dialog_enable_button");

            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + AppUtils.getPackageName()));
            startActivity(intent);
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1696", t, R.string.message_unknown_error);
        }
    }

    /**
     * Static because it uses no fragment state; it only records the event and writes the
     * preference.
     */
    private static void onNeverShowClick(DialogInterface dialog, int which) {
        Analytics.logItemView("c_background_restricted_dialog_never_show_button");
        AppPreferences.setNeverShowBackgroundRestrictedDialog(true);
    }
}
