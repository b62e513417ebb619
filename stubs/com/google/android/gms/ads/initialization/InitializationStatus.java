/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads,
 * 19.x API), which no registry serves. The app only receives it; the stand-in has no adapters to
 * report.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
