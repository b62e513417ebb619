/*
 * Asks whether to shuffle only the work intervals or all intervals of one tabata, which is
 * identified by a title and a list position passed as arguments. Either button calls
 * shuffleTabataItems on the parent TabatasListFragment with the stored position. A parent of any
 * other type, or any exception, is logged and reported, and a generic error toast is shown.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ShuffleIntervalsDialog extends androidx.fragment.app.DialogFragment {

    private static final String ARG_TITLE = "1";
    private static final String ARG_TABATA_INDEX = "2";

    public static ShuffleIntervalsDialog newInstance(String title, int position) {
        ShuffleIntervalsDialog dialog = new ShuffleIntervalsDialog();
        Bundle args = new Bundle(2);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_TABATA_INDEX, position);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getTitle())
                .setMessage(R.string.dialog_shuffle_intervals_message)
                .setPositiveButton(R.string.dialog_work, (dialog, which) -> onWorkClicked(dialog, which))
                .setNegativeButton(R.string.dialog_all, (dialog, which) -> onAllClicked(dialog, which))
                .create();
    }

    private void onWorkClicked(DialogInterface dialog, int which) {
        shuffleTabatas(true);
    }

    private void onAllClicked(DialogInterface dialog, int which) {
        shuffleTabatas(false);
    }

    /**
     * The work button passes true as the third argument and the all button passes false; the
     * second argument is false in both cases. The call only happens when the parent fragment is a
     * TabatasListFragment, meaning the dialog was shown through that fragment's child fragment
     * manager.
     */
    private void shuffleTabatas(boolean work) {
        try {
            Fragment fragment = getParentFragment();
            if (fragment instanceof TabatasListFragment) {
                ((TabatasListFragment) fragment).shuffleTabataItems(getTabataIndex(), false, work);
            } else {
                String error = "case for " + (fragment != null ? fragment.getClass() : "null") +
                        " is not defined";
                Logger.d(error);
                Analytics.logException("656", new Exception(error));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable tr) {
            // Any Throwable from the parent lookup or the shuffle is reported with the
            // unknown-error message resource.
            Analytics.logExceptionWithResId("658", tr, R.string.message_unknown_error);
        }
    }

    private String getTitle() {
        // A missing arguments Bundle or a missing title yields "", and the title is then left out
        // of the heading.
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE, "") : "";
        // Example: the title "Legs" gives the tabata_shuffle string followed by " Legs?", and an
        // empty title gives that string followed directly by "?".
        return ResourceUtils.getString(R.string.tabata_shuffle) +
                (!AppUtils.isEmpty(title) ? " " + title : "") + "?";
    }

    /**
     * -1 when getArguments() is null or no index was stored.
     */
    private int getTabataIndex() {
        return getArguments() != null ? getArguments().getInt(ARG_TABATA_INDEX, -1) : -1;
    }
}
