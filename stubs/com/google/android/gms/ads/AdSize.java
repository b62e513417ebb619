/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, 19.x API), which no
 * registry serves.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, height by screen size, as the library's smart banner. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
