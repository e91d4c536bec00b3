package com.brivanix.game.im;

import com.brivanix.game.im.data.IMBaseItem;

import java.util.List;

/**
 * One conversation with a single peer as used by ChatManager. loadMessages reports its result
 * through MessagesCallback.
 */
public interface IMConversation {
    String getPeerId();

    String getTitle();

    IMMessage getLastMessage();

    long getUnreadCount();

    void addMessage(IMMessage imMessage);

    void removeMessage(IMMessage imMessage);

    void updateMessage(IMMessage imMessage);

    IMMessage findMessage(IMBaseItem item);

    IMMessage findLastOf(IMBaseItem item);

    void loadMessages(final MessagesCallback cb, boolean loadMore);

    void removeItem(IMBaseItem item);

    void markRead(IMMessage message);

    interface MessagesCallback {
        void onMessages(List<IMMessage> messages);
    }
}
