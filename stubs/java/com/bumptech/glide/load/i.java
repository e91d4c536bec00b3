package com.bumptech.glide.load;

/** Stand-in for Glide's Option (obfuscated name): a type only. */
public interface i<T> {
}
