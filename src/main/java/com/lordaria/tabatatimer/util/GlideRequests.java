/*
 * Static factory for Glide RequestManager objects. The overload chosen sets the lifecycle that the
 * requests follow, such as a fragment's or the one tied to a context.
 */
package com.lordaria.tabatatimer.util;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Creates request managers through Glide.
 */
@SuppressWarnings({"PMD"})
public final class GlideRequests {

    public static RequestManager getRequestManager(Context context) {
        return Glide.with(context);
    }

    public static RequestManager getRequestManager(Fragment fragment) {
        return Glide.with(fragment);
    }

    public static RequestManager getRequestManager(View view) {
        // Glide finds the fragment or activity that holds the view and follows its lifecycle.
        return Glide.with(view);
    }
}
