/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, 19.x API), which no
 * registry serves. With the stand-in only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
