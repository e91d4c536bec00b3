package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.e.e;
import com.bumptech.glide.load.a.b.g;

/** Stand-in for Glide's GlideBuilder (obfuscated name). */
public final class f_2 {
    private g memoryCache;
    private e defaultOptions;

    /** [setMemoryCache] */
    public f_2 a(g memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    /** [setDefaultRequestOptions] */
    public f_2 a(e options) {
        this.defaultOptions = options;
        return this;
    }

    e_2 build(Context context) {
        return new e_2(context,
                memoryCache != null ? memoryCache : new g(Runtime.getRuntime().maxMemory() / 8),
                defaultOptions != null ? defaultOptions : new e());
    }
}
