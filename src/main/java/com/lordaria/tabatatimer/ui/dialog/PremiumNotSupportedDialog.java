package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;

/**
 * Message-only dialog with no title. It picks one of two "not supported" texts.
 */
public class PremiumNotSupportedDialog extends androidx.fragment.app.c {

    private static final String ARG_IS_UPDATE = "1";

    public static PremiumNotSupportedDialog newInstance(boolean isUpdate) {
        PremiumNotSupportedDialog dialog = new PremiumNotSupportedDialog();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_IS_UPDATE, isUpdate);
        dialog.g(args);
        return dialog;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        androidx.appcompat.app.b dialog = new androidx.appcompat.app.b.a(r(), R.style.DialogStyle)
                .b(isUpdate() ? R.string.get_premium_subscription_update_not_supported_message :
                        R.string.get_premium_subscriptions_not_supported_message)
                .a(R.string.ok_button, null)
                .b();
        // Outside taps do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private boolean isUpdate() {
        // False when n() is null or the flag is absent, which selects the subscriptions message.
        return n() != null && n().getBoolean(ARG_IS_UPDATE);
    }
}
