package com.brivanix.game.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivanix.game.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

/** What the tests of the profile pages share. */
final class UiSupport {
    private UiSupport() {
    }

    /** Types into the text field of the input dialog shown last and taps OK; returns whether it is still showing. */
    static boolean enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog.isShowing();
    }

    private static EditText editText(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** A user's profile as the server holds it. */
    static JsonObject profile(String uid) {
        return JsonParser.parseString(TestSupport.http("GET",
                "https://api.gameserver.example/v1/game/users/profile?uid=" + uid, null)).getAsJsonObject();
    }

    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A PNG of random pixels, size x size. */
    static File image(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        for (int i = 0; i < size * size; i++) {
            img.setRGB(i % size, i / size, random.nextInt());
        }
        ImageIO.write(img, "png", f);
        return f;
    }
}
