package com.brivanix.game.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the event-upload body (POST /v3/action): AES/CBC/PKCS5Padding with the 16 ASCII bytes
 * "BrivanixEvents16" as key and 16 zero bytes as IV, which the server uses to read it back.
 */
public class CipherUtil {
    private static final byte[] KEY = "BrivanixEvents16".getBytes();
    private static final byte[] IV = new byte[16];

    public static byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }
}
