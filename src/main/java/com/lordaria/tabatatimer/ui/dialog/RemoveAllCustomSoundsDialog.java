/*
 * Confirms removing either all custom sounds or a single sound by index, with the mode and index
 * fixed in the arguments. The removal itself goes through a RemoveSoundListener, which the caller
 * supplies with setListener after newInstance. The dialog only chooses which listener method to
 * call and which prompt preference to clear. The tick survives recreation through the saved state.
 * Like the keyguard dialog, it extends the framework DialogFragment and uses getActivity() for its
 * context.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class RemoveAllCustomSoundsDialog extends DialogFragment {
    /**
     * The first two keys go into the arguments, and the third goes into the saved state.
     */
    private static final String ARG_REMOVE_ALL = "1";
    private static final String ARG_SOUND_INDEX = "2";
    private static final String ARG_CHECKBOX_CHECKED = "3";

    /**
     * A plain field, not kept in arguments. After the fragment is recreated it stays null until
     * setListener is called again, and until then Remove takes the error branch.
     */
    private RemoveSoundListener removeSoundListener;
    private CheckBox dontAskAgain;

    /**
     * Receives the confirmed action. removeAllSounds is called in remove-all mode, and removeSound
     * with the stored index otherwise.
     */
    public interface RemoveSoundListener {
        void removeAllSounds();

        void removeSound(int soundIndex);
    }

    /**
     * The index is stored even in remove-all mode, where it is never read.
     */
    public static RemoveAllCustomSoundsDialog newInstance(boolean removeAll, int soundIndex) {
        RemoveAllCustomSoundsDialog dialog = new RemoveAllCustomSoundsDialog();

        Bundle args = new Bundle(2);
        args.putBoolean(ARG_REMOVE_ALL, removeAll);
        args.putInt(ARG_SOUND_INDEX, soundIndex);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.remove_all_custom_sounds_dialog, null);
        dontAskAgain = view.findViewById(R.id.dontAskAgain);
        dontAskAgain.setChecked(savedInstanceState != null
                        && savedInstanceState.getBoolean(ARG_CHECKBOX_CHECKED, false));

        // Read once so that the title and the click handler are bound to the same mode.
        boolean removeAll = isRemoveAll();

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyleWithAppTextColor)
                .setTitle(removeAll
                                ? R.string.custom_sounds_remove_all_dialog
                                : R.string.custom_sounds_remove_dialog)
                .setView(view)
                .setPositiveButton(R.string.custom_sounds_remove_all_dialog_remove,
                        (dialogInterface, which) -> onRemoveClicked(removeAll, dialogInterface, which))
                .setNegativeButton(R.string.dialog_discard_cancel, null)
                .create();

        return dialog;
    }

    private void onRemoveClicked(boolean removeAll, DialogInterface dialogInterface, int which) {
        try {
            // Each mode has its own preference, so ticking the box silences only the prompt for
            // the current mode.
            if (dontAskAgain != null && dontAskAgain.isChecked()) {
                if (removeAll) {
                    AppPreferences.setNeedToShowRemoveAllCustomSoundsDialog(null, false);
                } else {
                    AppPreferences.setNeedToShowRemoveCustomSoundDialog(null, false);
                }
            }

            if (removeSoundListener != null) {
                if (removeAll) {
                    removeSoundListener.removeAllSounds();
                } else {
                    // getSoundIndex gives -1 when the arguments lack an index, and that value is
                    // passed on unchanged.
                    removeSoundListener.removeSound(getSoundIndex());
                }
            } else {
                Logger.d("removeSoundListener == null");
                Analytics.logException("1851", new Exception("removeSoundListener == null"));
                ToastUtils.showToast(R.string.message_unknown_error);
            }
        } catch (Throwable e) {
            // Exceptions from the listener or the preference writes are caught and reported with
            // the generic error message.
            Analytics.logExceptionWithResId("1852", e, R.string.message_unknown_error);
        }
    }

    /**
     * Replaces any earlier listener. Passing null sends later Remove clicks to the error branch.
     */
    public void setListener(RemoveSoundListener removeSoundListener) {
        this.removeSoundListener = removeSoundListener;
    }

    private boolean isRemoveAll() {
        return getArguments() != null && getArguments().getBoolean(ARG_REMOVE_ALL);
    }

    /**
     * Falls back to -1 when there are no arguments or no stored index.
     */
    private int getSoundIndex() {
        return getArguments() != null ? getArguments().getInt(ARG_SOUND_INDEX, -1) : -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The tick is saved only while the dialog exists. Otherwise the restore falls back
            // to unticked.
            if (getDialog() != null) {
                outState.putBoolean(ARG_CHECKBOX_CHECKED, dontAskAgain.isChecked());
            }
        } catch (Throwable e) {
            Analytics.logException("1853", e);
        }
    }
}
