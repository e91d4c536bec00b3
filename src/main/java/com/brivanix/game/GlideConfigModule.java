package com.brivanix.game;

import android.content.Context;

import com.bumptech.glide.e.e;
import com.bumptech.glide.j;
import com.bumptech.glide.load.a.b.g;

public class GlideConfigModule extends com.bumptech.glide.c.a_2 {
    @Override
    public void a(Context context, com.bumptech.glide.f_2 builder) {
        super.a(context, builder);
        // 10485760 is 10 × 1024 × 1024.
        long cacheSize = 10485760L;
        builder.a(new g(cacheSize));
        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving bitmap memory but
        // dropping alpha.
        builder.a(e.a(com.bumptech.glide.load.b_2.PREFER_RGB_565));
    }

    @Override
    public void a(Context context, com.bumptech.glide.e_2 glide, j registry) {
        super.a(context, glide, registry);
    }

    @Override
    public boolean c() {
        return false;
    }
}
