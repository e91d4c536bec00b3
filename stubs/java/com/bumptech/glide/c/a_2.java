package com.bumptech.glide.c;

import android.content.Context;

import com.bumptech.glide.f_2;

/** Stand-in for Glide's AppGlideModule (obfuscated name). */
public abstract class a_2 extends d {
    /** [applyOptions] */
    public void a(Context context, f_2 builder) {
    }

    /** [isManifestParsingEnabled]; the stand-in reads no modules from the manifest either way. */
    public boolean c() {
        return true;
    }
}
