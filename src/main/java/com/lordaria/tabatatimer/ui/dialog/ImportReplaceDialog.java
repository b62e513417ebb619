/*
 * Asks whether imported workouts should replace the existing ones or be added to them, and
 * forwards the answer to the parent ImportFragment as importData(true) for replace or
 * importData(false) for add. Each handler checks the parent first. A missing parent, or one of
 * another type, is logged through reportError with a distinct tag. Any exception is caught and
 * logged, so a click never throws.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;

public class ImportReplaceDialog extends DialogFragment {
    public static ImportReplaceDialog newInstance() {
        return new ImportReplaceDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(R.string.dialog_title_import_replace_workouts)
            .setMessage(R.string.dialog_message_import_replace_workouts)
            .setPositiveButton(R.string.dialog_import_replace_workouts_replace, (dialog1, which) -> onReplaceClicked(dialog1, which))
            .setNegativeButton(R.string.dialog_import_replace_workouts_add, (dialog1, which) -> onAddClicked(dialog1, which))
            .create();
        // A tap outside the window leaves the dialog open.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onReplaceClicked(DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();
            // A null parent and a parent of the wrong type are told apart by their tags: here "1"
            // for a wrong type and "2" for null.
            if (fragment != null) {
                if (fragment instanceof ImportFragment) {
                    ((ImportFragment) fragment).importData(true);
                } else {
                    reportError("1");
                }
            } else {
                reportError("2");
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1324", t, R.string.message_unknown_error);
        }
    }

    private void onAddClicked(DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();
            if (fragment != null) {
                if (fragment instanceof ImportFragment) {
                    ((ImportFragment) fragment).importData(false);
                } else {
                    reportError("3");
                }
            } else {
                reportError("4");
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1325", t, R.string.message_unknown_error);
        }
    }

    /**
     * Builds the message from the tag, so "3" gives "should never happen in method 3". It writes
     * the message to the debug log and records it under one shared code. No toast is shown, so for
     * the user the click ends silently.
     */
    private void reportError(String method) {
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1319", new Exception(msg));
    }
}
