/*
 * Lets the user choose which of three data groups to export through a multi-choice list. It then
 * passes the selection and the index given to newInstance to a host-supplied listener. The options
 * array is the shared state: onCreateDialog creates or restores it, the checkbox callback writes
 * into it, onExportClick reads it and onSaveInstanceState stores it, so recreation keeps the
 * choices. The listener is not saved, so after recreation the host has to call setListener again.
 * Export proceeds only for premium users; other paths are logged through reportUnexpectedState or
 * answered with an error toast.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.Arrays;

/**
 * A dialog for the export options.
 */
public class ExportOptionsDialog extends DialogFragment {

  /**
   * Null until setListener is called; a click without it is reported with an error toast.
   */
  private OnExportOptionsListener listener;

  /**
   * Checked state for the three list items, index-aligned with the string array entries and with
   * the includeWorkouts, includeModes and includeIntensities arguments of onExport.
   */
  private boolean[] options;

  /**
   * The index travels in the arguments bundle under key "1", so it survives recreation; getIndex
   * reads it back.
   */
  public static ExportOptionsDialog newInstance(int index) {
    ExportOptionsDialog fragment = new ExportOptionsDialog();
    Bundle bundle = new Bundle(1);
    bundle.putInt("1", index);
    fragment.setArguments(bundle);
    return fragment;
  }

  private int getIndex() {
    // Returns -1 when there are no arguments or no stored index, and that -1 is passed to the
    // listener unchanged.
    return getArguments() != null ? getArguments().getInt("1", -1) : -1;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // On recreation the saved array is reused. A present key with a null value is reported and
    // replaced by the same all-true defaults a fresh dialog gets, so every group starts checked.
    if (savedInstanceState != null && savedInstanceState.containsKey("2")) {
      options = savedInstanceState.getBooleanArray("2");
      if (options == null) {
        reportUnexpectedState("1", false);
        options = new boolean[3];
        Arrays.fill(options, true);
      }
    } else {
      options = new boolean[3];
      Arrays.fill(options, true);
    }

    // The builder reads this same array as the initial checked states, and onOptionChanged keeps
    // the field in step, so onExportClick sees the user's current choices.
    AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setTitle(R.string.dialog_title_export_options)
        .setMultiChoiceItems(R.array.dialog_export_options,
            options,
            (dialog1, which, isChecked) -> onOptionChanged(dialog1, which, isChecked))
        .setPositiveButton(R.string.title_backup_export, (dialog1, which) -> onExportClick(dialog1, which))
        .setNegativeButton(R.string.dialog_cancel, null)
        .create();

    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * which is the item position, 0 to 2, so it indexes options directly; an index outside that
   * range would throw and be logged by the catch.
   */
  private void onOptionChanged(DialogInterface dialog, int which, boolean isChecked) {
    try {
      if (options != null) {
        options[which] = isChecked;
      } else {
        reportUnexpectedState("2", true);
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1298", t, R.string.message_unknown_error);
    }
  }

  /**
   * Premium is checked again at click time. The archive argument is always true from this dialog.
   */
  private void onExportClick(DialogInterface dialog, int which) {
    try {
      if (PurchaseManager.hasPremium()) {
        if (listener != null) {
          listener.onExport(getIndex(), options[0], options[1], options[2], true);
        } else {
          reportUnexpectedState("3", true);
        }
      } else {
        Logger.d("User has no premium");
        Analytics.logException("1296", new Exception("User has no premium"));
        ToastUtils.show(R.string.message_unknown_error);
      }
    } catch (Throwable t) {
      Analytics.logExceptionWithResId("1299", t, R.string.message_unknown_error);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    try {
      // Saves only while a dialog exists; when the key is missing, onCreateDialog starts fresh
      // with all options checked.
      if (getDialog() != null) {
        outState.putBooleanArray("2", options);
      }
    } catch (Throwable t) {
      Analytics.logException("1301", t);
    }
  }

  public void setListener(OnExportOptionsListener listener) {
    this.listener = listener;
  }

  /**
   * Logs the place tag under one analytics code and shows the generic error toast only when
   * showErrorMessage is true.
   */
  private static void reportUnexpectedState(String place, boolean showErrorMessage) {
    String message = "should never happen in method " + place;
    Logger.d(message);
    Analytics.logException("1297", new Exception(message));
    if (showErrorMessage) {
      ToastUtils.show(R.string.message_unknown_error);
    }
  }

  /**
   * Callback used to notify an object hosting this dialog that the user has selected export options.
   */
  public interface OnExportOptionsListener {
    void onExport(int index,
                  boolean includeWorkouts,
                  boolean includeModes,
                  boolean includeIntensities,
                  boolean archive);
  }
}
