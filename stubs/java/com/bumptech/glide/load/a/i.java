package com.bumptech.glide.load.a;

/** Stand-in for Glide's DiskCacheStrategy (obfuscated name): a type only; the stand-in keeps no disk cache. */
public interface i {
}
