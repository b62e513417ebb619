/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult (Google Play services
 * auth), which no registry serves: the outcome of a sign-in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult implements Result {
    private final Status status;

    public GoogleSignInResult(Status status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
