package com.bumptech.glide.load;

/** Stand-in for Glide's Transformation (obfuscated name): a type only. */
public interface m<T> {
}
