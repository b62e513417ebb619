/*
 * Stand-in for com.google.android.play.core.common.IntentSenderForResultStarter (Play Core), which
 * no registry serves: what starts an update flow's screen (e.g. Fragment.startIntentSenderForResult).
 */
package com.google.android.play.core.common;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public interface IntentSenderForResultStarter {
    void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException;
}
