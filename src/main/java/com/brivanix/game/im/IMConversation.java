/*
 * Defines what one one-to-one conversation offers: peer ids, last message and unread count,
 * marking read, loading messages, and creating, sending, saving and deleting them. ChatManager
 * keeps the shared list of these.
 */
package com.brivanix.game.im;

import com.brivanix.game.im.data.IMBaseItem;

import java.util.List;

public interface IMConversation {
    String getPeerId();

    String getPeerImId();

    IMMessage getLastMessage();

    long getUnreadCount();

    void setLastMessage(IMMessage imMessage);

    void saveMessage(IMMessage imMessage);

    void markRead(IMMessage imMessage);

    IMMessage createLocalMessage(IMBaseItem item);

    IMMessage sendItem(IMBaseItem item);

    void loadMessages(final MessagesCallback cb, boolean fromStart);

    void sendOnlineItem(IMBaseItem item);

    void deleteMessage(IMMessage message);

    interface MessagesCallback {
        void onMessages(List<IMMessage> messages);
    }
}
