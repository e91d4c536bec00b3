package com.bumptech.glide.b;

/** Stand-in for Glide's RequestManagerTreeNode (obfuscated name): a type only. */
public interface m {
}
