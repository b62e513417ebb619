/*
 * Gates backup import behind a trial counter kept in preferences. While free imports remain, the
 * dialog shows how many and offers an OK button that spends one and starts the import in the
 * parent ImportFragment. Once none remain, it shows a limit message and a button to the purchases
 * screen. The count is read when the dialog is built and read again on click, so a change in
 * between decides the outcome. OK imports only when the dialog is a child of ImportFragment; any
 * other parent, or none, is only reported.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.fragment.ImportFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * A dialog that shows the remaining free backup imports or offers premium once the limit is reached.
 */
public class ImportPremiumDialog extends DialogFragment {

  public static ImportPremiumDialog newInstance() {
    return new ImportPremiumDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // A negative stored count is reported and treated as 0, which takes the limit-reached path.
    int remainingTrialCount = AppPreferences.getBackupImportTrialCount();
    if (remainingTrialCount < 0) {
      reportUnexpectedState("1");
      remainingTrialCount = 0;
    }

    String title;
    try {
      // The plural resource picks the title form by count, for example 1 against 3. If lookup or
      // formatting throws, the fallback string is used with the same number.
      title = ResourceUtils.getQuantityString(R.plurals.dialog_title_import_premium, remainingTrialCount, remainingTrialCount);
    } catch (Throwable t) {
      Analytics.logException("1292", t);
      title = ResourceUtils.getString(R.string.dialog_title_import_premium_fallback, remainingTrialCount);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogStyle);
    builder.setTitle(title);
    // For example, a count of 2 shows the remaining-imports message and an OK button, while a
    // count of 0 shows the limit message and a get-premium button. Cancel is present in both
    // cases.
    if (remainingTrialCount > 0) {
      String message = ResourceUtils.getString(R.string.dialog_message_import_premium, remainingTrialCount);
      builder.setMessage(message);
    } else {
      builder.setMessage(R.string.dialog_message_import_limit_reached);
    }

    if (remainingTrialCount > 0) {
      builder.setPositiveButton(R.string.ok_button, (dialog, which) -> onOkClick(dialog, which));
    } else {
      builder.setPositiveButton(R.string.dialog_benefits_button_get_premium, (dialog, which) -> onPremiumClick(dialog, which));
    }

    builder.setNegativeButton(R.string.dialog_cancel, null);

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  private void onOkClick(DialogInterface dialog, int which) {
    try {
      // A decrement happens only for a non-premium user with at least one import left. A premium
      // user gets the error toast. A non-premium user whose count reached 0 since the dialog was
      // built gets no response.
      if (!PurchaseManager.hasPremium() && AppPreferences.getBackupImportTrialCount() > 0) {
        // The trial is spent before the parent is checked, so a missing or wrong parent still uses
        // one up.
        AppPreferences.decrementBackupImportTrialCount();

        Fragment fragment = getParentFragment();
        if (fragment != null) {
          if (fragment instanceof ImportFragment) {
            ((ImportFragment) fragment).importData(false);
          } else {
            reportUnexpectedState("2");
          }
        } else {
          reportUnexpectedState("3");
        }
      } else if (PurchaseManager.hasPremium()) {
        showAlreadyPremiumError("1");
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1418", t, R.string.message_unknown_error);
    }
  }

  /**
   * No catch surrounds this handler; requireActivity throws if the fragment is detached.
   */
  private void onPremiumClick(DialogInterface dialog, int which) {
    if (!PurchaseManager.hasPremium()) {
      Analytics.logViewItem("c_get_premium_dialog_positive_button",
          ResourceUtils.getString(R.string.event_started_tabatas_count, AppPreferences.getStartedTabatasCountInternal()));

      PurchasesActivity.start(requireActivity());
    } else {
      showAlreadyPremiumError("2");
    }
  }

  /**
   * Logs the place tag without a toast, unlike showAlreadyPremiumError.
   */
  private void reportUnexpectedState(String place) {
    String message = "should never happen in method " + place;
    Logger.d(message);
    Analytics.logException("1295", new Exception(message));
  }

  /**
   * Used when a premium user reaches a button meant for non-premium users. It logs with the place
   * tag and shows the generic error toast.
   */
  private void showAlreadyPremiumError(String place) {
    String message = "User already has premium in method " + place;
    Logger.d(message);
    Analytics.logException("1293", new Exception(message));
    ToastUtils.show(R.string.message_unknown_error);
  }
}
