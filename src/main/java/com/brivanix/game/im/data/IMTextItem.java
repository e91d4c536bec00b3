/*
 * Chat item holding a single immutable text string, set at construction.
 */
package com.brivanix.game.im.data;

public class IMTextItem extends IMBaseItem {
    public final String text;

    public IMTextItem(String text) {
        this.text = text;
    }
}
