/*
 * Adapts one IM SDK conversation to the IMConversation interface, with a cached latest message,
 * paged reading of local history, sending, marking read and deleting. Storage operations go
 * through the TIMConversationExt built in the constructor, while sends go through the plain
 * conversation. latestMessage is seeded from the newest stored message, then replaced by sendItem
 * and setLastMessage and re-read by deleteMessage, with EventBus events telling listeners about
 * changes. Game messages you send wait in pendingMessages until resolvePending receives the peer's
 * item with the same msgId and completes them.
 */
package com.brivanix.game.im;

import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;

import java.util.ArrayList;
import java.util.List;

public class IMConversationWrapper implements IMConversation {

    private final TIMConversation  conversation;
    private final TIMConversationExt conversationExt;
    /**
     * Holds sent game messages awaiting the peer's answer; addPending appends with no duplicate
     * check, and resolvePending removes the first entry whose msgId matches.
     */
    private final List<IMMessage> pendingMessages = new ArrayList<>();

    /**
     * Paging cursor for loadMessages: null starts at the newest stored message, otherwise the next
     * page continues after this message.
     */
    private TIMMessage lastLoadedMessage;
    private String peerId;
    private IMMessage latestMessage;

    public IMConversationWrapper(TIMConversation conversation) {
        this(conversation, null);
    }
    public IMConversationWrapper(TIMConversation conversation, String peer) {
        this.conversation = conversation;
        this.conversationExt = new TIMConversationExt(conversation);
        // An explicit peer replaces the conversation's own peer, and either one goes through
        // UserInfo.getUserId, so getPeerId can differ from getPeerImId.
        this.peerId = UserInfo.getUserId(peer == null ? conversation.getPeer() : peer);

        // An empty local history leaves latestMessage null.
        List<TIMMessage> messages = conversationExt.getLastMsgs(1);
        if(messages.size() > 0)
            this.latestMessage = new IMMessageWrapper(messages.get(0));
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    @Override
    public String getPeerImId() {
        return conversation.getPeer();
    }

    @Override
    public IMMessage getLastMessage() {
        return latestMessage;
    }

    @Override
    public void setLastMessage(IMMessage message) {
        // Null is ignored, so callers cannot clear the cached message this way; only deleteMessage
        // can leave it null.
        if(message == null)
            return;

        this.latestMessage = message;
    }

    @Override
    public IMMessage createLocalMessage(IMBaseItem item) {
        // The message is only built: it is not sent or saved, and latestMessage is left unchanged.
        final IMMessageWrapper msg = new IMMessageWrapper();
        msg.addItem(item);
        return msg;
    }

    @Override
    public IMMessage sendItem(IMBaseItem item) {
        final IMMessageWrapper msg = new IMMessageWrapper();
        msg.addItem(item);
        // The send callback ignores both outcomes, so the message is returned and cached even if
        // the send later fails.
        sendMessage(msg.message);
        // An own game card waits here too, so the peer's answer (same msgId) completes it.
        if (item instanceof IMGameItem) addPending(msg);

        // latestMessage is updated before the event is posted, so listeners calling getLastMessage
        // already see this message.
        latestMessage = msg;
        EventBus.post(new Event(8193, this));

        return msg;
    }

    @Override
    public void sendOnlineItem(IMBaseItem item) {
        final IMMessageWrapper msg = new IMMessageWrapper();
        msg.addItem(item);
        // Unlike sendItem, an online send adds nothing to pending, leaves latestMessage unchanged
        // and posts no event.
        sendOnlineMessage(msg.message);
    }

    @Override
    public void loadMessages(final MessagesCallback callback, boolean fromStart) {
        if(fromStart)
            lastLoadedMessage = null;
        // Asks for up to 10 stored messages after the cursor; the result arrives asynchronously
        // through this callback.
        conversationExt.getLocalMessage(10, lastLoadedMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> messages) {
                handleMessages(messages);
            }
            @Override
            public void onError(int code, String s) {
                // An error gives the same null as an empty page, so the caller cannot tell the two
                // apart.
                callback.onMessages(null);
            }
            private void handleMessages(List<TIMMessage> timMessages) {
                int size = timMessages.size();
                if(size > 0) {
                    List<IMMessage> messages = new ArrayList<>();
                    for(TIMMessage msg : timMessages) {
                        IMMessageWrapper iMMsg  = new IMMessageWrapper(msg);
                        // Messages whose game is available are deleted from the SDK store and left
                        // out of the page. A page can therefore hold fewer than 10 entries, or be
                        // an empty non-null list.
                        if(iMMsg.isGameAvailable())
                            iMMsg.removeFromSdk();
                        else
                            messages.add(iMMsg);
                    }
                    // The cursor comes from the raw SDK list rather than the filtered one, so
                    // removed messages still move paging forward.
                    lastLoadedMessage  = timMessages.get(size - 1);
                    callback.onMessages(messages);
                } else {
                    callback.onMessages(null);
                }
            }
        });
    }

    @Override
    public void saveMessage(IMMessage msg) {
        final IMMessageWrapper msgWrapper = (IMMessageWrapper) msg;
        // msg must be an IMMessageWrapper or the cast throws ClassCastException; it is saved under
        // its own sender.
        conversationExt.saveMessage(msgWrapper.message, msgWrapper.message.getSender(), true);
    }

    @Override
    public void markRead(IMMessage msg) {
        // The check keeps the event and the counter decrement to once per unread message; both
        // happen right away, without waiting for the SDK callback.
        if(!msg.isRead()) {
            conversationExt.setReadMessage(((IMMessageWrapper) msg).message, new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                }
                @Override
                public void onSuccess() {
                }
            });
            EventBus.post(new Event(4097, this));
            UnreadCounter.reduce(1L);
        }
    }


    @Override
    public void deleteMessage(IMMessage msg) {
        ((IMMessageWrapper) msg).remove();
        // The cache is refreshed, and the event posted, only when the deleted message was the
        // cached latest one; if the store comes back empty, latestMessage stays null.
        if(msg.equals(latestMessage)) {
            latestMessage = null;
            List<TIMMessage> messages = conversationExt.getLastMsgs(System.currentTimeMillis());
            if(messages.size() > 0) {
                latestMessage = new IMMessageWrapper(messages.get(0));
            }
            EventBus.post(new Event(8196, this));
        }
    }


    public void addPending(IMMessage msg) {
        pendingMessages.add(msg);
    }

    /**
     * Scans linearly for the pending message whose msgId matches item.msgId. The item is added,
     * saved and announced only while the message holds exactly one item, its own card; otherwise
     * the entry is just dropped. Returning right after remove(i) keeps the loop off shifted
     * indices, and no match leaves everything unchanged.
     */
    public void resolvePending(IMGameItem item) {
        int count = pendingMessages.size();
        for(int i = 0; i < count; i++) {
            IMMessage msg = pendingMessages.get(i);
            if(msg.getMsgId().equals(item.msgId)) {
                if(msg.getItemCount() == 1) {
                    msg.addItem(item);
                    saveMessage(msg);
                    EventBus.post(new Event(4098, msg));
                }
                pendingMessages.remove(i);
                return;
            }
        }
    }

    @Override
    public long getUnreadCount() {
        // Read from the SDK on each call, not from UnreadCounter.
        return conversationExt.getUnreadMessageNum();
    }

    private void sendOnlineMessage(TIMMessage message) {
        conversation.sendOnlineMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage timMessage) {
                onSent(timMessage);
            }
            protected void onSent(TIMMessage timMessage) {}
            @Override
            public void onError(int i, String s) {
            }
        });
    }

    private void sendMessage(TIMMessage message) {
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage timMessage) {
                onSent(timMessage);
            }
            protected void onSent(TIMMessage timMessage) {
            }
            @Override
            public void onError(int i, String s) {
            }
        });
    }

    @Override
    public boolean equals(Object cmp) {
        // Equality depends only on peerId, so two wrappers around the same peer compare equal.
        return this == cmp || (cmp instanceof IMConversationWrapper && peerId.equals(((IMConversationWrapper) cmp).peerId));
    }
}
