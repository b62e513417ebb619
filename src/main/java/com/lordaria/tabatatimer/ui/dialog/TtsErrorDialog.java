/*
 * Tells the user that text-to-speech failed, with OK and Settings buttons. The message depends on
 * how many engines TextToSpeechManager counts. With none, a no-engines text is shown. Otherwise
 * the engine label given to newInstance, stored in the arguments and capitalized by
 * getEngineLabel, is inserted into the error text. Settings opens SettingsActivity, and failures
 * there are logged instead of thrown.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * A dialog which informs the user about a tts engine error.
 */
public class TtsErrorDialog extends DialogFragment {
    /**
     * Bundle key for the engine label; getEngineLabel reads it.
     */
    private static final String ARG_ENGINE_LABEL = "1";

    public static TtsErrorDialog newInstance(String engineLabel) {
        TtsErrorDialog fragment = new TtsErrorDialog();

        Bundle args = new Bundle(1);
        args.putString(ARG_ENGINE_LABEL, engineLabel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.DialogStyle).setTitle(R.string.dialog_title_tts_error);

        String message;

        // With zero engines the label is never read, so an empty or missing label does not matter
        // in that case.
        if (TextToSpeechManager.countTtsServices() == 0) {
            message = ResourceUtils.getString(R.string.dialog_message_tts_error_no_engines);
        } else {
            message = ResourceUtils.getString(R.string.dialog_message_tts_error, getEngineLabel());
        }

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(R.string.ok_button, null)
                .setNegativeButton(R.string.action_settings, (dialog1, which) -> {
                    onSettingsClick(dialog1, which);
                })
                .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onSettingsClick(DialogInterface dialog, int which) {
        try {
            // requireActivity throws if the fragment is detached; that exception is caught below
            // along with any failure to start the activity.
            SettingsActivity.start(requireActivity());
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1098", t, R.string.message_unknown_error);
        }
    }

    /**
     * Upper-cases only the first character using the default locale, so "google tts" becomes
     * "Google tts". A missing key, a null value or missing arguments all yield "" through the
     * getString default, and an empty label stays "".
     */
    private String getEngineLabel() {
        Bundle args = getArguments();
        String engineLabel = args != null ? getArguments().getString(ARG_ENGINE_LABEL, "") : "";
        return !AppUtils.isEmpty(engineLabel) ?
                engineLabel.substring(0, 1).toUpperCase() + engineLabel.substring(1) :
                "";
    }
}
