/*
 * Asks for confirmation before every changed workout setting is reset. Discard may first switch
 * the prompt off through a preference if the box is ticked, then asks the parent to reset.
 * Failures are logged and end in an error toast. The tick is kept across recreation by
 * onSaveInstanceState and restored in onCreateDialog.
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
import com.lordaria.tabatatimer.ui.fragment.WorkoutChangedSettingsFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Confirms resetting all changed workout settings. Only a WorkoutChangedSettingsFragment from
 * getParentFragment() can carry out the reset.
 */
public class DiscardAllWorkoutSettingsDialog extends DialogFragment {
    /**
     * Key for the tick in the saved state. This dialog takes no arguments.
     */
    private static final String ARG_CHECKBOX_CHECKED = "1";

    private CheckBox dontAskAgain;

    public static DiscardAllWorkoutSettingsDialog newInstance() {
        return new DiscardAllWorkoutSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.discard_all_workout_settings_dialog, null);
        dontAskAgain = view.findViewById(R.id.dontAskAgain);
        // The box stays unticked unless a saved state holds a tick.
        dontAskAgain.setChecked(savedInstanceState != null
                        && savedInstanceState.getBoolean(ARG_CHECKBOX_CHECKED, false));

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(R.string.workout_settings_discard_all_dialog)
                .setView(view)
                .setPositiveButton(R.string.dialog_discard_changes_discard,
                        (dialogInterface, which) -> onDiscardClicked(dialogInterface, which))
                .setNegativeButton(R.string.dialog_discard_cancel, null)
                .create();

        return dialog;
    }

    private void onDiscardClicked(DialogInterface dialogInterface, int which) {
        try {
            // Written before the reset, so the prompt stays off even if resetSettings throws.
            if (dontAskAgain != null && dontAskAgain.isChecked()) {
                AppPreferences.setNeedToShowDiscardAllTabataSettingsDialog(null, false);
            }

            Fragment fragment = getParentFragment();
            // Any other parent, or none, is only logged and shown as an error toast, and no
            // settings are reset.
            if (fragment instanceof WorkoutChangedSettingsFragment) {
                ((WorkoutChangedSettingsFragment) fragment).resetSettings();
            } else {
                String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(message);
                Analytics.logException("1144", new Exception(message));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1145", e, R.string.message_unknown_error);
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
            Analytics.logException("1146", e);
        }
    }
}
