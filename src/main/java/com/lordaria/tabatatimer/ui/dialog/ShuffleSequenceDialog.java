/*
 * Confirms shuffling one tabata's sequence and includes a "don't ask again" checkbox inflated into
 * the dialog. If the box is ticked, OK first stores false via
 * AppPreferences.setShuffleSequenceDialog, then asks the parent TabatasListFragment to shuffle the
 * item at the stored position. Cancel only closes the dialog. The checkbox state is carried across
 * recreation: onSaveInstanceState saves it and onCreateDialog reads it back.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ShuffleSequenceDialog extends androidx.fragment.app.DialogFragment {

    private static final String ARG_TITLE = "1";
    private static final String ARG_TABATA_INDEX = "2";
    private static final String ARG_DONT_ASK_AGAIN_CHECKED = "3";

    /**
     * Assigned in onCreateDialog and read later by onOkClicked and onSaveInstanceState.
     */
    private CheckBox dontAskAgainBox;

    public static ShuffleSequenceDialog newInstance(String title, int position) {
        ShuffleSequenceDialog dialog = new ShuffleSequenceDialog();
        // Only the title and the index go into the arguments; the checkbox state is kept in the
        // saved instance state instead.
        Bundle args = new Bundle(2);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_TABATA_INDEX, position);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext())
                .inflate(R.layout.shuffle_sequence_dialog, null);

        dontAskAgainBox = content.findViewById(R.id.dontAskAgain);
        // The box starts unchecked on first creation and takes the saved value after recreation.
        dontAskAgainBox.setChecked(savedInstanceState != null &&
                savedInstanceState.getBoolean(ARG_DONT_ASK_AGAIN_CHECKED, false));

        return new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getTitle())
                .setView(content)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> onOkClicked(dialog, which))
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        try {
            // The preference is written before the shuffle, so it is kept even when the parent is
            // of another type or the shuffle throws.
            if (dontAskAgainBox != null && dontAskAgainBox.isChecked()) {
                AppPreferences.setShuffleSequenceDialog(false);
            }

            Fragment fragment = getParentFragment();
            if (fragment instanceof TabatasListFragment) {
                ((TabatasListFragment) fragment).shuffleTabataItems(getTabataIndex(), true, false);
            } else {
                String error = "case for " + (fragment != null ? fragment.getClass() : "null") +
                        " is not defined";
                Logger.d(error);
                Analytics.logException("1624", new Exception(error));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable tr) {
            // Any Throwable from the preference write or the shuffle is reported with the
            // unknown-error message resource.
            Analytics.logExceptionWithResId("1625", tr, R.string.message_unknown_error);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The checkbox is saved only while the dialog exists. Otherwise the key is absent
            // and the box restores unchecked. Failures are logged and swallowed.
            if (getDialog() != null) {
                outState.putBoolean(ARG_DONT_ASK_AGAIN_CHECKED, dontAskAgainBox.isChecked());
            }
        } catch (Throwable tr) {
            Analytics.logException("1626", tr);
        }
    }

    private String getTitle() {
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE, "") : "";
        // Example: the title "Legs" gives the tabata_shuffle string plus " Legs?", and an empty or
        // missing title gives the string plus "?".
        return ResourceUtils.getString(R.string.tabata_shuffle) +
                (!AppUtils.isEmpty(title) ? " " + title : "") + "?";
    }

    private int getTabataIndex() {
        // -1 when there are no arguments or no index was stored.
        return getArguments() != null ? getArguments().getInt(ARG_TABATA_INDEX, -1) : -1;
    }
}
