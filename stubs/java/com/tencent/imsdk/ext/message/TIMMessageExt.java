/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): read flag and removal from the local store. */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.MsgStore;
import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
    private final TIMMessage message;

    public TIMMessageExt(TIMMessage message) {
        this.message = message;
    }

    public boolean isRead() {
        return MsgStore.get().isRead(message);
    }

    public boolean remove() {
        MsgStore.get().remove(message);
        return true;
    }
}
