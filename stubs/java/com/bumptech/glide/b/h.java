package com.bumptech.glide.b;

/** Stand-in for Glide's Lifecycle (obfuscated name); the stand-in ties no request to a lifecycle. */
public interface h {
}
