/*
 * Describes one chat message as sender, nickname, id, timestamp, read and notify flags and an
 * ordered list of IMBaseItem items.
 */
package com.brivanix.game.im;

import com.brivanix.game.im.data.IMBaseItem;

public interface IMMessage {

    String getSender();

    String getNickname();

    String getMsgId();

    long getTimestamp();

    void addItem(IMBaseItem item);

    int getItemCount();

    IMBaseItem getItem(int index);

    boolean isSelf();

    boolean isRead();

    boolean isReceiveAndNotify();

}
