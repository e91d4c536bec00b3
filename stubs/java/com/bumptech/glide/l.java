package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.b.h;
import com.bumptech.glide.b.m;
import com.bumptech.glide.e.e;

/**
 * Stand-in for Glide's RequestManager (obfuscated name): starts request builders with its default
 * options. Every builder comes from the virtual a(Class), so a subclass decides the builder type.
 */
public class l {
    protected final e_2 a;
    protected final Context b;
    private e defaultOptions;

    public l(e_2 glide, h lifecycle, m treeNode, Context context) {
        this.a = glide;
        this.b = context;
        a(glide.defaultOptions);
    }

    /** [as] */
    public <R> k<R> a(Class<R> resourceClass) {
        return new k<>(a, this, resourceClass, b);
    }

    /** [asBitmap] */
    public k<Bitmap> f() {
        return a(Bitmap.class);
    }

    /** [asDrawable] */
    public k<Drawable> g() {
        return a(Drawable.class);
    }

    /** [load(Drawable)] */
    public k<Drawable> a(Drawable drawable) {
        return g().a(drawable);
    }

    /** [load(String)] */
    public k<Drawable> a(String string) {
        return g().a(string);
    }

    /** [load(Object)] */
    public k<Drawable> a(Object model) {
        return g().a(model);
    }

    /** [setRequestOptions] */
    protected void a(e options) {
        this.defaultOptions = options;
    }

    e defaultOptions() {
        return defaultOptions;
    }
}
