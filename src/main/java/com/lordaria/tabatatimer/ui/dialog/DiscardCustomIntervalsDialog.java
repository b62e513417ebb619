/*
 * Confirms dropping custom intervals with a message-only alert. Discard asks a
 * CustomizeIntervalsFragment parent to finish editing, and Cancel simply closes the dialog. There
 * are no arguments or saved state, so recreation changes nothing.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class DiscardCustomIntervalsDialog extends DialogFragment {

    public static DiscardCustomIntervalsDialog newInstance() {
        return new DiscardCustomIntervalsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setMessage(R.string.dialog_discard_custom_intervals)
                .setPositiveButton(R.string.dialog_discard_changes_discard,
                        (dialogInterface, which) -> onDiscardClicked(dialogInterface, which))
                .setNegativeButton(R.string.dialog_discard_cancel, null)
                .create();

        return dialog;
    }

    private void onDiscardClicked(DialogInterface dialogInterface, int which) {
        try {
            Fragment fragment = getParentFragment();
            // Any other parent, or none, is logged and an error toast is shown, and editing is not
            // finished.
            if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).finishEditing();
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1095", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("34", e, R.string.message_unknown_error);
        }
    }
}
