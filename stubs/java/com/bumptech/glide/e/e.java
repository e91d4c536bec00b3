package com.bumptech.glide.e;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.i;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.c.a.k;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;

/**
 * Stand-in for Glide's RequestOptions (obfuscated name). Keeps the options the stand-in loader acts
 * on (placeholder, decode format, override size, memory-cache use); the others are accepted and
 * have no effect, since the stand-in neither animates, transforms, prioritises nor keeps a disk
 * cache. Every method returns this object itself.
 */
public class e {
    private static final int PLACEHOLDER = 1, FORMAT = 2, SIZE = 4, SKIP_MEMORY = 8, CACHE_ONLY = 16;

    private int set;
    private Drawable placeholder;
    private int placeholderId;
    private b_2 format;
    private int width = -1;
    private int height = -1;
    private boolean skipMemory;
    private boolean onlyFromCache;

    /** [formatOf] */
    public static e a(b_2 format) {
        return new e().b(format);
    }

    /** [autoClone] */
    public e a() {
        return this;
    }

    /** [sizeMultiplier] */
    public e a(float sizeMultiplier) {
        return this;
    }

    /** [placeholder(int)] */
    public e a(int resourceId) {
        placeholderId = resourceId;
        placeholder = null;
        set |= PLACEHOLDER;
        return this;
    }

    /** [override] */
    public e a(int width, int height) {
        this.width = width;
        this.height = height;
        set |= SIZE;
        return this;
    }

    /** [placeholder(Drawable)] */
    public e a(Drawable drawable) {
        placeholder = drawable;
        placeholderId = 0;
        set |= PLACEHOLDER;
        return this;
    }

    /** [apply]: takes over every option the other object has set. */
    public e a(e other) {
        if ((other.set & PLACEHOLDER) != 0) {
            placeholder = other.placeholder;
            placeholderId = other.placeholderId;
        }
        if ((other.set & FORMAT) != 0) {
            format = other.format;
        }
        if ((other.set & SIZE) != 0) {
            width = other.width;
            height = other.height;
        }
        if ((other.set & SKIP_MEMORY) != 0) {
            skipMemory = other.skipMemory;
        }
        if ((other.set & CACHE_ONLY) != 0) {
            onlyFromCache = other.onlyFromCache;
        }
        set |= other.set;
        return this;
    }

    /** [priority] */
    public e a(i priority) {
        return this;
    }

    /** [downsample] */
    public e a(k strategy) {
        return this;
    }

    /** [set(Option, value)] */
    public <T> e a(com.bumptech.glide.load.i<T> option, T value) {
        return this;
    }

    /** [transform] */
    public e a(m<Bitmap> transformation) {
        return this;
    }

    /** [skipMemoryCache] */
    public e a(boolean skip) {
        skipMemory = skip;
        set |= SKIP_MEMORY;
        return this;
    }

    /** [diskCacheStrategy] */
    public e b(com.bumptech.glide.load.a.i strategy) {
        return this;
    }

    /** [format] */
    public e b(b_2 format) {
        this.format = format;
        set |= FORMAT;
        return this;
    }

    /** [signature] */
    public e b(h signature) {
        return this;
    }

    /** [decode(Class)] */
    public e b(Class<?> resourceClass) {
        return this;
    }

    /** [useAnimationPool] */
    public e b(boolean use) {
        return this;
    }

    /** [centerCrop] */
    public e d() {
        return this;
    }

    /** [fitCenter] */
    public e e() {
        return this;
    }

    /** [circleCrop] */
    public e f() {
        return this;
    }

    /** [dontAnimate] */
    public e g() {
        return this;
    }

    /** [dontTransform] */
    public e h() {
        return this;
    }

    /** [onlyRetrieveFromCache] */
    public e i() {
        onlyFromCache = true;
        set |= CACHE_ONLY;
        return this;
    }

    public Drawable getPlaceholderDrawable() {
        return placeholder;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public b_2 getFormat() {
        return format;
    }

    public int getOverrideWidth() {
        return width;
    }

    public int getOverrideHeight() {
        return height;
    }

    public boolean isSkipMemoryCacheSet() {
        return skipMemory;
    }

    public boolean getOnlyRetrieveFromCache() {
        return onlyFromCache;
    }
}
