/*
 * Presents the general premium pitch with a button that sends non-premium users to the purchases
 * screen, after logging an analytics event with their started tabatas count. newInstance writes
 * the shown flag to preferences as soon as an instance is built. When the user already has
 * premium, the click only logs and shows an error toast, and the AlertDialog closes on its own
 * after the click.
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
 * The "General get premium" dialog.
 */
public class GetPremiumGeneralDialog extends DialogFragment {

  public static GetPremiumGeneralDialog newInstance() {
    // Casting null to the Editor type picks that overload of setGetPremiumDialogShown.
    AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
    return new GetPremiumGeneralDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_get_premium)
        .setMessage(R.string.get_premium_general_message)
        .setPositiveButton(R.string.dialog_benefits_button_get_premium, (dialog1, which) -> onPositiveClick(dialog1, which))
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();

    // Only outside touches are ignored; Cancel and the back key still dismiss.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * No catch surrounds this handler, so a failure in analytics or in requireActivity, which throws
   * when the fragment is detached, propagates out of the click.
   */
  private void onPositiveClick(DialogInterface dialog, int which) {
    if (!PurchaseManager.hasPremium()) {
      Analytics.logViewItem("c_get_premium_dialog_positive_button",
          ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

      PurchasesActivity.start(requireActivity());
    } else {
      Logger.d("User already has premium");
      Analytics.logException("1290", new Exception("User already has premium"));
      ToastUtils.show(R.string.message_unknown_error);
    }
  }
}
