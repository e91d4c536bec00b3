package me.wangyi.imagepicker;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the image-picker library's builder under its obfuscated name: starts ImagePickerActivity for a result. */
public class a_2 {
    private int mode;
    private int maxCount = 9;
    private int requestCode;

    /** Mode: 1 = pick several (up to the max count, confirmed with OK); any other value = one image per tap. */
    public a_2 a(int mode) {
        this.mode = mode;
        return this;
    }

    /** Max count of images (9 unless set). */
    public a_2 b(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public a_2 c(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void a(Activity activity) {
        Intent intent = new Intent(activity, ImagePickerActivity.class)
                .putExtra(ImagePickerActivity.EXTRA_MODE, mode)
                .putExtra(ImagePickerActivity.EXTRA_MAX_COUNT, maxCount);
        activity.startActivityForResult(intent, requestCode);
    }
}
