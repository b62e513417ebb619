/*
 * Asks the user to confirm cancelling a running workout and forwards a Yes to the parent
 * TimerFragment. Three flags passed through newInstance choose the message text and whether a
 * don't-ask-again checkbox is shown, and the box is hidden for locked or long-press workouts. The
 * checkbox view is kept in a field so that onYesClicked and onSaveInstanceState can read it. Its
 * ticked state survives recreation under key "4".
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TimerFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class CancelWorkoutDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Assigned only in onCreateDialog, so it is null until the dialog is built; both readers check
     * for null and treat that as unticked.
     */
    private CheckBox checkBox;

    /**
     * The flags go under keys "1" to "3" and are read back by the private getters below, which
     * return false when arguments are missing.
     */
    public static CancelWorkoutDialog newInstance(boolean isLockedTabata, boolean isLockedWorkout, boolean isLongPressWorkout) {
        CancelWorkoutDialog dialog = new CancelWorkoutDialog();
        Bundle args = new Bundle(3);
        args.putBoolean("1", isLockedTabata);
        args.putBoolean("2", isLockedWorkout);
        args.putBoolean("3", isLongPressWorkout);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.cancel_workout_dialog, null);
        boolean isLockedTabata = isLockedTabata();
        boolean isLockedWorkout = isLockedWorkout();
        boolean isLongPressWorkout = isLongPressWorkout();
        TextView messageTextView = dialogView.findViewById(R.id.message);
        // Locked takes precedence over long-press, so with both flags true the locked message is
        // shown. Within each branch isLockedTabata picks between two string variants.
        if (isLockedWorkout) {
            messageTextView.setText(isLockedTabata ? R.string.dialog_cancel_tabata_message_locked : R.string.dialog_cancel_tabata_message_locked_dont_ask);
        } else if (isLongPressWorkout) {
            messageTextView.setText(isLockedTabata ? R.string.dialog_cancel_tabata_message_long_press : R.string.dialog_cancel_tabata_message_long_press_dont_ask);
        } else {
            messageTextView.setText(R.string.dialog_cancel_tabata_message);
        }
        checkBox = dialogView.findViewById(R.id.dontAskAgain);
        if (isLockedWorkout || isLongPressWorkout) {
            checkBox.setVisibility(View.GONE);
        } else {
            // On first creation savedInstanceState is null, so the box starts unticked; after
            // recreation it takes the value saved under "4".
            checkBox.setChecked(savedInstanceState != null && savedInstanceState.getBoolean("4", false));
            checkBox.setVisibility(View.VISIBLE);
        }
        // The flag values are captured when the dialog is built. The No button has no listener and
        // only dismisses.
        return new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(R.string.dialog_cancel_tabata_title)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> onYesClicked(isLockedWorkout, isLongPressWorkout, dialog, which))
                .setNegativeButton(R.string.dialog_no_button, null)
                .create();
    }

    private void onYesClicked(boolean isLockedWorkout, boolean isLongPressWorkout, DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();

            if (fragment instanceof TimerFragment) {
                // Matches the visibility rule above, so a hidden box never counts: a long-press
                // workout whose box is still ticked from earlier passes false.
                boolean dontAskAgain = !isLockedWorkout && !isLongPressWorkout && checkBox != null && checkBox.isChecked();
                ((TimerFragment) fragment).cancelTabata(dontAskAgain);
            } else {
                // Any other parent, or none at all, cancels nothing; the case is logged, reported
                // under "1093" and answered with a generic error toast.
                String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(msg);
                Analytics.logException("1093", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("28", t, R.string.message_unknown_error);
        }
    }

    private boolean isLockedTabata() {
        return getArguments() != null && getArguments().getBoolean("1");
    }

    private boolean isLockedWorkout() {
        return getArguments() != null && getArguments().getBoolean("2");
    }

    private boolean isLongPressWorkout() {
        return getArguments() != null && getArguments().getBoolean("3");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // super runs first, outside the try, so the base state is already written if reading the
        // checkbox throws; a failure here is only reported.
        try {
            if (getDialog() != null) {
                // Key "4" is written only while the dialog exists. The same visibility rule as
                // onYesClicked keeps the restored value false whenever the checkbox is hidden.
                outState.putBoolean("4", !isLockedWorkout() && !isLongPressWorkout() && checkBox != null && checkBox.isChecked());
            }
        } catch (Throwable t) {
            Analytics.logException("690", t);
        }
    }
}
