package me.wangyi.imagepicker.b;

import android.os.Parcel;
import android.os.Parcelable;

import me.wangyi.imagepicker.model.ImageItem;

/** Stand-in for the image-picker library's picked item under its obfuscated name: the same item as ImageItem, a() = path. */
public class b extends ImageItem implements Parcelable {
    public static final Creator<b> CREATOR = new Creator<b>() {
        @Override
        public b createFromParcel(Parcel in) {
            return new b(in.readString());
        }

        @Override
        public b[] newArray(int size) {
            return new b[size];
        }
    };

    public b(String path) {
        super(path);
    }

    public String a() {
        return getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPath());
    }
}
