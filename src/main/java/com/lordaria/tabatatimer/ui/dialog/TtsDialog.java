/*
 * Explains the text-to-speech option and, from the enable button, sends the user to the voice
 * settings of whichever activity hosts the dialog. It extends the framework
 * android.app.DialogFragment, not the AndroidX one, so it uses getActivity instead of
 * requireContext. Only SettingsActivity and WorkoutSettingsActivity are handled. Any other host is
 * reported to Analytics and shown a generic error toast.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.activity.WorkoutSettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class TtsDialog extends DialogFragment {

    public static TtsDialog newInstance() {
        return new TtsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // OK has no listener and only dismisses the dialog; the enable action is on the negative
        // button.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.title_voice_tts)
                .setMessage(R.string.dialog_enable_tts_option_message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.dialog_enable_notifications_button_enable, (dialogInterface, which) -> onEnableClicked(dialogInterface, which))
                .create();

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void onEnableClicked(DialogInterface dialog, int which) {
        try {
            Activity activity = getActivity();
            // Both known hosts log the same enable event, then open their own voice screen through
            // different methods.
            if (activity instanceof SettingsActivity) {
                Analytics.logItemView("c_enable_tts_dialog_enable");
                ((SettingsActivity) getActivity()).openVoicePreferencesFragment();
            } else if (activity instanceof WorkoutSettingsActivity) {
                Analytics.logItemView("c_enable_tts_dialog_enable");
                ((WorkoutSettingsActivity) getActivity()).showVoiceFragment();
            } else {
                String exceptionMessage = "case for " + activity.getClass() + " is not defined";
                Logger.d(exceptionMessage);
                Analytics.logException("556", new Exception(exceptionMessage));

                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            // Any exception from the host's method or from the fallback reporting is logged here
            // with a generic error message.
            Analytics.logExceptionWithResId("1089", t, R.string.message_unknown_error);
        }
    }

}
