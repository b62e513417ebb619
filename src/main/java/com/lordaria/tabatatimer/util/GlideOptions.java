/*
 * Subclass of Glide's RequestOptions whose overrides each call the parent method and cast the
 * result, so chained calls keep the GlideOptions type. The casts succeed because these methods
 * return either this object or a copy made through Object.clone, which keeps the runtime class. No
 * override adds behaviour of its own.
 */
package com.lordaria.tabatatimer.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type.
 */
@SuppressWarnings({"PMD"})
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    public GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideOptions useUnlimitedSourceGeneratorsPool(boolean enabled) {
        return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(enabled);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public GlideOptions placeholder(int value) {
        return (GlideOptions) super.placeholder(value);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean enabled) {
        return (GlideOptions) super.skipMemoryCache(enabled);
    }

    @Override
    public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions signature(Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    @Override
    public GlideOptions clone() {
        // Object.clone keeps the runtime class, so the copy is a GlideOptions and the cast holds.
        return (GlideOptions) super.clone();
    }

    @Override
    public <Y> GlideOptions set(Option<Y> option, Y value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public GlideOptions decode(Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @Override
    public GlideOptions format(DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    @Override
    public GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    @Override
    public GlideOptions transform(Transformation<Bitmap> bitmapTransformation) {
        return (GlideOptions) super.transform(bitmapTransformation);
    }

    @Override
    public GlideOptions apply(BaseRequestOptions<?> o) {
        // Merges the options set in o into this object and returns it as GlideOptions.
        return (GlideOptions) super.apply(o);
    }

    @Override
    public GlideOptions lock() {
        // In Glide, changing a locked options object throws an IllegalStateException unless
        // auto-clone is on.
        return (GlideOptions) super.lock();
    }

    @Override
    public GlideOptions autoClone() {
        // Locks these options; later changes then apply to a copy instead of throwing.
        return (GlideOptions) super.autoClone();
    }
}
