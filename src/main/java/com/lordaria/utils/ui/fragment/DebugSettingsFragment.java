/*
 * Builds a debug screen from the two arguments set by newInstance: a text block with package,
 * version, device and Android details plus the arguments themselves, and a button that mails the
 * same text. getEmails and getDetails read the arguments again on each call, so a fragment made
 * without newInstance still shows false and an empty list.
 */
package com.lordaria.utils.ui.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.util.Arrays;

/**
 * The debug settings screen: it shows the app and device details with the options it was opened
 * with, and mails those details to the given addresses.
 */
@SuppressWarnings("deprecation")
public class DebugSettingsFragment extends Fragment {

    private static final String ARG_WRITE_IN_RELEASE = "arg_write_in_release";
    private static final String ARG_EMAILS = "arg_emails";

    public static DebugSettingsFragment newInstance(boolean writeInRelease, String[] emails) {
        DebugSettingsFragment fragment = new DebugSettingsFragment();

        // Sized for the two entries stored below.
        Bundle args = new Bundle(2);
        args.putBoolean(ARG_WRITE_IN_RELEASE, writeInRelease);
        args.putStringArray(ARG_EMAILS, emails);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_settings, container, false);

        ((TextView) view.findViewById(R.id.debugInfo)).setText(getDetails());
        // The listener builds the details and the intent at tap time.
        view.findViewById(R.id.debugSend).setOnClickListener(v -> sendDetails());
        return view;
    }

    private String[] getEmails() {
        String[] emails = getArguments() != null ? getArguments().getStringArray(ARG_EMAILS) : null;
        // Missing arguments or a missing email list give an empty array, so neither the text nor
        // the EXTRA_EMAIL extra is ever null.
        return emails != null ? emails : new String[0];
    }

    private String getDetails() {
        // The argument keys double as labels, so a line reads, for example, "arg_write_in_release:
        // true".
        return AppUtils.getPackageName() + " " + AppUtils.getVersionName()
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (" + Build.VERSION.SDK_INT + ")"
                + "\n" + ARG_WRITE_IN_RELEASE + ": " + (getArguments() != null && getArguments().getBoolean(ARG_WRITE_IN_RELEASE))
                + "\n" + ARG_EMAILS + ": " + Arrays.toString(getEmails());
    }

    private void sendDetails() {
        // SENDTO with a bare mailto: URI limits the choice to apps that handle mail links; the
        // recipients travel in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, getEmails())
                .putExtra(Intent.EXTRA_SUBJECT, AppUtils.getPackageName() + " " + AppUtils.getVersionName())
                .putExtra(Intent.EXTRA_TEXT, getDetails());
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.send_via)));
        } catch (ActivityNotFoundException e) {
            // Thrown when nothing can start the chooser; the user gets a general error toast
            // instead of a crash.
            ToastUtils.show(R.string.message_unknown_error);
        }
    }
}
