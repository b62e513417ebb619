/*
 * Stand-in for com.google.android.gms.fitness.result.SessionStopResult (Google Play services
 * fitness), which no registry serves: the sessions a stop ended.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionStopResult implements Result {
    private final Status status;
    private final List<Session> sessions;

    public SessionStopResult(Status status, List<Session> sessions) {
        this.status = status;
        this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions));
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public List<Session> getSessions() {
        return sessions;
    }
}
