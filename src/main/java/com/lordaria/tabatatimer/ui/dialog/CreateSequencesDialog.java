/*
 * Shows a fixed title and message with a single OK button that only dismisses the dialog.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;

public class CreateSequencesDialog extends androidx.fragment.app.DialogFragment {

    public static CreateSequencesDialog newInstance() {
        return new CreateSequencesDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_create_sequences_title)
                .setMessage(R.string.dialog_create_sequences_message)
                .setPositiveButton(R.string.ok_button, null)
                .create();

        // A touch outside does not close it, so the user must press OK or Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
