/*
 * Shows the general get-premium message and hands the positive click to a host-supplied
 * OnGetPremiumListener instead of opening the purchases screen itself. newInstance marks the
 * get-premium dialog as shown in preferences. The listener is a plain field, so it is lost when
 * the fragment is recreated. A click without a listener is reported with an error toast. Users who
 * already have premium get an error toast and the dialog is dismissed.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * The "Get premium" fragment.
 */
public class GetPremiumFragment extends DialogFragment {

  /**
   * Held only in memory; null until setListener is called.
   */
  private OnGetPremiumListener listener;

  public static GetPremiumFragment newInstance() {
    // The cast picks the Editor overload, and the shown flag is recorded as soon as an instance is
    // built.
    AppPreferences.setGetPremiumDialogShown((SharedPreferences.Editor) null);
    return new GetPremiumFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setTitle(R.string.title_get_premium)
        .setMessage(R.string.get_premium_general_message)
        .setPositiveButton(R.string.dialog_benefits_button_get_premium, (dialog1, which) -> onPositiveClick(dialog1, which))
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();

    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Only dismiss is wrapped in a catch, so exceptions from hasPremium or from the listener reach
   * the click dispatcher.
   */
  private void onPositiveClick(DialogInterface dialog, int which) {
    if (!PurchaseManager.hasPremium()) {
      if (listener != null) {
        listener.onGetPremium();
      } else {
        reportUnexpectedState("1", true);
      }
    } else {
      Logger.d("User already has premium");
      Analytics.logException("1286", new Exception("User already has premium"));
      ToastUtils.show(R.string.message_unknown_error);

      try {
        dismiss();
      } catch (Throwable t) {
        Analytics.logException("1287", t);
      }
    }
  }

  public void setListener(OnGetPremiumListener listener) {
    this.listener = listener;
  }

  /**
   * Shared logging for states that are not expected to occur. The place tag tells the call sites
   * apart under a single analytics code.
   */
  private static void reportUnexpectedState(String place, boolean showErrorMessage) {
    String message = "should never happen in method " + place;
    Logger.d(message);
    Analytics.logException("1308", new Exception(message));
    if (showErrorMessage) {
      ToastUtils.show(R.string.message_unknown_error);
    }
  }

  /**
   * Callback used to notify an object hosting this dialog that the user has clicked on the Get Premium button.
   */
  public interface OnGetPremiumListener {
    void onGetPremium();
  }
}
