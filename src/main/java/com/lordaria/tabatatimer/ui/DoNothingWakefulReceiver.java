package com.lordaria.tabatatimer.ui;

import android.content.Context;
import android.content.Intent;

// Starts a no-op service through startWakefulService to hold a wake lock; the lock is not released explicitly.
public class DoNothingWakefulReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit intent, so only DoNothingIntentService gets it; the incoming intent's
        // contents are ignored.
        Intent svc = new Intent(context, DoNothingIntentService.class);
        startWakefulService(context, svc);
    }
}
