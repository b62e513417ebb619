/*
 * Asks whether custom intervals should be treated as cycles or as intervals, saves the answer as a
 * preference, then resumes the create or save action of the fragment that shows it. The dialog has
 * to be shown as a child fragment, because the click handler picks one of three known parent
 * fragment types through getParentFragment. Any other parent, or none, is reported and a generic
 * error toast appears. Touches outside the dialog do not dismiss it.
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
import com.lordaria.tabatatimer.ui.fragment.EditSequenceFragment;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class CustomIntervalsCyclesDialog extends DialogFragment {

    public static CustomIntervalsCyclesDialog newInstance() {
        return new CustomIntervalsCyclesDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // One listener serves both buttons; onButtonClicked tells them apart by the which
        // argument.
        DialogInterface.OnClickListener listener = (dialog, which) -> onButtonClicked(dialog, which);

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_enable_cycles_for_custom_intervals_title)
                .setMessage(R.string.dialog_enable_cycles_for_custom_intervals_message)
                .setPositiveButton(R.string.dialog_enable_cycles_for_custom_intervals_intervals_button, listener)
                .setNegativeButton(R.string.dialog_enable_cycles_for_custom_intervals_cycles_button, listener)
                .create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * For example, tapping the negative button stores true, calls the parent's action and logs the
     * cycles event; tapping the positive one stores false and logs the intervals event.
     */
    private void onButtonClicked(DialogInterface dialog, int which) {
        boolean cycles = false;

        // The negative button is the "cycles" choice.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            cycles = true;
        }

        try {
            // The choice is saved before the parent fragment is called, even when no known parent
            // is found.
            AppPreferences.setCyclesForCustomIntervals(cycles);

            Fragment fragment = getParentFragment();

            if (fragment instanceof TabatasListFragment) {
                ((TabatasListFragment) fragment).createSequence();
            } else if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).saveTabata(false);
            } else if (fragment instanceof EditSequenceFragment) {
                ((EditSequenceFragment) fragment).saveSequence();
            } else {
                String exceptionMessage = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(exceptionMessage);
                Analytics.logException("1077", new Exception(exceptionMessage));

                ToastUtils.show(R.string.message_unknown_error);
            }

            // The analytics event is logged after the parent call, including when the parent was
            // not recognised.
            if (cycles) {
                Analytics.logItemView("c_enable_cycles_for_custom_intervals_dialog_cycles");
            } else {
                Analytics.logItemView("c_enable_cycles_for_custom_intervals_dialog_intervals");
            }
        } catch (Throwable t) {
            // Exceptions from the preference write or from the parent's method are logged with a
            // generic error message.
            Analytics.logExceptionWithResId("1078", t, R.string.message_unknown_error);
        }
    }

}
