package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;

/**
 * Informational dialog about the skip-last-rest option. OK only closes it, and the second button
 * opens settings.
 */
public class SkipLastRestOptionDialog extends androidx.fragment.app.c {

    public static SkipLastRestOptionDialog newInstance() {
        return new SkipLastRestOptionDialog();
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        androidx.appcompat.app.b dialog = new androidx.appcompat.app.b.a(r(), R.style.DialogStyle)
                .a(R.string.dialog_skip_last_rest_option_title)
                .b(R.string.dialog_skip_last_rest_option_message)
                .a(R.string.ok_button, null)
                .b(R.string.action_settings, (dlg, which) -> onSettingsClicked(dlg, which))
                .b();
        // Only the buttons close it. Tapping outside does nothing.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        // A failed settings start is reported with a generic error message instead of crashing.
        try {
            SettingsActivity.start(t());
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1097", tr, R.string.message_unknown_error);
        }
    }
}
