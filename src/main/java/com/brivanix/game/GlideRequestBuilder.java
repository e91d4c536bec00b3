package com.brivanix.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.e.e;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

/**
 * Typed builder: base overrides forward to named methods, which cast the base result back to
 * GlideRequestBuilder so chaining keeps the type.
 */
public class GlideRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@NonNull e options) {
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable Object model) {
        return loadModel(model);
    }

    @Override
    @CheckResult
    @NonNull
    public k a(@Nullable String s) {
        return loadString(s);
    }

    @Override
    @CheckResult
    public k b() {
        return copy();
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() rather than the Object.clone() result.
        return copy();
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> withPlaceholderDrawable(@Nullable Drawable drawable) {
        // Typed options from a() are updated directly. Otherwise b is first copied into a new
        // GlideRequestOptions, so earlier settings carry over. The builder itself is returned, not
        // a copy.
        if (this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.a()).withPlaceholderDrawable(drawable);
        } else {
            this.b = ((GlideRequestOptions) ((new GlideRequestOptions()).applyOptions(this.b))).withPlaceholderDrawable(drawable);
        }

        return this;
    }

    /**
     * Despite the name, this sets the placeholder resource and requests no thumbnail.
     */
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> withThumbnailResource(@DrawableRes int resourceId) {
        if (this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.a()).withPlaceholder(resourceId);
        } else {
            this.b = ((GlideRequestOptions) ((new GlideRequestOptions()).applyOptions(this.b))).withPlaceholder(resourceId);
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        if (this.a() instanceof GlideRequestOptions) {
            this.b = ((GlideRequestOptions) this.a()).dontAnimate();
        } else {
            this.b = ((GlideRequestOptions) ((new GlideRequestOptions()).applyOptions(this.b))).dontAnimate();
        }

        return this;
    }

    /**
     * Package-private constructor; asType in GlideRequestManager creates builders this way.
     */
    GlideRequestBuilder(com.bumptech.glide.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> applyOptions(@NonNull e options) {
        // This cast and the ones below hold only if the base returns this builder type.
        return (GlideRequestBuilder) super.a(options);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadModel(@Nullable Object model) {
        return (GlideRequestBuilder) super.a(model);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadDrawable(@Nullable Drawable drawable) {
        return (GlideRequestBuilder) super.a(drawable);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> loadString(@Nullable String s) {
        return (GlideRequestBuilder) super.a(s);
    }

    @CheckResult
    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder) super.b();
    }
}
