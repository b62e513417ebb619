/*
 * Maps the device maker from Build.MANUFACTURER to a background-restriction help text and shows it
 * with OK and Send buttons. Send shares the same text as plain text through a chooser. The lookup
 * runs on both paths, so an unlisted maker is reported to analytics each time and the generic
 * summary_background_on text is used. This variant extends the androidx DialogFragment and uses
 * requireActivity, which throws if the fragment is not attached.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class BackgroundRestrictionsSendDialog extends DialogFragment {

    public static BackgroundRestrictionsSendDialog newInstance() {
        return new BackgroundRestrictionsSendDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog =
                new AlertDialog.Builder(requireActivity(), R.style.DialogStyle).setTitle(R.string.title_background)
                                                        .setMessage(getManufacturerMessageRes())
                                                        .setPositiveButton(R.string.ok_button, null)
                                                        .setNegativeButton(R.string.send, (dialog1, which) -> onSendClick(dialog1, which))
                                                        .create();
        // Outside touches are ignored; the user closes the dialog with one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The intent carries the title as its subject and the maker-specific message as its text.
     * Wrapping it in createChooser lets the user pick the target app each time instead of using a
     * saved default.
     */
    private void onSendClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.title_background));
        intent.putExtra(Intent.EXTRA_TEXT, ResourceUtils.getString(getManufacturerMessageRes()));
        startActivity(Intent.createChooser(intent, ResourceUtils.getString(R.string.send_via)));
    }

    /**
     * Case-insensitive, first-match lookup. For example "OnePlus", "ONEPLUS" and "oneplus" all
     * return the OnePlus message. Null, empty or unlisted names are reported with tag "1." plus
     * the value before falling back to the generic text.
     */
    private int getManufacturerMessageRes() {
        String manufacturer = Build.MANUFACTURER;
        if (!AppUtils.isEmpty(manufacturer)) {
            if (manufacturer.equalsIgnoreCase("Huawei")) {
                return R.string.dialog_background_restrictions_message_huawei;
            } else if (manufacturer.equalsIgnoreCase("OnePlus")) {
                return R.string.dialog_background_restrictions_message_oneplus;
            } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                return R.string.dialog_background_restrictions_message_xiaomi;
            } else if (manufacturer.equalsIgnoreCase("Meizu")) {
                return R.string.dialog_background_restrictions_message_meizu;
            } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
                return R.string.dialog_background_restrictions_message_lenovo;
            } else if (manufacturer.equalsIgnoreCase("Asus")) {
                return R.string.dialog_background_restrictions_message_asus;
            } else if (manufacturer.equalsIgnoreCase("Oppo")) {
                return R.string.dialog_background_restrictions_message_oppo;
            } else if (manufacturer.equalsIgnoreCase("Nokia")) {
                return R.string.dialog_background_restrictions_message_nokia;
            }
        }

        reportUnexpectedManufacturer("1." + manufacturer);
        return R.string.summary_background_on;
    }

    /**
     * tag includes the manufacturer, not a method name.
     */
    private void reportUnexpectedManufacturer(String tag) {
        // The message and the analytics tag passed to logException differ from the other
        // background-restrictions dialog, so reports from the two classes can be told apart.
        String where = "should never happen in method " + tag;

        Logger.debug(where);
        Analytics.logException("1465", new Exception(where));
    }
}
