package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;

/**
 * Informational dialog about sound settings. OK only closes it, and the second button opens
 * settings.
 */
public class SoundSettingsDialog extends androidx.fragment.app.c {

    public static SoundSettingsDialog newInstance() {
        return new SoundSettingsDialog();
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        androidx.appcompat.app.b dialog = new androidx.appcompat.app.b.a(r(), R.style.DialogStyle)
                .a(R.string.title_sound_settings)
                .b(R.string.dialog_sound_settings_message)
                .a(R.string.ok_button, null)
                .b(R.string.action_settings, (dlg, which) -> onSettingsClicked(dlg, which))
                .b();
        // Outside taps are ignored, so a button must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        // Start errors are reported with a generic error message rather than propagated.
        try {
            SettingsActivity.start(t());
        } catch (Throwable tr) {
            Analytics.logExceptionWithResId("1186", tr, R.string.message_unknown_error);
        }
    }
}
