/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services basement),
 * which no registry serves. The stand-in's connections never fail, so the app only reads its
 * constants; a result has no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;

    public int getErrorCode() {
        return SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    /** Starts the resolution's screen; there is none, so nothing starts. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
