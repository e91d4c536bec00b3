package com.brivanix.game;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.e.e;
import com.bumptech.glide.i;
import com.bumptech.glide.load.c.a.k;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;

/**
 * Typed wrapper: each base method is overridden to forward to a named method, which calls the base
 * and casts back, so chained calls keep returning GlideRequestOptions. The casts rely on the base
 * returning an instance of this class.
 */
public final class GlideRequestOptions extends e implements Cloneable {

    @Override
    @CheckResult
    public e a() {
        // The no-argument a() and clone() both return autoClone(), not Object.clone().
        return autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@FloatRange(from = 0.0D, to = 1.0D) float alpha) {
        // Alpha is expected between 0.0 and 1.0; no check is made here.
        return withAlpha(alpha);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@DrawableRes int placeholderResourceId) {
        return withPlaceholder(placeholderResourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(int width, int height) {
        return withOverrideSize(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@Nullable Drawable placeholderDrawable) {
        return withPlaceholderDrawable(placeholderDrawable);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@NonNull e options) {
        // Merges another options object into this one.
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@NonNull i transition) {
        return withTransition(transition);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@NonNull k downsampler) {
        return withDownsample(downsampler);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@NonNull com.bumptech.glide.load.i option, @NonNull Object value) {
        // The raw override drops the type link between option and value that withOption enforces.
        return withOption(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(@NonNull m transformation) {
        // Forwarded unchecked to withTransformation, which expects m<Bitmap>.
        return withTransformation(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public e a(boolean skipMemory) {
        return withSkipMemory(skipMemory);
    }

    @Override
    @CheckResult
    @NonNull
    public e b(@NonNull com.bumptech.glide.load.a.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public e b(@NonNull com.bumptech.glide.load.b_2 decodeFormat) {
        return withDecodeFormat(decodeFormat);
    }

    @Override
    @CheckResult
    @NonNull
    public e b(@NonNull h priority) {
        return withPriority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public e b(@NonNull Class resourceClass) {
        return withResourceClass(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public e b(boolean useAnimationPool) {
        return withUseAnimationPool(useAnimationPool);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        return autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public e d() {
        return centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public e e() {
        return fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public e f() {
        return circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public e g() {
        return dontAnimate();
    }

    @Override
    @NonNull
    public e h() {
        return dontTransform();
    }

    @Override
    @NonNull
    public e i() {
        return onlyRetrieveFromCache();
    }

    /**
     * Every named method below must call super, not the unqualified base name. The overrides above
     * forward here, so dropping super recurses until the stack overflows.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions withAlpha(@FloatRange(from = 0.0D, to = 1.0D) float alpha) {
        return (GlideRequestOptions) super.a(alpha);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withSkipMemory(boolean skipMemory) {
        return (GlideRequestOptions) super.a(skipMemory);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.a.i strategy) {
        return (GlideRequestOptions) super.b(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withTransition(@NonNull i transition) {
        return (GlideRequestOptions) super.a(transition);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withPlaceholderDrawable(@Nullable Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.a(placeholderDrawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withPlaceholder(@DrawableRes int placeholderResourceId) {
        return (GlideRequestOptions) super.a(placeholderResourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withUseAnimationPool(boolean useAnimationPool) {
        return (GlideRequestOptions) super.b(useAnimationPool);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withOverrideSize(int width, int height) {
        return (GlideRequestOptions) super.a(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withPriority(@NonNull h priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    @CheckResult
    public final GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.a();
    }

    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions withOption(@NonNull com.bumptech.glide.load.i<T> option, @NonNull T value) {
        return (GlideRequestOptions) super.a(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withResourceClass(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withDecodeFormat(@NonNull com.bumptech.glide.load.b_2 decodeFormat) {
        return (GlideRequestOptions) super.b(decodeFormat);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withDownsample(@NonNull k downsampler) {
        return (GlideRequestOptions) super.a(downsampler);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.d();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.e();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.f();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.g();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions withTransformation(@NonNull m<Bitmap> transformation) {
        return (GlideRequestOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions applyOptions(@NonNull e options) {
        return (GlideRequestOptions) super.a(options);
    }

    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.h();
    }

    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache() {
        return (GlideRequestOptions) super.i();
    }
}
