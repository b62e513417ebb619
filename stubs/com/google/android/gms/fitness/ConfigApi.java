/*
 * Stand-in for com.google.android.gms.fitness.ConfigApi (Google Play services fitness), which no
 * registry serves. See Fitness for what the stand-in does.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ConfigApi {
    PendingResult<Status> disableFit(GoogleApiClient client);
}
