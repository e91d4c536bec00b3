package com.bumptech.glide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.brivanix.game.GlideConfigModule;
import com.brivanix.game.GlideRequestManager;
import com.bumptech.glide.e.e;
import com.bumptech.glide.load.a.b.g;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Glide (obfuscated name). One instance per process, built with the app's
 * GlideConfigModule as Glide's generated module applies it; it hands out the app's
 * GlideRequestManager, as Glide's generated request-manager factory does.
 */
public class e_2 {
    private static e_2 glide;

    final Context context;
    final g memoryCache;
    final e defaultOptions;
    final j registry = new j();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private l requestManager;

    e_2(Context context, g memoryCache, e defaultOptions) {
        this.context = context;
        this.memoryCache = memoryCache;
        this.defaultOptions = defaultOptions;
    }

    private static synchronized e_2 get(Context context) {
        if (glide == null) {
            Context app = context.getApplicationContext();
            GlideConfigModule module = new GlideConfigModule();
            f_2 builder = new f_2();
            module.a(app, builder);
            e_2 built = builder.build(app);
            module.a(app, built, built.registry);
            glide = built;
        }
        return glide;
    }

    /** [with(Context)] */
    public static l b(Context context) {
        return get(context).requestManager();
    }

    /** [with(FragmentActivity)] */
    public static l a(FragmentActivity activity) {
        return get(activity).requestManager();
    }

    private synchronized l requestManager() {
        if (requestManager == null) {
            requestManager = new GlideRequestManager(this, null, null, context);
        }
        return requestManager;
    }
}
