/*
 * Offers premium through a simple alert whose positive button leads to the purchases screen.
 * newInstance records the shown flag in preferences when the fragment is built, so it is set even
 * if the dialog is never displayed. The click handler checks premium status again. Users without
 * premium are logged with their started tabatas count and sent to PurchasesActivity; users who
 * already have it get an error toast, and the dialog closes through the normal AlertDialog button
 * handling.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
 * The "Get premium" dialog.
 */
public class GetPremiumDialog extends DialogFragment {

  public static GetPremiumDialog newInstance() {
    // The cast on null selects the Editor overload of setGetPremiumDialogShown. The flag is
    // written at construction time, not when the dialog appears.
    AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
    return new GetPremiumDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.dialog_title_get_premium)
        .setMessage(R.string.dialog_message_get_premium)
        .setPositiveButton(R.string.dialog_benefits_button_get_premium, (dialog1, which) -> onPositiveClick(dialog1, which))
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();

    // Outside touches are ignored, but Cancel and the back key still close the dialog.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * The whole body sits in one try, so a failure in analytics or in starting the activity is
   * reported with the generic error message instead of propagating.
   */
  private void onPositiveClick(DialogInterface dialog, int which) {
    try {
      if (!PurchaseManager.hasPremium()) {
        Analytics.logViewItem("c_get_premium_dialog_positive_button",
            ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

        PurchasesActivity.start(requireActivity());
      } else {
        Logger.d("User already has premium");
        Analytics.logException("1439", new Exception("User already has premium"));
        ToastUtils.show(R.string.message_unknown_error);
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1602", t, R.string.message_unknown_error);
    }
  }
}
