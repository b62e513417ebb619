/*
 * Builds an alert dialog that reports how many trial workouts remain for the Android Wear feature,
 * using the count stored in AppPreferences. It also adds a second button whose action depends on a
 * flag given to newInstance. The flag is kept in the fragment arguments so it survives
 * re-creation, and isWearSetup reads it back while onCreateDialog builds the buttons. Pressing the
 * second button either opens the setup screen in the hosting SettingsActivity or logs an analytics
 * event and opens PurchasesActivity. Any failure on that path is logged rather than thrown.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

/**
 * A dialog which shows the Android Wear premium message.
 */
public class AndroidWearPremiumDialog extends DialogFragment {
    /**
     * Bundle key for the flag passed to newInstance; isWearSetup reads it back.
     */
    private static final String ARG_WEAR_SETUP = "1";

    /**
     * Use this factory instead of the constructor so the flag sits in the arguments bundle, which
     * the framework restores when it re-creates the fragment.
     */
    public static AndroidWearPremiumDialog newInstance(boolean wearSetup) {
        AndroidWearPremiumDialog fragment = new AndroidWearPremiumDialog();

        Bundle args = new Bundle(1);
        args.putBoolean(ARG_WEAR_SETUP, wearSetup);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int workouts = AppPreferences.getAndroidWearTrialWorkouts();
        // A negative count is reported to analytics and then clamped to zero, so the plural lookup
        // and message formatting below never receive a negative number.
        if (workouts < 0) {
            reportUnexpectedCase("1");
            workouts = 0;
        }

        String title;
        // If the plural lookup throws, the exception is logged and a plain formatted string with
        // the same count is used instead, so the dialog always gets a title.
        try {
            title = ResourceUtils.getQuantityString(R.plurals.dialog_title_setup_android_wear_premium, workouts,
                                                          workouts);
        } catch (Throwable t) {
            Analytics.logException("823", t);
            title = ResourceUtils.getString(R.string.dialog_title_setup_android_wear_premium_fallback, workouts);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
        builder.setTitle(title)
               .setMessage(ResourceUtils.getString(R.string.summary_setup_android_wear_premium, workouts))
               .setPositiveButton(R.string.ok_button, null);

        // The setup action is chosen only when the flag is set and the stored count is above zero.
        // For example, flag true with 0 workouts left shows the premium label and takes the
        // purchase path. The count is read again here rather than taken from the clamped local
        // value.
        boolean wearSetup = isWearSetup() && AppPreferences.getAndroidWearTrialWorkouts() > 0;
        builder.setNegativeButton(wearSetup ? R.string.title_setup_android_wear : R.string.title_get_premium,
                  (dialog, which) -> onPositiveClick(wearSetup, dialog, which));

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Bound to the negative button. The setup branch casts the host activity to SettingsActivity,
     * so it relies on the dialog being shown from that activity; a failed cast is caught and
     * logged like any other failure.
     */
    private void onPositiveClick(boolean wearSetup, DialogInterface dialog, int which) {
        try {
            if (wearSetup) {
                ((SettingsActivity) getActivity()).openSetupAndroidWearFragment();
            } else {
                Analytics.logViewItem("c_get_premium_dialog_positive_button",
                                            ResourceUtils.getString(R.string.event_started_tabatas_count,
                                                                          AppPreferences.getStartedTabatasCountInternal()));
                PurchasesActivity.start(getActivity());
            }
        } catch (Throwable t) {
            Analytics.logExceptionWithResId("1090", t, R.string.message_unknown_error);
        }
    }

    private boolean isWearSetup() {
        Bundle args = getArguments();
        // Missing arguments count as false.
        return args != null && getArguments().getBoolean(ARG_WEAR_SETUP);
    }


    /**
     * Writes a debug line and sends a synthetic exception carrying the given label to analytics,
     * for states the calling code treats as impossible.
     */
    private void reportUnexpectedCase(String method) {
        String where = "should never happen in method " + method;

        Logger.debug(where);
        Analytics.logException("825", new Exception(where));
    }
}
