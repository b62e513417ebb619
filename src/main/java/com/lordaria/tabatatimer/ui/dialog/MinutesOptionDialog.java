/*
 * Tells the user about the minutes option and offers a shortcut to the settings screen. The OK
 * button has no listener, so it only dismisses the dialog. The other button starts
 * SettingsActivity from the host activity, and any failure there is logged to Analytics with a
 * generic error message.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;

public class MinutesOptionDialog extends DialogFragment {
    
    public static MinutesOptionDialog newInstance() {
        return new MinutesOptionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_enable_minutes_option_title)
                .setMessage(R.string.dialog_enable_minutes_option_message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.action_settings, (dialogInterface, which) -> onSettingsClicked(dialogInterface, which))
                .create();

        // Outside touches are ignored, so the dialog closes through a button or the back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        try {
            SettingsActivity.start(requireActivity());
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1096", t, R.string.message_unknown_error);
        }
    }
    
}
