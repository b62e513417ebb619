/*
 * Explains the workouts list shortcut, with an OK button that only dismisses and a second button
 * that calls AppShortcuts.requestPinListShortcut.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.core.AppUtils;

public class WorkoutsListShortcutDialog extends androidx.fragment.app.DialogFragment {

    public static WorkoutsListShortcutDialog newInstance() {
        return new WorkoutsListShortcutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message text differs by platform level, chosen by AppUtils.isAtLeastOreo().
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.dialog_workouts_list_shortcut_title)
                .setMessage(AppUtils.isAtLeastOreo() ? R.string.dialog_workouts_list_shortcut_message_has_oreo : R.string.dialog_workouts_list_shortcut_message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.tabata_shortcut, (dialog1, which) -> onShortcutClicked(dialog1, which))
                .create();

        // Outside touches are ignored, so the dialog closes only through one of its buttons or
        // Back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Uses no dialog state. A throwable from the pin request is reported under "1462" rather than
     * thrown, and the dialog still closes after the click.
     */
    private static void onShortcutClicked(DialogInterface dialog, int which) {
        try {
            AppShortcuts.requestPinListShortcut();
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1462", t, R.string.message_unknown_error);
        }
    }
}
