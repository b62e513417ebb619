/*
 * Configures Glide for the whole app: by default images decode as ARGB_8888, every disk cache
 * strategy is on, and logging is limited to errors.
 */
package com.lordaria.tabatatimer.util;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class MyGlideApp extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);

        builder.setDefaultRequestOptions(new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL))
                .setLogLevel(Log.ERROR);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false skips scanning the manifest for other Glide modules.
        return false;
    }

}
