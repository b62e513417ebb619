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
        AttributionDialog fragment = new AttributionDialog();
        return fragment;
    }

    @Override
    public void j() {
        super.j();
        if (f() != null && f().isShowing()) {
            TextView tv = f().findViewById(android.R.id.message);
            if (tv != null) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        SpannableString s = new SpannableString(ResourceUtils.getString(R.string.attribution_text));
        // Only web URLs in the attribution text become links; other patterns stay plain text.
        Linkify.addLinks(s, Linkify.WEB_URLS);

        AlertDialog dialog = new AlertDialog.Builder(r(), R.style.DialogStyle).a(R.string.title_attribution)
                                                                       .b(s)
                                                                       .a(R.string.ok_button, null)
                                                                       .b();
        return dialog;
    }
}
