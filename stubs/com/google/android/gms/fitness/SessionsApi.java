/*
 * Stand-in for com.google.android.gms.fitness.SessionsApi (Google Play services fitness), which
 * no registry serves. See Fitness for what the stand-in does.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.result.SessionStopResult;

public interface SessionsApi {
    PendingResult<Status> startSession(GoogleApiClient client, Session session);

    PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier);
}
