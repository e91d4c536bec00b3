package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.e.e;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.b.h;
import com.bumptech.glide.load.b_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Glide's RequestBuilder (obfuscated name). into (a(ImageView), a(target)) shows the
 * placeholder, then loads the model (http/https URL through OkHttp, file path, File, Uri, resource
 * id) off the main thread, decodes it with BitmapFactory to about the view's size in the configured
 * format, keeps it in the memory cache and sets it on the main thread. A newer request for the same
 * view supersedes an older one. Drawable models are shown as they are.
 */
public class k<T> implements Cloneable {
    /** The latest request of each view; touched on the main thread only. */
    private static final Map<ImageView, Object> requests = new WeakHashMap<>();

    private final e_2 glide;
    private final l requestManager;
    private final Context context;
    protected e b;
    private Object model;

    protected k(e_2 glide, l requestManager, Class<T> transcodeClass, Context context) {
        this.glide = glide;
        this.requestManager = requestManager;
        this.context = context;
        this.b = requestManager.defaultOptions();
    }

    /** [getMutableOptions]: the manager's defaults are shared, so they are copied before a change. */
    public e a() {
        return b == requestManager.defaultOptions() ? copyOf(b) : b;
    }

    /** [apply] */
    public k<T> a(e options) {
        b = a().a(options);
        return this;
    }

    /** [load(Object)] */
    public k<T> a(Object model) {
        this.model = model;
        return this;
    }

    /** [load(String)] */
    public k<T> a(String string) {
        this.model = string;
        return this;
    }

    /** [load(Drawable)] */
    public k<T> a(Drawable drawable) {
        this.model = drawable;
        return this;
    }

    /** [clone]: Object's copy, with its own options. */
    @SuppressWarnings("unchecked")
    public k<T> b() {
        try {
            k<T> copy = (k<T>) super.clone();
            copy.b = copyOf(b);
            return copy;
        } catch (CloneNotSupportedException x) {
            throw new AssertionError(x);
        }
    }

    /** [into(ImageView)] */
    public void a(ImageView view) {
        start(view, null);
    }

    /** [into(Target)] */
    public <Y extends com.bumptech.glide.e.a.b> Y a(Y target) {
        start(target.getView(), target);
        return target;
    }

    private static e copyOf(e options) {
        try {
            return options.getClass().newInstance().a(options);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    private void start(final ImageView view, final com.bumptech.glide.e.a.b target) {
        final Object request = new Object();
        requests.put(view, request);
        if (model instanceof Drawable) {
            view.setImageDrawable((Drawable) model);
            return;
        }
        final e options = b;
        Drawable placeholder = options.getPlaceholderDrawable();
        if (placeholder == null && options.getPlaceholderId() != 0) {
            placeholder = ContextCompat.getDrawable(context, options.getPlaceholderId());
        }
        view.setImageDrawable(placeholder);
        if (model == null) {
            return;
        }
        final Object source = model;
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = options.getOverrideWidth() > 0 ? options.getOverrideWidth() : view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = options.getOverrideHeight() > 0 ? options.getOverrideHeight() : view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        final int w = Math.max(1, width);
        final int h = Math.max(1, height);
        final Bitmap.Config config = options.getFormat() == b_2.PREFER_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        final String key = source.getClass().getName() + ":" + source + "|" + config + "|" + w + "x" + h;
        final boolean useCache = !options.isSkipMemoryCacheSet();
        Bitmap cached = useCache ? glide.memoryCache.get(key) : null;
        if (cached != null) {
            deliver(view, target, cached);
            return;
        }
        if (options.getOnlyRetrieveFromCache()) {
            return;
        }
        glide.executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(read(source), config, w, h);
                } catch (IOException x) {
                    // A failed load leaves the placeholder in place.
                }
                if (bitmap != null && useCache) {
                    glide.memoryCache.put(key, bitmap);
                }
                final Bitmap result = bitmap;
                glide.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && requests.get(view) == request) {
                            requests.remove(view);
                            deliver(view, target, result);
                        }
                    }
                });
            }
        });
    }

    private static void deliver(ImageView view, com.bumptech.glide.e.a.b target, Bitmap bitmap) {
        if (target != null) {
            target.onResourceReady(bitmap);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    private byte[] read(Object source) throws IOException {
        if (source instanceof String) {
            String s = (String) source;
            if (s.startsWith("http://") || s.startsWith("https://")) {
                source = new g(s, h.a);
            } else if (s.startsWith("/") || Uri.parse(s).getScheme() == null) {
                source = new File(s);
            } else {
                source = Uri.parse(s);
            }
        }
        if (source instanceof g) {
            return glide.registry.factoryFor(g.class).build().load((g) source);
        }
        InputStream in;
        if (source instanceof File) {
            in = new FileInputStream((File) source);
        } else if (source instanceof Uri) {
            in = context.getContentResolver().openInputStream((Uri) source);
        } else if (source instanceof Integer) {
            in = context.getResources().openRawResource((Integer) source);
        } else {
            throw new IOException("no loader for " + source.getClass().getName());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Decodes at the largest power-of-two reduction that still covers w x h. */
    private static Bitmap decode(byte[] data, Bitmap.Config config, int w, int h) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
