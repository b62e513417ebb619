/*
 * Shows the attribution text in an alert dialog with its web addresses turned into tappable links.
 * onCreateDialog marks the addresses as URL spans. onStart runs once the dialog's views exist and
 * enables link movement on the message view, so those spans respond to taps.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class AttributionDialog extends DialogFragment {

    public static AttributionDialog newInstance() {
        return new AttributionDialog();
    }

    /**
     * This is done here rather than in onCreateDialog because the message TextView can only be
     * found after the dialog is shown. The null checks skip the step when the dialog or the view
     * is absent.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().isShowing()) {
            TextView tv = getDialog().findViewById(android.R.id.message);
            if (tv != null) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SpannableString s = new SpannableString(ResourceUtils.getString(R.string.attribution_text));
        // Only web URLs are linkified; emails, phone numbers and other patterns stay plain text.
        Linkify.addLinks(s, Linkify.WEB_URLS);

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyle).setTitle(R.string.title_attribution)
                                                                       .setMessage(s)
                                                                       .setPositiveButton(R.string.ok_button, null)
                                                                       .create();
        return dialog;
    }
}
