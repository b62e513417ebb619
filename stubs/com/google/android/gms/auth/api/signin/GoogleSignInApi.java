/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Google Play services
 * auth), which no registry serves.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Declares three calls; unlike the library's interface, there is no getSignInResultFromIntent or
 * revokeAccess.
 */
public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);
}
