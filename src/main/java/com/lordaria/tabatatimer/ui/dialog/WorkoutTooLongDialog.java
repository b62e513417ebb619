/*
 * Explains why a workout cannot run because it is too long, either by time or by number of
 * intervals. newInstance stores both values in the arguments, and getMessage picks the text from
 * the flag. In the time case the stored integer is formatted as a duration. In the other case it
 * is a count, where -1 selects a separate message about images.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.TimeFormatter;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class WorkoutTooLongDialog extends DialogFragment {
    /**
     * Bundle key for the flag that selects the time-based message.
     */
    private static final String ARG_TOO_LONG_BY_TIME = "1";
    /**
     * Bundle key for the integer shared by both cases: a duration when the flag is set, an
     * interval count otherwise.
     */
    private static final String ARG_INTERVALS_COUNT = "2";

    /**
     * When tooLongByTime is true, intervalsCount is not a count but the value passed to
     * TimeFormatter.formatDuration.
     */
    public static WorkoutTooLongDialog newInstance(boolean tooLongByTime, int intervalsCount) {
        WorkoutTooLongDialog dialog = new WorkoutTooLongDialog();

        Bundle args = new Bundle(2);
        args.putBoolean(ARG_TOO_LONG_BY_TIME, tooLongByTime);
        args.putInt(ARG_INTERVALS_COUNT, intervalsCount);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog =
                new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.dialog_title_workout_too_long)
                                                        .setMessage(getMessage())
                                                        .setPositiveButton(R.string.ok_button, null)
                                                        .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private String getMessage() {
        // In the time case the integer goes to formatDuration with a null first argument, and the
        // result fills the time message.
        if (isTooLongByTime()) {
            return ResourceUtils.getString(R.string.dialog_message_workout_too_long_time,
                                                 TimeFormatter.formatDuration(null, getIntervalCount()));
        } else {
            int count = getIntervalCount();
            // -1 is a marker that skips the count and returns the images message.
            if (count == -1) {
                return ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals_images);
            }

            String intervals;
            try {
                // For example, count 12 becomes the plural text for 12 and is inserted into the
                // intervals message. If the plural lookup throws, it is logged and a plain
                // formatted fallback with the same count is used.
                intervals = ResourceUtils.getQuantityString(R.plurals.intervals, count, count);
            } catch (Throwable t) {
                Analytics.logException("703", t);
                intervals = ResourceUtils.getString(R.string.intervals_fallback, count);
            }
            return ResourceUtils.getString(R.string.dialog_message_workout_too_long_intervals, intervals);
        }
    }

    private boolean isTooLongByTime() {
        // Missing arguments select the interval-count message.
        return getArguments() != null ? getArguments().getBoolean(ARG_TOO_LONG_BY_TIME) : false;
    }

    private int getIntervalCount() {
        // Missing arguments or a missing key give 0, so the message shows the plural for zero
        // intervals rather than the -1 images text.
        return getArguments() != null ? getArguments().getInt(ARG_INTERVALS_COUNT, 0) : 0;
    }

}
