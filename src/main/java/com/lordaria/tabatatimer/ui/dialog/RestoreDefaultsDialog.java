/*
 * Confirms restoring the setup screen's default values and offers a don't-ask-again checkbox. Yes
 * stores the opt-out when the box is checked and then asks the parent SetupFragment to reset; No
 * only dismisses. The checkbox state survives recreation: onSaveInstanceState writes it under key
 * "1" and onCreateDialog reads the same key back.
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
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class RestoreDefaultsDialog extends DialogFragment {
    private CheckBox dontAskAgainCheckBox;

    public static RestoreDefaultsDialog newInstance() {
        return new RestoreDefaultsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated without a parent because the AlertDialog hosts it through
        // setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.restore_default_values_dialog, null);
        dontAskAgainCheckBox = view.findViewById(R.id.dontAskAgain);
        // With no saved state, as on first display, the box starts unchecked.
        dontAskAgainCheckBox.setChecked(savedInstanceState != null && savedInstanceState.getBoolean("1", false));

        return new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
            .setTitle(R.string.restore_default_values_dialog)
            .setView(view)
            .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> onYesClicked(dialog, which))
            .setNegativeButton(R.string.dialog_no_button, null).create();
    }

    private void onYesClicked(DialogInterface dialog, int which) {
        try {
            // The opt-out is written before the parent check, so it is stored even when the reset
            // itself cannot run.
            if (dontAskAgainCheckBox != null && dontAskAgainCheckBox.isChecked())
                AppPreferences.setRestoreDefaultValuesDialog(false);

            Fragment fragment = getParentFragment();
            if (fragment instanceof SetupFragment) {
                ((SetupFragment) fragment).resetToDefaults();
            } else {
                // The log names the parent's class, or "null" when there is no parent, and the
                // user gets the generic error toast.
                String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.d(msg);
                Analytics.logException("1220", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1221", t, R.string.message_unknown_error);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // getDialog() is checked because the checkbox field is only set once onCreateDialog
            // has run.
            if (getDialog() != null)
                outState.putBoolean("1", dontAskAgainCheckBox.isChecked());
        } catch (Throwable t) {
            Analytics.logException("1222", t);
        }
    }
}
