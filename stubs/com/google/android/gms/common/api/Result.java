/*
 * Stand-in for com.google.android.gms.common.api.Result (Google Play services base), which no
 * registry serves: the outcome of a Play services API call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
