/*
 * Subclass of Glide's RequestOptions that keeps fluent chains typed: each setter delegates to the
 * base and casts the result back. GlideRequestBuilder and GlideRequestManager convert plain
 * options into this type with apply, then change them through these setters. The class and its
 * overrides are final, so no further subclass can break the casts.
 */
package com.brivanix.game;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed options: each base method is overridden to call the base and cast back, so chained calls
 * keep returning GlideRequestOptions. The casts rely on the base returning an instance of this
 * class.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    @CheckResult
    public GlideRequestOptions clone() {
        // Object.clone preserves the runtime class and this class is final, so the copy is always
        // a GlideRequestOptions.
        return (GlideRequestOptions) super.clone();
    }

    /**
     * Every method below must call super, not its own name: the unqualified call recurses until the
     * stack overflows.
     */

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0D, to = 1.0D) float sizeMultiplier) {
        // The annotation limits the multiplier to 0.0–1.0 of the target size; for example, 0.5 on
        // a 200×100 target loads at 100×50.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions skipMemoryCache(boolean skipMemory) {
        // When true, the request bypasses the memory cache, including the 10 MiB cache set in
        // GlideConfigModule.
        return (GlideRequestOptions) super.skipMemoryCache(skipMemory);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@Nullable Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.placeholder(placeholderDrawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@DrawableRes int placeholderResourceId) {
        return (GlideRequestOptions) super.placeholder(placeholderResourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions override(int width, int height) {
        // Fixes the requested width and height in pixels instead of using the target's measured
        // size.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions signature(@NonNull Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    @Override
    @CheckResult
    public final GlideRequestOptions autoClone() {
        // Returns options that clone themselves before a later change, so a shared instance is not
        // modified in place.
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value to the option's declared type, so a mismatch fails at
        // compile time.
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions format(@NonNull DecodeFormat decodeFormat) {
        // Sets the decode format for one request, in place of the RGB_565 default from
        // GlideConfigModule.
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions downsample(@NonNull DownsampleStrategy downsampler) {
        // Chooses how source images are scaled down when they are decoded to the requested size.
        return (GlideRequestOptions) super.downsample(downsampler);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        // Applies the given transformation to Bitmap results.
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideRequestOptions apply(@NonNull RequestOptions options) {
        // Merges the other options into these; GlideRequestBuilder and GlideRequestManager use
        // this to turn plain RequestOptions into this type.
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    @Override
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
        // When true, a request that misses the caches fails instead of fetching from the source.
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }
}
