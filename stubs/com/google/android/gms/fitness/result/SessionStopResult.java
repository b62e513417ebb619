/*
 * Stand-in for com.google.android.gms.fitness.result.SessionStopResult (Google Play services
 * fitness), which no registry serves: the outcome of stopping sessions.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class SessionStopResult implements Result {
    private final Status status;

    public SessionStopResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
