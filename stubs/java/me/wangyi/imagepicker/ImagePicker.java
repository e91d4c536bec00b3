package me.wangyi.imagepicker;

import android.widget.ImageView;

import me.wangyi.imagepicker.model.ImageItem;

/** Stand-in for the image-picker library's ImagePicker: the app-wide thumbnail loader the picker screen draws with. */
public class ImagePicker {
    public static Loader loader;

    public interface Loader {
        void display(ImageView view, ImageItem item);
    }
}
