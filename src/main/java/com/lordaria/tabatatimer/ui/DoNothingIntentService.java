package com.lordaria.tabatatimer.ui;

import android.app.IntentService;
import android.content.Intent;

// Empty service started by DoNothingWakefulReceiver only so that a wake lock gets acquired.
public class DoNothingIntentService extends IntentService {
    public DoNothingIntentService() {
        // The name only labels the worker thread that IntentService creates.
        super("DoNothingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
