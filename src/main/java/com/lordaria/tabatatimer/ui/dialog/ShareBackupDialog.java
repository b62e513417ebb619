/*
 * Before a backup is exported, tells the user that it holds local images, sounds or settings, and
 * on OK hands the export request to an ExportOptionsDialog.OnExportOptionsListener. newInstance
 * packs the selected position, three include flags and three has-local flags into the arguments,
 * and the private getters read them back. The has-local flags choose the title and message. The
 * include flags are passed unchanged to onExport. The caller must call setListener, because the
 * dialog reaches its caller only through that listener.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ShareBackupDialog extends DialogFragment {
    /**
     * Set only by setListener; it is not stored in the arguments.
     */
    private ExportOptionsDialog.OnExportOptionsListener listener;

    public static ShareBackupDialog newInstance(int curSelectedPosition,
                                                boolean includesImages, boolean includesSounds, boolean includesSettings,
                                                boolean hasLocalImages, boolean hasLocalSounds, boolean hasLocalSettings) {
        ShareBackupDialog dialog = new ShareBackupDialog();
        // Seven entries are stored, keys "1" to "7" in the order of the parameters.
        Bundle bundle = new Bundle(7);
        bundle.putInt("1", curSelectedPosition);

        bundle.putBoolean("2", includesImages);
        bundle.putBoolean("3", includesSounds);
        bundle.putBoolean("4", includesSettings);

        bundle.putBoolean("5", hasLocalImages);
        bundle.putBoolean("6", hasLocalSounds);
        bundle.putBoolean("7", hasLocalSettings);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
            .setTitle(getTitleResId())
            .setMessage(getMessageResId())
            .setPositiveButton(R.string.ok_button, (dialog1, which) -> onOkClicked(dialog1, which))
            .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                // The final false is passed to onExport as is; the position and flags come from
                // the arguments.
                listener.onExport(getPosition(), includesImages(), includesSounds(), includesSettings(), false);
            } else {
                // With no listener, nothing is exported and the user gets the generic error toast.
                reportError("1", true);
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1790", t, R.string.message_unknown_error);
        }
    }

    private int getTitleResId() {
        boolean showImages = hasLocalImages();
        // Local settings are shown together with local sounds
        boolean showSounds = hasLocalSounds() || hasLocalSettings();
        // Example: images false, sounds false and settings true give showSounds true and the
        // sounds title. With no local content at all, the combined title is used and the case is
        // logged without a toast.
        if (showImages && showSounds) {
            return R.string.share_local_images_sounds_title;
        } else if (showImages) {
            return R.string.share_local_images_title;
        } else if (showSounds) {
            return R.string.share_local_sounds_title;
        } else {
            reportError("2", false);
            return R.string.share_local_images_sounds_title;
        }
    }

    private int getMessageResId() {
        boolean showImages = hasLocalImages();
        boolean showSounds = hasLocalSounds() || hasLocalSettings();
        if (showImages && showSounds) {
            return R.string.share_backup_local_images_sounds_message;
        } else if (showImages) {
            return R.string.share_backup_local_images_message;
        } else if (showSounds) {
            // Local sounds take precedence; only settings without sounds get the
            // sounds-and-settings message.
            if (hasLocalSounds())
                return R.string.share_backup_local_sounds_message;
            else if (hasLocalSettings())
                return R.string.share_backup_local_sounds_settings_message;
            else
                reportError("3", false);
            return R.string.share_backup_local_sounds_message;
        } else {
            reportError("4", false);
            return R.string.share_backup_local_images_sounds_message;
        }
    }

    public void setListener(final ExportOptionsDialog.OnExportOptionsListener listener) {
        this.listener = listener;
    }

    private int getPosition() {
        // Returns -1 when there are no arguments or no stored position.
        return getArguments() == null ? -1 : getArguments().getInt("1", -1);
    }

    private boolean includesImages() {
        return getArguments() != null && getArguments().getBoolean("2");
    }

    private boolean includesSounds() {
        return getArguments() != null && getArguments().getBoolean("3");
    }

    private boolean includesSettings() {
        return getArguments() != null && getArguments().getBoolean("4");
    }

    private boolean hasLocalImages() {
        return getArguments() != null && getArguments().getBoolean("5");
    }

    private boolean hasLocalSounds() {
        return getArguments() != null && getArguments().getBoolean("6");
    }

    private boolean hasLocalSettings() {
        return getArguments() != null && getArguments().getBoolean("7");
    }

    /**
     * Shared by all paths. Only the missing-listener path asks for a toast; the title and message
     * fallbacks log silently.
     */
    private static void reportError(String method, boolean showToast) {
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1791", new Exception(msg));
        if (showToast)
            ToastUtils.show(R.string.message_unknown_error);
    }
}
