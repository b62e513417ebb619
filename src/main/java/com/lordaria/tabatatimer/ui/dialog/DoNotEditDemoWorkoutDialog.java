/*
 * Warns that the demo workout should not be edited, picking one of two message texts from a
 * preference each time the alert is built. The only button, OK, dispatches on the parent type. The
 * two editor fragments go on saving, the list fragment needs nothing, and any other parent, or
 * none, is logged and gets an error toast. Outside taps do not close it.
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
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Shown when the demo workout is being edited. OK goes on to saveTabata(false) on the fragment
 * from getParentFragment().
 */
public class DoNotEditDemoWorkoutDialog extends DialogFragment {

    public static DoNotEditDemoWorkoutDialog newInstance() {
        return new DoNotEditDemoWorkoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_do_not_edit_demo_workout_title)
                .setMessage(
                        AppPreferences.useOldDemoWorkoutMessage()
                                ? R.string.dialog_do_not_edit_demo_workout_message
                                : R.string.dialog_do_not_edit_demo_workout_message_new
                )
                .setPositiveButton(R.string.ok_button,
                        (dialogInterface, which) -> onOkClicked(dialogInterface, which))
                .create();

        // Outside taps are ignored, so OK or the back key must be used.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onOkClicked(DialogInterface dialogInterface, int which) {
        try {
            Fragment fragment = getParentFragment();
            // Both editor types receive the same saveTabata(false) call. Its effect is decided by
            // those fragments.
            if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).saveTabata(false);
            } else if (fragment instanceof EditTabataFragment) {
                ((EditTabataFragment) fragment).saveTabata(false);
            } else if (fragment instanceof TabatasListFragment) {
                // nothing to do
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1600", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1601", e, R.string.message_unknown_error);
        }
    }
}
