package com.bumptech.glide.load;

/** Stand-in for Glide's Key (obfuscated name): a type only. */
public interface h {
}
