/*
 * Asks whether unsaved edits should be thrown away, with wording chosen by one boolean argument.
 * In new-tabata mode there is no title, the message uses the new-tabata text and the negative
 * button reads as cancel. Otherwise the dialog has a title, a changes message and a keep-editing
 * button. Discard calls the parent's own discard method, while the negative button only closes the
 * dialog.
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
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Confirms throwing away unsaved edits. Which discard method runs depends on the type of the
 * fragment from getParentFragment().
 */
public class DiscardChangesDialog extends DialogFragment {
    /**
     * The mode is kept in the arguments, so a recreated dialog keeps the same wording.
     */
    private static final String ARG_IS_NEW_TABATA_MODE = "1";

    public static DiscardChangesDialog newInstance(boolean isNewTabataMode) {
        DiscardChangesDialog dialog = new DiscardChangesDialog();

        Bundle args = new Bundle(1);
        args.putBoolean(ARG_IS_NEW_TABATA_MODE, isNewTabataMode);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getTitle())
                .setMessage(getMessageResId())
                .setPositiveButton(R.string.dialog_discard_changes_discard,
                        (dialogInterface, which) -> onDiscardClicked(dialogInterface, which))
                .setNegativeButton(isNewTabataMode()
                                ? R.string.dialog_discard_cancel
                                : R.string.dialog_keep_editing,
                        null)
                .create();

        return dialog;
    }

    private void onDiscardClicked(DialogInterface dialogInterface, int which) {
        try {
            Fragment fragment = getParentFragment();
            // At most one branch runs, and each supported parent type has its own discard entry
            // point. A parent of any other type, or none, ends in the logged error branch.
            if (fragment instanceof EditTabataFragment) {
                ((EditTabataFragment) fragment).onDiscard();
            } else if (fragment instanceof CustomizeIntervalsFragment) {
                ((CustomizeIntervalsFragment) fragment).discardChanges();
            } else if (fragment instanceof EditSequenceFragment) {
                ((EditSequenceFragment) fragment).discardChanges();
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("608", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("33", e, R.string.message_unknown_error);
        }
    }

    /**
     * Returns null in new-tabata mode, so the alert is built with no title text.
     */
    private String getTitle() {
        return isNewTabataMode()
                ? null
                : ResourceUtils.getString(R.string.dialog_discard_changes_title);
    }

    /**
     * The new-tabata text replaces the changes message whenever the mode flag is set.
     */
    private int getMessageResId() {
        return isNewTabataMode()
                ? R.string.dialog_discard_new_tabata
                : R.string.dialog_discard_changes_message;
    }

    /**
     * Missing arguments count as false, which gives the wording for editing an existing workout.
     */
    private boolean isNewTabataMode() {
        return getArguments() != null && getArguments().getBoolean(ARG_IS_NEW_TABATA_MODE);
    }
}
