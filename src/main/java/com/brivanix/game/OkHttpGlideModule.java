package com.brivanix.game;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.c.d;
import com.bumptech.glide.integration.a.c;
import com.bumptech.glide.j;
import com.bumptech.glide.load.b.g;

import java.io.InputStream;

public class OkHttpGlideModule extends d {

    @Override
    public void a(@NonNull Context context, @NonNull com.bumptech.glide.e_2 glide, @NonNull j registry) {
        // The factory is registered for g inputs producing InputStream, each time this module sets
        // up the registry.
        registry.b(g.class, InputStream.class, new c.a_2());
    }
}
