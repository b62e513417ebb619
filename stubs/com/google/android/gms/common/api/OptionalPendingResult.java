/*
 * Stand-in for com.google.android.gms.common.api.OptionalPendingResult (Google Play services
 * base), which no registry serves: a pending result that may already be done.
 */
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();
}
