/*
 * Receives the broadcast sent after a shortcut is pinned and shows a confirmation toast that names
 * the shortcut when the intent carries a non-empty "extra_title" extra, or a generic message when
 * it does not. A null intent shows no toast and is reported instead.
 */
package com.lordaria.tabatatimer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

/**
 * Shows a toast once a shortcut has been pinned.
 */
public class ShortcutPinnedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String title = intent.getStringExtra("extra_title");
            if (!AppUtils.isEmpty(title)) {
                ToastUtils.show(ResourceUtils.getString(R.string.shortcut_added_title, title));
            } else {
                ToastUtils.show(R.string.shortcut_added);
            }
        } else {
            logImpossibleCase("1");
        }
    }

    /**
     * Reports a null intent under this receiver's own analytics code, which differs from the code
     * App uses.
     */
    private void logImpossibleCase(String method) {
        final String message = "should never happen in method " + method;
        Logger.debug(message);
        Analytics.logException("991", new Exception(message));
    }

}
