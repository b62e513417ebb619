/*
 * Stand-in for com.google.android.gms.fitness.RecordingApi (Google Play services fitness), which
 * no registry serves. See Fitness for what the stand-in does.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

public interface RecordingApi {
    PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType);

    PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType);
}
