/*
 * Shows an alert saying the Android Wear limit is reached. It has an OK button that only closes
 * the dialog and a get-premium button that leads to the purchases screen. The get-premium button
 * sits in the negative slot but is routed to onPositiveClick, which checks premium status at click
 * time. A user without premium is logged and sent to PurchasesActivity; a user who already has
 * premium gets an error toast and the dialog is dismissed. Any throwable from the click is caught
 * and reported instead of propagating.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * A dialog with information about the Android Wear limit.
 */
public class AndroidWearLimitDialog extends DialogFragment {

  public static AndroidWearLimitDialog newInstance() {
    return new AndroidWearLimitDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // requireContext throws if the fragment is not attached, so this runs only while attached. The
    // OK button has a null listener, so AlertDialog just closes on it.
    AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_android_wear)
        .setMessage(R.string.dialog_message_android_wear_limit_reached)
        .setPositiveButton(R.string.ok_button, null)
        .setNegativeButton(R.string.dialog_benefits_button_get_premium, (dialog1, which) -> onPositiveClick(dialog1, which))
        .create();

    // Only outside touches are ignored, so the back key can still cancel the dialog.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Wired to the negative button despite its name. The analytics event carries the started tabatas
   * count, formatted into a string resource.
   */
  private void onPositiveClick(DialogInterface dialog, int which) {
    try {
      if (!PurchaseManager.hasPremium()) {
        Analytics.logViewItem("c_get_premium_dialog_positive_button",
            ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

        PurchasesActivity.start(requireActivity());
      } else {
        Logger.d("User already has premium");
        Analytics.logException("1082", new Exception("User already has premium"));
        ToastUtils.show(R.string.message_unknown_error);

        // dismiss has its own catch, so a failure here is logged under a separate code and never
        // reaches the outer handler.
        try {
          dismiss();
        } catch (Throwable t) {
          Analytics.logException("1157", t);
        }
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1416", t, R.string.message_unknown_error);
    }
  }
}
