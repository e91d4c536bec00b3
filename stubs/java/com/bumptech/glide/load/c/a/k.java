package com.bumptech.glide.load.c.a;

/** Stand-in for Glide's DownsampleStrategy (obfuscated name): a type only. */
public interface k {
}
