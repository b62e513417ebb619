/*
 * Lists the premium features in its message and offers a button that opens the purchases screen
 * for users without premium. newInstance marks the get-premium dialog as shown in preferences when
 * an instance is built. The click handler checks premium again at click time. Non-premium users
 * are logged with their started tabatas count and sent to PurchasesActivity; premium users get an
 * error toast and the fragment is dismissed. The whole click is wrapped, so any throwable is
 * reported with the generic error message.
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
 * An informational dialog describing all the premium features.
 */
public class GetPremiumInfoDialog extends DialogFragment {

  public static GetPremiumInfoDialog newInstance() {
    // The null cast selects the Editor overload; the flag is set even if the dialog is never
    // shown.
    AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
    return new GetPremiumInfoDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_get_premium)
        .setMessage(R.string.get_premium_dialog)
        .setPositiveButton(R.string.dialog_all_benefits_button_get_premium, (dialog1, which) -> onPositiveClick(dialog1, which))
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();

    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * requireActivity throws when the fragment is detached, and the outer catch turns that into a
   * logged error.
   */
  private void onPositiveClick(DialogInterface dialog, int which) {
    try {
      if (!PurchaseManager.hasPremium()) {
        Analytics.logViewItem("c_get_premium_dialog_positive_button",
            ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

        PurchasesActivity.start(requireActivity());
      } else {
        Logger.d("User already has premium");
        Analytics.logException("458", new Exception("User already has premium"));
        ToastUtils.show(R.string.message_unknown_error);

        // dismiss has its own catch, so its failure is logged under a separate code and skips the
        // outer handler.
        try {
          dismiss();
        } catch (Throwable t) {
          Analytics.logException("1159", t);
        }
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1417", t, R.string.message_unknown_error);
    }
  }
}
