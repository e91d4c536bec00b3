package me.wangyi.imagepicker.model;

/** Stand-in for the image-picker library's ImageItem: one image file on the device. */
public class ImageItem {
    private final String path;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
