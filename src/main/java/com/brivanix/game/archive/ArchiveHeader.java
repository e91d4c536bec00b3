/*
 * Holds the four fields read from a game archive's fixed 16-byte header.
 */
package com.brivanix.game.archive;

public class ArchiveHeader {
    boolean encrypted;
    int count;
    int dataOffset;
    int indexLength;
}
