/*
 * Shows a one-button dialog about cancelling premium; pressing OK asks the parent fragment to
 * start a one-time purchase. That works only when the dialog was added through a
 * PurchasesFragment's child fragment manager, since getParentFragment is null otherwise. Any other
 * parent, or none, is logged to analytics and the user sees an unknown-error toast.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.PurchasesFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * A cancel premium dialog.
 */
public class CancelPremiumDialog extends DialogFragment {

    public static CancelPremiumDialog newInstance() {
        return new CancelPremiumDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setTitle(R.string.get_premium_cancel_dialog_title)
                .setMessage(R.string.get_premium_cancel_dialog_message)
                .setPositiveButton(R.string.ok_button, (dialog1, which) -> onOkClick(dialog1, which))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Runs on the positive button, and only a PurchasesFragment parent triggers the purchase.
     */
    private void onOkClick(DialogInterface dialog, int which) {
        try {
            Fragment fragment = getParentFragment();
            if (fragment instanceof PurchasesFragment) {
                ((PurchasesFragment) fragment).purchaseOneTime();
            } else {
                String where =
                        "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                Logger.debug(where);
                Analytics.logException("640", new Exception(where));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            // Exceptions thrown by purchaseOneTime or the fallback path are caught here and logged
            // with an unknown-error message resource.
            Analytics.logExceptionWithResId("639", t, R.string.message_unknown_error);
        }
    }
}
