/*
 * Explains the screen-unlock setting in one of two modes, chosen by a boolean argument. In the
 * default mode the message is assembled from current preferences. It gets extra paragraphs for
 * users without premium and when the keep-screen-on combination applies. The combination mode
 * shows only that notice. If the box is ticked, OK may switch off one or both future prompts. It
 * extends the framework android.app.DialogFragment, so it takes its context from getActivity().
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class DismissKeyguardDialog extends DialogFragment {
    /**
     * Keys for the mode in the arguments and for the tick in the saved state.
     */
    private static final String ARG_USELESS_COMBINATION = "1";
    private static final String ARG_CHECKBOX_CHECKED = "2";

    private CheckBox dontAskAgain;

    public static DismissKeyguardDialog newInstance(boolean isUselessCombinationMode) {
        DismissKeyguardDialog dialog = new DismissKeyguardDialog();

        Bundle args = new Bundle(1);
        args.putBoolean(ARG_USELESS_COMBINATION, isUselessCombinationMode);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dismiss_keyguard_dialog, null);

        ((TextView) view.findViewById(R.id.message)).setText(getMessageText());

        dontAskAgain = view.findViewById(R.id.dontAskAgain);
        // Unticked on first creation, and restored from the saved state after recreation.
        dontAskAgain.setChecked(savedInstanceState != null
                        && savedInstanceState.getBoolean(ARG_CHECKBOX_CHECKED, false));

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(isUselessCombinationMode()
                                ? R.string.dialog_dismiss_keyguard_useless_combination_title
                                : R.string.dialog_dismiss_keyguard_title)
                .setView(view)
                .setPositiveButton(R.string.ok_button,
                        (dialogInterface, which) -> onOkClicked(dialogInterface, which))
                .create();

        // Outside taps are ignored, so the user leaves through OK or the back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Nothing is written unless the box is ticked. Combination mode switches off only the
     * combination prompt. Default mode switches off the main prompt, and also the combination
     * prompt when hasUselessCombinationSetting holds at click time. That mirrors getMessageText,
     * which adds the same notice under the same check.
     */
    private void onOkClicked(DialogInterface dialogInterface, int which) {
        if (dontAskAgain != null && dontAskAgain.isChecked()) {
            if (isUselessCombinationMode()) {
                AppPreferences.setShowDismissKeyguardUselessCombinationDialog(null, false);
            } else {
                AppPreferences.setNeedToShowDismissKeyguardDialog(null, false);

                if (hasUselessCombinationSetting()) {
                    AppPreferences.setShowDismissKeyguardUselessCombinationDialog(null, false);
                }
            }
        }
    }

    private String getMessageText() {
        String messageText;

        if (isUselessCombinationMode()) {
            messageText = ResourceUtils.getString(R.string.dialog_dismiss_keyguard_useless_combination);
        } else {
            // Timer-screen mode applies only when the stored value equals
            // DISMISS_KEYGUARD_TIMER_SCREEN. Any other value, including null, gets the all-screens
            // text.
            boolean timerScreenMode = AppPreferences.DISMISS_KEYGUARD_TIMER_SCREEN.equals(AppPreferences.getDisableKeyguard());

            messageText = ResourceUtils.getString(
                    timerScreenMode
                            ? R.string.dialog_dismiss_keyguard_timer_screen_message
                            : R.string.dialog_dismiss_keyguard_all_screens_message
            );

            // The extra paragraph is added only in all-screens mode for users without premium.
            if (!timerScreenMode && !PurchaseManager.hasPremium()) {
                messageText += "\n\n" + ResourceUtils.getString(R.string.dialog_dismiss_keyguard_all_screens_message_ad_part);
            }

            // Paragraphs are joined with a blank line. In default mode the message can therefore
            // hold up to three parts: base text, the no-premium part and the combination notice.
            if (hasUselessCombinationSetting()) {
                messageText += "\n\n" + ResourceUtils.getString(R.string.dialog_dismiss_keyguard_useless_combination);
            }
        }

        return messageText;
    }

    /**
     * True only when the check is enabled, unlocking is enabled, and keep-screen-on holds a value
     * other than KEEP_SCREEN_ON_DISABLED. A null keep-screen-on value counts as not disabled.
     */
    private boolean hasUselessCombinationSetting() {
        return AppPreferences.isUselessCombinationCheckEnabled()
                && AppPreferences.isDismissKeyguardEnabled()
                && !AppPreferences.KEEP_SCREEN_ON_DISABLED.equals(AppPreferences.getKeepScreenOn());
    }

    /**
     * Missing arguments mean the default mode.
     */
    private boolean isUselessCombinationMode() {
        return getArguments() != null && getArguments().getBoolean(ARG_USELESS_COMBINATION);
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
            Analytics.logException("1200", e);
        }
    }
}
