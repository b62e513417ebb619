/*
 * Shows a help message with an OK button and a button that hides the help for good. The hide
 * button clears the help preference and, when this dialog is a child of a RepsMetronomeBpmDialog,
 * asks that parent to hide its neutral button.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;

public class HelpDialog extends DialogFragment {
    public static HelpDialog newInstance() {
        return new HelpDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(R.string.dialog_help)
            .setMessage(R.string.dialog_reps_metronome_help_message)
            .setPositiveButton(R.string.ok_button, null)
            .setNeutralButton(R.string.dialog_hide_help, (dialog1, which) -> onHideHelpClicked(dialog1, which))
            .create();
        // A tap outside the window leaves the dialog open.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The preference is written before the fragment check, so it is stored whatever
     * getParentFragment() returns. For any fragment other than RepsMetronomeBpmDialog nothing
     * more happens and no error is reported.
     */
    private void onHideHelpClicked(DialogInterface dialog, int which) {
        try {
            AppPreferences.setHelpSetTempo(null, false);
            Fragment fragment = getParentFragment();
            if (fragment instanceof RepsMetronomeBpmDialog) {
                ((RepsMetronomeBpmDialog) fragment).hideNeutralButton();
            }
        } catch (Throwable t) {
            // Any failure in the handler is caught here and reported under its own code with the
            // generic error message resource, so it never reaches the click dispatch.
            Analytics.logExceptionWithResId("1683", t, R.string.message_unknown_error);
        }
    }
}
