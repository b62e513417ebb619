/*
 * Lets the user pick what a workout shortcut does, then requests a pinned shortcut for the workout
 * passed in. The single-choice list is preselected from the stored shortcut action. Each selection
 * is saved at once through saveAction, so the choice is kept even if OK is never pressed. OK
 * clears the flag that asks for this dialog and pins the Tabata read from the arguments.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppShortcuts;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ShortcutActionDialog extends DialogFragment {
    /**
     * Per-instance flag that limits the change hint to the first selection while this dialog
     * object lives.
     */
    private boolean actionChanged;

    public static ShortcutActionDialog newInstance(Tabata tabata) {
        ShortcutActionDialog dialog = new ShortcutActionDialog();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("1", tabata);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // List indexes 0, 1 and 2 must match the order of the entries array and the three values
        // mapped in getSelectedActionIndex and saveAction.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(R.string.title_shortcut_action)
            .setSingleChoiceItems(R.array.entries_shortcut_action, getSelectedActionIndex(), (dialog1, which) -> onActionSelected(dialog1, which))
            .setPositiveButton(R.string.ok_button, (dialog1, which) -> onOkClicked(dialog1, which))
            .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onActionSelected(DialogInterface dialog, int which) {
        saveAction(which);
        // The hint is shown only on the first change
        if (!actionChanged) {
            ToastUtils.show(R.string.change_shortcut_action);
            actionChanged = true;
        }
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // The flag is cleared before the Tabata check, so it is cleared even when no Tabata is
        // found.
        AppPreferences.setNeedToShowSetShortcutActionDialog(null, false);
        Tabata tabata = getTabata();
        if (tabata != null) {
            AppShortcuts.requestPinWorkoutShortcut(tabata);
        } else {
            reportError("3");
        }
    }

    private int getSelectedActionIndex() {
        String selectedActionValue = AppPreferences.getShortcutAction();
        if(AppPreferences.SHORTCUT_ACTION_CHOOSE_WORKOUT_VALUE.equals(selectedActionValue)) {
            return 0;
        } else if(AppPreferences.SHORTCUT_ACTION_START_WORKOUT_VALUE.equals(selectedActionValue)) {
            return 1;
        } else if (AppPreferences.shortcutStartWorkoutWorkoutsListLabel.equals(selectedActionValue)) {
            return 2;
        } else {
            // An unknown stored value is logged, and index 1, the start-workout value, is
            // preselected.
            String err = "action value " + selectedActionValue + " is not defined";
            Logger.d(err);
            reportError("1");
            return 1;
        }
    }

    private void saveAction(int which) {
        try {
            // which is the tapped list index; for example, 2 stores
            // shortcutStartWorkoutWorkoutsListLabel. Any index outside 0 to 2 stores nothing and
            // is only logged.
            if (which == 0) {
                AppPreferences.setShortcutAction(AppPreferences.SHORTCUT_ACTION_CHOOSE_WORKOUT_VALUE);
            } else if (which == 1) {
                AppPreferences.setShortcutAction(AppPreferences.SHORTCUT_ACTION_START_WORKOUT_VALUE);
            } else if (which == 2) {
                AppPreferences.setShortcutAction(AppPreferences.shortcutStartWorkoutWorkoutsListLabel);
            } else {
                reportError("2");
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1018", t, R.string.message_unknown_error);
        }
    }

    private Tabata getTabata() {
        // Returns null when there are no arguments; onOkClicked then reports the error instead of
        // pinning.
        return getArguments() == null ? null : (Tabata) getArguments().getParcelable("1");
    }

    private void reportError(String method) {
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1019", new Exception(msg));
    }
}
