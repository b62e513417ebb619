/*
 * Shows help for editing a workout with two buttons. OK only closes the dialog. The negative
 * button, labelled with the workouts-list title, asks the parent to open that list. Outside taps
 * do not close it, and it keeps no arguments or state.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class EditWorkoutHelpDialog extends DialogFragment {

    public static EditWorkoutHelpDialog newInstance() {
        return new EditWorkoutHelpDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_edit_workout_help_title)
                .setMessage(R.string.dialog_edit_workout_help_message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.title_tabatas_list,
                        (dialogInterface, which) -> onTabatasListClicked(dialogInterface, which))
                .create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onTabatasListClicked(DialogInterface dialogInterface, int which) {
        try {
            Fragment fragment = getParentFragment();
            // Only a SetupFragment from getParentFragment() can open the list. Any other type, or
            // null, is logged and shows an error toast.
            if (fragment instanceof SetupFragment) {
                ((SetupFragment) fragment).openTabatasList();
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1091", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1092", e, R.string.message_unknown_error);
        }
    }
}
