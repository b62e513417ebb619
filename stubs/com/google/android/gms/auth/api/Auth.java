/*
 * Stand-in for com.google.android.gms.auth.api.Auth (Google Play services auth), which no
 * registry serves: a plain sign-in service. On a connected client built with
 * GOOGLE_SIGN_IN_API, silent sign-in succeeds at once (the user counts as signed in, so the
 * app's Google Fit code can run); without that API it answers SIGN_IN_REQUIRED. Signing out
 * succeeds. The interactive sign-in intent names the Play services sign-in action, which
 * nothing answers here.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Auth {
    private static final String TAG = "Auth";
    private static final int SIGN_IN_REQUIRED = 4;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            boolean signedIn = client != null && client.hasConnectedApi(GOOGLE_SIGN_IN_API);
            Log.d(TAG, "silent sign-in: " + (signedIn ? "signed in" : "sign-in required"));
            return PendingResults.immediatePendingResult(
                    new GoogleSignInResult(signedIn ? Status.RESULT_SUCCESS : new Status(SIGN_IN_REQUIRED)));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            Log.d(TAG, "signed out");
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }
}
