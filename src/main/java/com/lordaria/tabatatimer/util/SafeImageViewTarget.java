package com.lordaria.tabatatimer.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// Swallows exceptions thrown by Glide while setting drawables and reports only the first one.
public class SafeImageViewTarget extends com.bumptech.glide.f.a.c {
    /**
     * This flag is shared by d and e, so only the first failure from either one is reported.
     */
    private boolean errorLogged;

    public SafeImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void a(Object resource) {
        // Goes through d so the guarded override handles this call as well.
        d((Drawable) resource);
    }

    @Override
    protected void d(Drawable resource) {
        try {
            super.d(resource);
        } catch (Throwable e) {
            if (!errorLogged) {
                errorLogged = true;
                Analytics.logException("1719", e);
            }
        }
    }

    @Override
    public void e(Drawable placeholder) {
        try {
            super.e(placeholder);
        } catch (Throwable e) {
            if (!errorLogged) {
                errorLogged = true;
                Analytics.logException("1720", e);
            }
        }
    }
}
