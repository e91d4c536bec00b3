/* Stand-in for the chat SDK (com.tencent.imsdk): an image element. Sending uploads the picture in three sizes:
   index 0 original, 1 large (at most 720 px), 2 thumbnail (at most 198 px); a smaller or undecodable picture reuses the original. */
package com.tencent.imsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.RequestBody;

public class TIMImageElem extends TIMElem {
    private String path = "";
    final ArrayList<TIMImage> images = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public ArrayList<TIMImage> getImageList() {
        return images;
    }

    @Override
    void upload(TIMManager manager, String session) throws IOException {
        if (!images.isEmpty()) return;
        String original = manager.upload(session, RequestBody.create(null, new File(path)));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        images.add(new TIMImage(original));
        images.add(new TIMImage(scaled(manager, session, bitmap, 720, original)));
        images.add(new TIMImage(scaled(manager, session, bitmap, 198, original)));
    }

    private static String scaled(TIMManager manager, String session, Bitmap bitmap, int max, String original) throws IOException {
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= max) return original;
        float f = (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                Math.max(1, Math.round(bitmap.getHeight() * f)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return manager.upload(session, RequestBody.create(null, out.toByteArray()));
    }

    @Override
    JsonObject toJson() {
        JsonObject o = json("image");
        o.addProperty("path", path);
        JsonArray urls = new JsonArray();
        for (TIMImage image : images) urls.add(image.getUrl());
        o.add("images", urls);
        return o;
    }
}
