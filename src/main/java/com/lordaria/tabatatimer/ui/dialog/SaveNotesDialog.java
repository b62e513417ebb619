/*
 * Asks whether changed notes should be saved and passes the answer to the parent NotesFragment:
 * Yes calls saveNotes(true), while No only calls hideKeyboard and saves nothing. Both handlers
 * treat any other parent, including none, as an error. They log its class, record it under a code
 * of their own and show the generic error toast. They also catch every throwable, so a click never
 * fails.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.NotesFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class SaveNotesDialog extends DialogFragment {
    public static SaveNotesDialog newInstance() {
        return new SaveNotesDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
            .setMessage(R.string.dialog_save_notes_changes)
            .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> onYesClicked(dialog, which))
            .setNegativeButton(R.string.dialog_no_button, (dialog, which) -> onNoClicked(dialog, which))
            .create();
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();
            // instanceof is false for a null parent, so this one test covers both a missing parent
            // and a wrong one.
            if (fragment instanceof NotesFragment) {
                ((NotesFragment) fragment).saveNotes(true);
            } else {
                String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(msg);
                Analytics.logException("1539", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1540", t, R.string.message_unknown_error);
        }
    }

    private void onNoClicked(DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();
            // Choosing No leaves the notes unsaved; the parent is only asked to hide the keyboard.
            if (fragment instanceof NotesFragment) {
                ((NotesFragment) fragment).hideKeyboard();
            } else {
                // Same reporting as the Yes path, under different codes so the two buttons can be
                // told apart.
                String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(msg);
                Analytics.logException("1541", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1542", t, R.string.message_unknown_error);
        }
    }
}
