/*
 * Asks the user to decide on permission for custom sounds and passes the choice to a listener as
 * an integer code. The isFromSettings argument adds an extra part to the message and a neutral
 * settings button. The listener is held only in a field set through setListener, so it is not
 * restored with the arguments. When it is null, a click is logged and reported and an error toast
 * is shown. The class extends the platform android.app.DialogFragment and takes its context from
 * getActivity().
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class CustomSoundsPermissionDialog extends DialogFragment {
    private PermissionListener listener;

    /**
     * The flag is stored under key "1" and read back by isFromSettings, which returns false when
     * arguments are missing.
     */
    public static CustomSoundsPermissionDialog newInstance(boolean isFromSettings) {
        CustomSoundsPermissionDialog dialog = new CustomSoundsPermissionDialog();
        Bundle args = new Bundle(1);
        args.putBoolean("1", isFromSettings);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is the base string plus the settings part when opened from settings;
        // otherwise an empty string is appended.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.custom_sounds_permission_dialog_title)
                .setMessage(ResourceUtils.getString(R.string.custom_sounds_permission_dialog_message) + (isFromSettings() ? ResourceUtils.getString(R.string.custom_sounds_permission_dialog_message_settings_part) : ""))
                .setPositiveButton(R.string.custom_sounds_permission_dialog_grant_button, (dialog, which) -> onGrantClicked(dialog, which))
                .setNegativeButton(R.string.custom_sounds_permission_dialog_skip_button, (dialog, which) -> onSkipClicked(dialog, which));

        // Without the flag there is no neutral button, so code 3 can only come from the settings
        // flow.
        if (isFromSettings()) {
            builder.setNeutralButton(R.string.custom_sounds_permission_dialog_settings_button, (dialog, which) -> onSettingsClicked(dialog, which));
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * All three handlers follow the same pattern with their own report codes: call the listener,
     * or report a missing one. Any throwable from the listener is caught and reported.
     */
    private void onGrantClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onPermissionResult(1);
            } else {
                String msg = "permissionListener == null";
                com.lordaria.tabatatimer.util.core.Logger.d(msg);
                Analytics.logException("1846", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1847", t, R.string.message_unknown_error);
        }
    }

    private void onSkipClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onPermissionResult(2);
            } else {
                String msg = "permissionListener == null";
                com.lordaria.tabatatimer.util.core.Logger.d(msg);
                Analytics.logException("1848", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1849", t, R.string.message_unknown_error);
        }
    }

    private void onSettingsClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onPermissionResult(3);
            } else {
                String msg = "permissionListener == null";
                com.lordaria.tabatatimer.util.core.Logger.d(msg);
                Analytics.logException("1850", new Exception(msg));
                ToastUtils.show(R.string.message_unknown_error);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1888", t, R.string.message_unknown_error);
        }
    }

    /**
     * Must be called on each new instance, including a recreated one, because the field is not
     * part of the saved arguments.
     */
    public void setListener(PermissionListener permissionListener) {
        this.listener = permissionListener;
    }

    private boolean isFromSettings() {
        return getArguments() != null && getArguments().getBoolean("1");
    }

    public interface PermissionListener {
        // 1: grant, 2: skip, 3: open settings
        void onPermissionResult(int type);
    }
}
