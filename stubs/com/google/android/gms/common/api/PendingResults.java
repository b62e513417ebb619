/*
 * Stand-in for com.google.android.gms.common.api.PendingResults (Google Play services base), which
 * no registry serves. The stand-in's API calls answer at once, through these results; a callback
 * still hears the result on the main thread, as with the real services.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResults {
    private PendingResults() {
    }

    public static <R extends Result> OptionalPendingResult<R> immediatePendingResult(final R result) {
        return new OptionalPendingResult<R>() {
            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public R get() {
                return result;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
                }
            }
        };
    }
}
