/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, 19.x API), which no
 * registry serves. initialize calls its listener back on the main thread; the stand-in never
 * serves an ad, so every load ends in a failure (see AdView, InterstitialAd).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    static final String TAG = "Ads";
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize: no ad network, every load fails");
        if (listener != null) {
            final InitializationStatus status = new InitializationStatus() {
            };
            postToMain(() -> listener.onInitializationComplete(status));
        }
    }

    public static void setAppVolume(float volume) {
        Log.d(TAG, "app volume " + volume);
    }

    /** The error every load ends with: there is no ad to fill it. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN);
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
