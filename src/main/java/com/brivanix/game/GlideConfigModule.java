/*
 * Configures Glide for the whole app with a fixed-size memory cache, a lower-memory default bitmap
 * format, and no scanning of the manifest for further modules. registerComponents only defers to
 * the base class.
 */
package com.brivanix.game;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class GlideConfigModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // 10485760 bytes is 10 × 1024 × 1024, so the in-memory LRU cache of decoded resources
        // holds 10 MiB.
        long cacheSize = 10485760L;
        builder.setMemoryCache(new LruResourceCache(cacheSize));
        builder.setDefaultRequestOptions(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
