/*
 * Holds a single shared constant, appId, as a boxed Integer.
 */
package com.brivanix.game;

public final class AppConstants {
    public static final Integer appId = 0;
}
