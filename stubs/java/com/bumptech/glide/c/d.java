package com.bumptech.glide.c;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.j;

/** Stand-in for Glide's LibraryGlideModule (obfuscated name). */
public abstract class d {
    /** [registerComponents] */
    public void a(Context context, e_2 glide, j registry) {
    }
}
