/*
 * Shows a fixed information alert with a title, a message and one OK button that only closes it.
 * It reads no arguments and keeps no state, so a recreated instance looks the same.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;

public class CustomizeIntervalsInfoDialog extends DialogFragment {

    public static CustomizeIntervalsInfoDialog newInstance() {
        return new CustomizeIntervalsInfoDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_customize_intervals_title)
                .setMessage(R.string.dialog_customize_intervals_message)
                .setPositiveButton(R.string.ok_button, null)
                .create();

        // Outside taps are ignored, so the alert closes only through OK or the back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
