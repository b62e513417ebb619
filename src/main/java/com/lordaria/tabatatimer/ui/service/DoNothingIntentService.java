/*
 * An IntentService whose handler does no work, so each delivered intent is simply consumed on its
 * worker thread.
 */
package com.lordaria.tabatatimer.ui.service;

import android.app.IntentService;
import android.content.Intent;

public class DoNothingIntentService extends IntentService {

    public DoNothingIntentService() {
        super("DoNothingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
