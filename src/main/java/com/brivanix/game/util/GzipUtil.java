/*
 * encode compresses and then Base64-encodes without line breaks, and decode undoes both steps in
 * reverse order. Encode output therefore round-trips through decode when both run with the same
 * default charset. Bad gzip data reaches callers of decompress or decode as an IOException.
 */
package com.brivanix.game.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of text in the platform default charset; encode/decode add Base64 so the result fits in a
 * JSON string.
 */
public class GzipUtil {

    public static byte[] compress(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            GZIPOutputStream out = new GZIPOutputStream(bytes);
            out.write(text.getBytes());
            // Closing finishes the deflater and writes the gzip trailer, so toByteArray must come
            // after it.
            out.close();
        } catch (IOException e) {
            // not thrown by an in-memory stream
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1 at the end of the data.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static String encode(String text) {
        return Base64.encodeToString(compress(text), Base64.NO_WRAP);
    }

    public static String decode(String data) throws IOException {
        return new String(decompress(Base64.decode(data, Base64.NO_WRAP)));
    }
}
