package com.bumptech.glide.e.a;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Stand-in for Glide's BitmapImageViewTarget (obfuscated name): puts a loaded bitmap into its ImageView. */
public class b {
    protected final ImageView a;

    public b(ImageView view) {
        this.a = view;
    }

    /** [setResource] */
    protected void a(Bitmap resource) {
        a.setImageBitmap(resource);
    }

    public ImageView getView() {
        return a;
    }

    public void onResourceReady(Bitmap resource) {
        a(resource);
    }
}
