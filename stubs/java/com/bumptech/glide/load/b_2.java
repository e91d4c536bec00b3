package com.bumptech.glide.load;

/** Stand-in for Glide's DecodeFormat (obfuscated name): the bitmap config decoding prefers. */
public enum b_2 {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
