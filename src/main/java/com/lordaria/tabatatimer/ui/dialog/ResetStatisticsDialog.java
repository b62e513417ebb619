/*
 * Confirms a statistics reset and calls back to a ResetListener that the caller must supply
 * through setListener. This class extends the platform android.app.DialogFragment, not the
 * androidx one, and reaches its caller only through that listener, not through a parent fragment.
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

public class ResetStatisticsDialog extends DialogFragment {
    private ResetListener listener;

    public static ResetStatisticsDialog newInstance() {
        return new ResetStatisticsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel has no listener and only dismisses the dialog.
        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
            .setMessage(R.string.dialog_reset_statistics_message)
            .setPositiveButton(R.string.dialog_reset_statistics_reset, (dialog, which) -> onResetClicked(dialog, which))
            .setNegativeButton(R.string.dialog_cancel, null)
            .create();
    }

    private void onResetClicked(DialogInterface dialog, int which) {
        // Reads the field once. With no listener set, the reset does not happen and the user sees
        // the generic error toast.
        ResetListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onReset();
        } else {
            reportError("1", true);
        }
    }

    public void setListener(final ResetListener listener) {
        this.listener = listener;
    }

    /**
     * showToast decides whether the user sees the generic error. The message is always logged and
     * recorded.
     */
    private static void reportError(String method, boolean showToast) {
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1309", new Exception(msg));
        if (showToast)
            ToastUtils.show(R.string.message_unknown_error);
    }

    public interface ResetListener {
        void onReset();
    }
}
