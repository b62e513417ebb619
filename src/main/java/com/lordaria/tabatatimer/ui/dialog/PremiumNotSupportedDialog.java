/*
 * Shows a one-button notice that premium subscriptions aren't supported, choosing between two
 * messages from a boolean kept in the fragment arguments; OK only closes it, and a touch outside
 * does not.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;

public class PremiumNotSupportedDialog extends androidx.fragment.app.DialogFragment {

    private static final String ARG_IS_UPDATE = "1";

    /**
     * The flag is kept in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static PremiumNotSupportedDialog newInstance(boolean isUpdate) {
        PremiumNotSupportedDialog dialog = new PremiumNotSupportedDialog();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_IS_UPDATE, isUpdate);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.DialogStyle)
                .setMessage(isUpdate() ? R.string.get_premium_subscription_update_not_supported_message :
                        R.string.get_premium_subscriptions_not_supported_message)
                .setPositiveButton(R.string.ok_button, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private boolean isUpdate() {
        // False when there are no arguments or the key is absent, so the general not-supported
        // message is the default.
        return getArguments() != null && getArguments().getBoolean(ARG_IS_UPDATE);
    }
}
