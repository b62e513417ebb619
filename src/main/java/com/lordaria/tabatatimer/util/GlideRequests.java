package com.lordaria.tabatatimer.util;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Creates request managers through Glide.
 */
@SuppressWarnings({"PMD"})
public final class GlideRequests {

    public static TimerStats getRequestManager(Context context) {
        // The result of Glide.with is cast to TimerStats. If it is not that type, a
        // ClassCastException is thrown.
        return (TimerStats) Glide.with(context);
    }

    public static TimerStats getRequestManager(Fragment fragment) {
        return (TimerStats) Glide.with(fragment);
    }

    public static TimerStats getRequestManager(View view) {
        return (TimerStats) Glide.with(view);
    }
}
