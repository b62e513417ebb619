/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads, 19.x API), which no
 * registry serves. No ad ever loads: each load ends, on the main thread, with onAdFailedToLoad
 * (no fill), isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        Log.d(MobileAds.TAG, "interstitial " + adUnitId + ": no fill");
        loading = true;
        MobileAds.postToMain(() -> {
            loading = false;
            if (adListener != null) {
                adListener.onAdFailedToLoad(MobileAds.noFill());
            }
        });
    }

    public void show() {
        Log.w(MobileAds.TAG, "interstitial " + adUnitId + " has not loaded");
    }
}
