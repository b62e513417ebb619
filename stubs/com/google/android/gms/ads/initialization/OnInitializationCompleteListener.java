/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google
 * Mobile Ads, 19.x API), which no registry serves.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
