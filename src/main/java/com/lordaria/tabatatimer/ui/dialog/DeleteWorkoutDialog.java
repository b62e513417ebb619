/*
 * Asks the user to confirm deleting one workout, whose title and list index come in through the
 * arguments bundle. The title goes into the heading, and on Delete the index is handed on for
 * removal. If the "don't ask again" box is ticked, a preference is cleared before that. The tick
 * survives recreation: onSaveInstanceState stores it and onCreateDialog reads it back. The title
 * and index survive because they live in the arguments.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Confirms deleting a workout. The deletion itself is done by the fragment from
 * getParentFragment(), which must be a TabatasListFragment.
 */
public class DeleteWorkoutDialog extends DialogFragment {
    /**
     * Bundle keys. The first two go into the arguments and the third into the saved state, so each
     * key only has to be distinct within its own bundle.
     */
    private static final String ARG_WORKOUT_TITLE = "1";
    private static final String ARG_WORKOUT_INDEX = "2";
    private static final String ARG_CHECKBOX_CHECKED = "3";

    /**
     * Set in onCreateDialog, then read by the Delete handler and when state is saved.
     */
    private CheckBox dontAskAgain;

    /**
     * The index is passed unchanged to removeWorkout. A null or empty title leaves the heading
     * without a title part.
     */
    public static DeleteWorkoutDialog newInstance(String workoutTitle, int workoutIndex) {
        DeleteWorkoutDialog dialog = new DeleteWorkoutDialog();

        Bundle args = new Bundle(2);
        args.putString(ARG_WORKOUT_TITLE, workoutTitle);
        args.putInt(ARG_WORKOUT_INDEX, workoutIndex);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.delete_workout_dialog, null);

        dontAskAgain = view.findViewById(R.id.dontAskAgain);
        // On first creation savedInstanceState is null, so the box starts unticked. After
        // recreation it takes the stored tick.
        dontAskAgain.setChecked(
                savedInstanceState != null && savedInstanceState.getBoolean(ARG_CHECKBOX_CHECKED, false)
        );

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getDeleteMessage())
                .setView(view)
                .setPositiveButton(R.string.tabata_delete,
                        (dialogInterface, which) -> onDeleteClicked(dialogInterface, which))
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        return dialog;
    }

    private void onDeleteClicked(DialogInterface dialogInterface, int which) {
        try {
            // The preference is written before the delete, so it stays off even if removeWorkout
            // throws.
            if (dontAskAgain != null && dontAskAgain.isChecked()) {
                AppPreferences.setDeleteWorkoutDialog(false);
            }

            Fragment fragment = getParentFragment();
            // Any other parent type, or no parent at all, is logged and reported with an error
            // toast, and nothing is deleted.
            if (fragment instanceof TabatasListFragment) {
                ((TabatasListFragment) fragment).removeWorkout(getWorkoutIndex());
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1094", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1099", e, R.string.message_unknown_error);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The tick is saved only while the dialog exists.
            if (getDialog() != null) {
                outState.putBoolean(ARG_CHECKBOX_CHECKED, dontAskAgain.isChecked());
            }
        } catch (Throwable e) {
            Analytics.logException("686", e);
        }
    }

    /**
     * Builds the heading as the delete label, then a space and the title, then "?". For example,
     * the title "Legs" gives the label followed by " Legs?". An empty or missing title gives the
     * label plus "?" only.
     */
    private String getDeleteMessage() {
        String workoutTitle = getArguments() != null ? getArguments().getString(ARG_WORKOUT_TITLE, "") : "";
        String message = ResourceUtils.getString(R.string.tabata_delete);

        message += (!AppUtils.isEmpty(workoutTitle) ? " " + workoutTitle : "") + "?";

        return message;
    }

    private int getWorkoutIndex() {
        // Falls back to -1 when there are no arguments or no stored index, and that -1 is still
        // passed to removeWorkout.
        return getArguments() != null ? getArguments().getInt(ARG_WORKOUT_INDEX, -1) : -1;
    }
}
