/*
 * Holds the global unread message count, and reduce never lets it drop below zero.
 */
package com.brivanix.game.im;

public class UnreadCounter {
    public static long unread = 0;

    public static void reduce(long count) {
        unread -= count;
        if (unread < 0) {
            unread = 0;
        }
    }
}
