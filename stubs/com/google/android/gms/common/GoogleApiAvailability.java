/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base),
 * which no registry serves. The stand-in services are always there: availability is SUCCESS, so
 * there is never an error dialog to show.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Shows the dialog for errorCode; there is none for SUCCESS, nor any other here: returns false. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
