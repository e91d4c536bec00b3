/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): the conversations in the local store. */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.MsgStore;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import java.util.ArrayList;
import java.util.List;

public class TIMManagerExt {
    private static final TIMManagerExt instance = new TIMManagerExt();

    public static TIMManagerExt getInstanceById(String id) {
        return instance;
    }

    /** One conversation per peer with stored messages, the latest first. */
    public List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (String peer : MsgStore.get().peers()) {
            list.add(TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer));
        }
        return list;
    }

    public boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        MsgStore.get().removePeer(peer);
        return true;
    }
}
