/*
 * Stand-in for com.google.android.gms.fitness.Fitness (Google Play services fitness), which no
 * registry serves. Its APIs talk to no server: on a connected GoogleApiClient built with the API
 * in question, a recording subscription, the start of a session (with its name, identifier,
 * activity and start time) and its stop (which sets its end time) are kept in memory, in
 * FitnessRecords, and each call answers success on the main thread. disableFit drops the
 * subscriptions. As with the real services, a call on a client that is not connected throws
 * IllegalStateException, and one on a client built without the API, IllegalArgumentException.
 */
package com.google.android.gms.fitness;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.util.List;

public final class Fitness {
    private static final String TAG = "Fitness";

    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = new Api<>("Fitness.RECORDING_API");
    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final Api<Api.ApiOptions.NoOptions> CONFIG_API = new Api<>("Fitness.CONFIG_API");

    public static final RecordingApi RecordingApi = new RecordingApi() {
        @Override
        public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
            checkClient(client, RECORDING_API);
            FitnessRecords.subscribe(dataType);
            Log.d(TAG, "subscribed to " + dataType);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
            checkClient(client, RECORDING_API);
            FitnessRecords.unsubscribe(dataType);
            Log.d(TAG, "unsubscribed from " + dataType);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    };

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> startSession(GoogleApiClient client, Session session) {
            checkClient(client, SESSIONS_API);
            FitnessRecords.startSession(session);
            Log.d(TAG, "started " + session);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier) {
            checkClient(client, SESSIONS_API);
            List<Session> stopped = FitnessRecords.stopSessions(identifier, System.currentTimeMillis());
            Log.d(TAG, "stopped " + stopped);
            return PendingResults.immediatePendingResult(new SessionStopResult(Status.RESULT_SUCCESS));
        }
    };

    public static final ConfigApi ConfigApi = new ConfigApi() {
        @Override
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            checkClient(client, CONFIG_API);
            FitnessRecords.unsubscribeAll();
            Log.d(TAG, "Fit disabled");
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    };

    private Fitness() {
    }

    private static void checkClient(GoogleApiClient client, Api<?> api) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!client.hasConnectedApi(api)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use " + api + ".");
        }
    }
}
