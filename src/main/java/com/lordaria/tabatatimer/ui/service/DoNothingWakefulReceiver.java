/*
 * Receives a broadcast and starts the do-nothing service while holding a wakeful wake lock.
 */
package com.lordaria.tabatatimer.ui.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.AppUtils;

public class DoNothingWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only runs below Oreo; any throwable from starting the service is reported to analytics
        // under code 951 rather than crashing the receiver.
        if (!AppUtils.isAtLeastOreo()) {
            try {
                startWakefulService(context, new Intent(context, DoNothingIntentService.class));
            } catch (Throwable e) {
                Analytics.logException("951", e);
            }
        }
    }
}
