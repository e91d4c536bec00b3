package com.bumptech.glide.load.a.b;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Stand-in for Glide's LruResourceCache (obfuscated name): decoded bitmaps by key, up to a size in bytes. */
public class g extends LruCache<String, Bitmap> {
    public g(long size) {
        super((int) Math.min(size, Integer.MAX_VALUE));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
