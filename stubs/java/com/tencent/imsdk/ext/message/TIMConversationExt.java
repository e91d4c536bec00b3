/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): one conversation's local history. */
package com.tencent.imsdk.ext.message;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.MsgStore;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {
    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    /** Newest first, at most count. */
    public List<TIMMessage> getLastMsgs(long count) {
        return MsgStore.get().list(conversation.getPeer(), null, count);
    }

    /** A page of count messages older than last (newest end when null), newest first; empty past the oldest. */
    public void getLocalMessage(int count, TIMMessage last, final TIMValueCallBack<List<TIMMessage>> cb) {
        final List<TIMMessage> page = MsgStore.get().list(conversation.getPeer(), last, count);
        new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(page));
    }

    public boolean saveMessage(TIMMessage msg, String sender, boolean isRead) {
        MsgStore.get().save(conversation.getPeer(), msg, sender, isRead);
        return true;
    }

    /** Marks this message read. */
    public void setReadMessage(TIMMessage msg, final TIMCallBack cb) {
        MsgStore.get().setRead(msg);
        new Handler(Looper.getMainLooper()).post(cb::onSuccess);
    }

    public long getUnreadMessageNum() {
        return MsgStore.get().unread(conversation.getPeer());
    }
}
