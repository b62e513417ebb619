/*
 * Warns that a workout about to be shared uses local images and/or sounds, and on OK asks the
 * parent TabatasListFragment to share the workout at the stored position. newInstance packs the
 * position and two has-local flags into the arguments. The title and message are chosen from those
 * flags when the dialog is built, and getPosition reads the position back when OK is pressed.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.fragment.TabatasListFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

public class ShareWorkoutDialog extends DialogFragment {
    public static ShareWorkoutDialog newInstance(int curSelectedPosition, boolean hasLocalImages, boolean hasLocalSounds) {
        ShareWorkoutDialog dialog = new ShareWorkoutDialog();
        // A capacity of three matches the keys "1" to "3" written below.
        Bundle bundle = new Bundle(3);
        bundle.putInt("1", curSelectedPosition);
        bundle.putBoolean("2", hasLocalImages);
        bundle.putBoolean("3", hasLocalSounds);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle)
            .setTitle(getTitleResId())
            .setMessage(getMessageResId())
            .setPositiveButton(R.string.ok_button, (dialog1, which) -> onOkClicked(dialog1, which))
            .create();
        // A tap outside the window leaves the dialog open.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

   private void onOkClicked(DialogInterface dialog, int which) {
       try {
           Fragment fragment = getParentFragment();
           // The second argument to shareWorkout is always false from this dialog. A null or
           // different parent falls to the error branch, with the parent's class in the log.
           if (fragment instanceof TabatasListFragment) {
               ((TabatasListFragment) fragment).shareWorkout(getPosition(), false);
           } else {
               String msg = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
               Logger.d(msg);
               Analytics.logException("1668", new Exception(msg));
               ToastUtils.show(R.string.message_unknown_error);
           }
       } catch (Throwable t) {
           Analytics.logExceptionWithResId("1788", t, R.string.message_unknown_error);
       }
   }

    private int getTitleResId() {
        boolean showImages = hasLocalImages();
        boolean showSounds = hasLocalSounds();
        // Example: images true and sounds false select the images-only title. Both false is
        // treated as an error: it is logged and the combined title is shown.
        if (showImages && showSounds) {
            return R.string.share_local_images_sounds_title;
        } else if (showImages) {
            return R.string.share_local_images_title;
        } else if (showSounds) {
            return R.string.share_local_sounds_title;
        } else {
            reportError("1");
            return R.string.share_local_images_sounds_title;
        }
    }

    /**
     * Follows the same three-way choice as the title, so title and message always agree, including
     * in the combined fallback.
     */
    private int getMessageResId() {
        boolean showImages = hasLocalImages();
        boolean showSounds = hasLocalSounds();
        if (showImages && showSounds) {
            return R.string.share_workout_local_images_sounds_message;
        } else if (showImages) {
            return R.string.share_workout_local_images_message;
        } else if (showSounds) {
            return R.string.share_workout_local_sounds_message;
        } else {
            reportError("2");
            return R.string.share_workout_local_images_sounds_message;
        }
    }

    private int getPosition() {
        // Returns -1 when the arguments or the stored position are missing.
        return getArguments() == null ? -1 : getArguments().getInt("1", -1);
    }

    private boolean hasLocalImages() {
        return getArguments() != null && getArguments().getBoolean("2");
    }

    private boolean hasLocalSounds() {
        return getArguments() != null && getArguments().getBoolean("3");
    }

    /**
     * Logs and records the tag under one code; unlike the click error path, no toast is shown.
     */
    private void reportError(String method) {
        String msg = "should never happen in method " + method;
        Logger.d(msg);
        Analytics.logException("1863", new Exception(msg));
    }
}
