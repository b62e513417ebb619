/*
 * Shows the same text-to-speech error as TtsErrorDialog, with its own in-settings message
 * resources and only an OK button. The message is chosen by the engine count from
 * TextToSpeechManager, and the engine label comes from the arguments set in newInstance. It
 * extends the framework android.app.DialogFragment and uses getActivity as its context.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.TextToSpeechManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * Mostly the same as TtsErrorDialog, but does not have a "Settings" button.
 */
public class TtsErrorInSettingsDialog extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the engine label.
     */
    private static final String ARG_ENGINE_LABEL = "1";

    public static TtsErrorInSettingsDialog newInstance(String engineLabel) {
        TtsErrorInSettingsDialog fragment = new TtsErrorInSettingsDialog();

        Bundle args = new Bundle(1);
        args.putString(ARG_ENGINE_LABEL, engineLabel);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setTitle(R.string.dialog_title_tts_error);

        String message;

        // No engines means the no-engines text, which takes no label; otherwise the capitalized
        // label is formatted into the message.
        if (TextToSpeechManager.countTtsServices() == 0) {
            message = ResourceUtils.getString(R.string.dialog_message_tts_error_in_settings_no_engines);
        } else {
            message = ResourceUtils.getString(R.string.dialog_message_tts_error_in_settings, getEngineLabel());
        }

        AlertDialog dialog = builder.setMessage(message).setPositiveButton(R.string.ok_button, null).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Missing arguments, a missing key or a null value give ""; otherwise only the first character
     * is upper-cased, for example "pico" becomes "Pico".
     */
    private String getEngineLabel() {
        Bundle args = getArguments();
        String engineLabel = args != null ? getArguments().getString(ARG_ENGINE_LABEL, "") : "";
        return !AppUtils.isEmpty(engineLabel) ?
                engineLabel.substring(0, 1).toUpperCase() + engineLabel.substring(1) :
                "";
    }
}
