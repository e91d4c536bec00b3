package com.bumptech.glide;

/** Stand-in for Glide's Priority (obfuscated name): a type only; the stand-in loads in arrival order. */
public interface i {
}
