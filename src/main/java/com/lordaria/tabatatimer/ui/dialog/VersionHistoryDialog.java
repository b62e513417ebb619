/*
 * Shows the version history, using the whats_new_text resource, in a dialog with one OK button. If
 * building it throws, the exception is logged and a dialog with the same title and an
 * unknown-error message is returned. The fallback dialog leaves outside-touch cancelling at its
 * default.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;

public class VersionHistoryDialog extends DialogFragment {

    public static VersionHistoryDialog newInstance() {
        return new VersionHistoryDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        try {
            dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_version_history)
                                                              .setMessage(R.string.whats_new_text)
                                                              .setPositiveButton(R.string.ok_button, null)
                                                              .create();
            dialog.setCanceledOnTouchOutside(false);
        } catch (Throwable t) {
            // The fallback reuses the same builder steps with only the message changed. If this
            // second build also throws, the exception propagates from onCreateDialog.
            Analytics.logException("1457", t);
            dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_version_history)
                                                              .setMessage(R.string.message_unknown_error)
                                                              .setPositiveButton(R.string.ok_button, null)
                                                              .create();
        }
        return dialog;
    }
}
