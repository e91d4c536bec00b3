/*
 * Wraps Glide's RequestBuilder so that option setters and load calls return GlideRequestBuilder,
 * keeping chains typed. GlideRequestManager.as creates the instances. placeholder and dontAnimate
 * then route through GlideRequestOptions, converting plain options into that type the first time
 * they are changed.
 */
package com.brivanix.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed builder: its overrides cast the base result back to GlideRequestBuilder so chaining keeps
 * the type.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // Typed options from getMutableOptions() are updated directly. Otherwise requestOptions is
        // first copied into a new GlideRequestOptions, so earlier settings carry over. The builder
        // itself is returned, not a copy.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) getMutableOptions()).placeholder(drawable);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).placeholder(drawable);
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // Follows the same two-branch path as the Drawable overload, but takes a drawable resource
        // id instead of a Drawable instance.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) getMutableOptions()).placeholder(resourceId);
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).placeholder(resourceId);
        }

        return this;
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        // Turns off transition animations on the builder's options, first converting them to
        // GlideRequestOptions when they are a plain RequestOptions.
        if (getMutableOptions() instanceof GlideRequestOptions) {
            this.requestOptions = ((GlideRequestOptions) getMutableOptions()).dontAnimate();
        } else {
            this.requestOptions = new GlideRequestOptions().apply(this.requestOptions).dontAnimate();
        }

        return this;
    }

    /**
     * Package-private constructor; as() in GlideRequestManager creates builders this way.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull RequestOptions options) {
        // The cast holds because the base apply merges the options into this builder and returns
        // the same instance.
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // Accepts any model type; the String and Drawable overloads below are more specific, and
        // Java picks one at compile time from the argument's static type.
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String s) {
        return (GlideRequestBuilder<TranscodeType>) super.load(s);
    }

    @Override
    @CheckResult
    public GlideRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is a GlideRequestBuilder and the cast
        // holds.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }
}
