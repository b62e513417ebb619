/*
 * Explains the skip-last-rest option. OK only closes the dialog, and the Settings button opens
 * SettingsActivity from the hosting activity.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;

public class SkipLastRestOptionDialog extends androidx.fragment.app.DialogFragment {

    public static SkipLastRestOptionDialog newInstance() {
        return new SkipLastRestOptionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_skip_last_rest_option_title)
                .setMessage(R.string.dialog_skip_last_rest_option_message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.action_settings, (dlg, which) -> onSettingsClicked(dlg, which))
                .create();
        // A touch outside does not close the dialog; the buttons and back still do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        try {
            // requireActivity throws once the fragment is detached, and that error, like any
            // launch failure, is reported with the unknown-error message.
            SettingsActivity.start(requireActivity());
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1097", tr, R.string.message_unknown_error);
        }
    }
}
