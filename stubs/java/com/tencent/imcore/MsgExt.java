/* Stand-in for the chat SDK's core (com.tencent.imcore): removes a message from the local store. */
package com.tencent.imcore;

import com.tencent.imsdk.MsgStore;
import com.tencent.imsdk.TIMMessage;

public class MsgExt {
    private final TIMMessage msg;

    public MsgExt(TIMMessage msg) {
        this.msg = msg;
    }

    public boolean remove() {
        MsgStore.get().remove(msg);
        return true;
    }
}
