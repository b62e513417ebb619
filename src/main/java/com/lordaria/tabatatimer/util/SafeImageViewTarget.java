package com.lordaria.tabatatimer.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

// Swallows exceptions thrown by Glide while setting drawables and reports only the first one.
public class SafeImageViewTarget extends com.bumptech.glide.request.target.DrawableImageViewTarget {
    /**
     * This flag is shared by setResource and setDrawable, so only the first failure from either one is reported.
     */
    private boolean errorLogged;

    public SafeImageViewTarget(ImageView view) {
        super(view);
    }

    @Override
    protected void setResource(Drawable resource) {
        try {
            super.setResource(resource);
        } catch (Throwable e) {
            if (!errorLogged) {
                errorLogged = true;
                Analytics.logException("1719", e);
            }
        }
    }

    @Override
    public void setDrawable(Drawable placeholder) {
        try {
            super.setDrawable(placeholder);
        } catch (Throwable e) {
            if (!errorLogged) {
                errorLogged = true;
                Analytics.logException("1720", e);
            }
        }
    }
}
