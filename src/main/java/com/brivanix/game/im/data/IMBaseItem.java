/*
 * Empty common supertype for the chat item classes in this package.
 */
package com.brivanix.game.im.data;

public class IMBaseItem {
}
