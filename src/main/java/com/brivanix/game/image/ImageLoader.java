/*
 * Static helpers that send image loads through GlideHelper into ImageView targets: avatars with a
 * default picked by sex, rounded-corner bitmaps, loads with a placeholder, and the image picker's
 * display hook. The two default avatar drawables are decoded from resources on the first avatar
 * call and kept in static fields, so later calls reuse them as placeholders or as the image
 * itself.
 */
package com.brivanix.game.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.brivanix.game.GlideHelper;
import com.brivanix.game.R;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import me.wangyi.imagepicker.ImagePicker;
import me.wangyi.imagepicker.model.ImageItem;

public class ImageLoader {
    /**
     * Decoded lazily in loadAvatar and always set together with femaleAvatar, so checking
     * maleAvatar alone tells whether both are ready.
     */
    private static Drawable maleAvatar;
    private static Drawable femaleAvatar;

    public static void installPickerLoader() {
        // Replaces the picker's static loader, so thumbnails the picker displays through it go to
        // loadImage with the item's path used as the URL string.
        ImagePicker.loader = new ImagePicker.Loader() {
            @Override
            public void display(ImageView view, ImageItem data) {
                loadImage(view, data.getPath());
            }
        };
    }

    public static void loadAvatar(ImageView iconView, String avatar, int sex) {
        if (maleAvatar == null) {
            // Decoding uses the first caller's Resources; later calls reuse these drawables
            // whatever view they target.
            Resources resources = iconView.getResources();
            Bitmap male = BitmapFactory.decodeResource(resources, R.mipmap.avatar_male);
            maleAvatar = new BitmapDrawable(resources, male);
            Bitmap female = BitmapFactory.decodeResource(resources, R.mipmap.avatar_female);
            femaleAvatar = new BitmapDrawable(resources, female);
        }
        // Sex 0 selects the male default; any other value, such as 1 or -1, selects the female
        // one.
        Drawable drawable = sex == 0 ? maleAvatar : femaleAvatar;
        // A null or empty avatar loads the default drawable itself; otherwise the default is only
        // the placeholder while the URL loads.
        if (avatar != null && avatar.length() > 0) {
            // URLs containing this host are wrapped in a GlideUrl with Headers.DEFAULT. All other
            // URLs are passed as plain strings.
            if (avatar.contains("thirdqq.qlogo.cn")) {
                GlideHelper.with(iconView.getContext()).load(new GlideUrl(avatar, Headers.DEFAULT)).dontAnimate().placeholder(drawable).into(iconView);
            } else {
                GlideHelper.with(iconView.getContext()).load(avatar).dontAnimate().placeholder(drawable).into(iconView);
            }
        } else {
            GlideHelper.with(iconView.getContext()).load(drawable).into(iconView);
        }
    }

    public static void loadRounded(final ImageView imageView, String url, final float radius, int placeholder) {
        GlideHelper.with(imageView.getContext())
                .asBitmap()
                .load(url)
                .placeholder(placeholder)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the decoded bitmap in a rounded drawable instead of letting the
                        // target set the raw bitmap; the radius is in pixels as passed, so 8f
                        // rounds each corner with an 8-pixel radius.
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), resource);
                        drawable.setCornerRadius(radius);
                        view.setImageDrawable(drawable);
                    }
                });
    }

    public static void loadWithPlaceholder(ImageView imageView, String url, int resId) {
        GlideHelper.with(imageView.getContext())
                .load(url)
                .placeholder(resId)
                .into(imageView);
    }
    /**
     * Uses the same GlideUrl wrapping as the qlogo avatar path.
     */
    public static void loadWithoutCache(ImageView imageView, String url, int resId) {
        GlideHelper.with(imageView.getContext())
                .load(new GlideUrl(url, Headers.DEFAULT))
                .placeholder(resId)
                .into(imageView);
    }

    public static void loadImage(ImageView view, String url) {
        // Loads with no placeholder; this is also the path the picker hook uses.
        GlideHelper.with(view.getContext()).load(url).into(view);
    }
}
