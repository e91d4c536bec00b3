/*
 * Chat item marking a point in time with a single immutable long timestamp.
 */
package com.brivanix.game.im.data;

public class IMTimeItem extends IMBaseItem {
    public final long timestamp;

    public IMTimeItem(long timestamp) {
        this.timestamp = timestamp;
    }
}
