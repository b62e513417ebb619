package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;

/**
 * Shows the what's-new text in a dialog with one OK button that outside touches cannot dismiss. If
 * building it throws, the exception is logged and a same-titled dialog with an unknown-error
 * message is returned. That fallback does not disable outside-touch cancelling.
 */
public class WhatsNewDialog extends DialogFragment {

    public static WhatsNewDialog newInstance() {
        return new WhatsNewDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        try {
            dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.whats_new_dialog_title)
                                                         .setMessage(R.string.whats_new_text)
                                                         .setPositiveButton(R.string.ok_button, null)
                                                         .create();
            dialog.setCanceledOnTouchOutside(false);
        } catch (Throwable t) {
            // Only the message differs in this retry. A failure here is not caught and leaves
            // onCreateDialog.
            Analytics.logException("1459", t);
            dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.whats_new_dialog_title)
                                                         .setMessage(R.string.message_unknown_error)
                                                         .setPositiveButton(R.string.ok_button, null)
                                                         .create();
        }
        return dialog;
    }
}
