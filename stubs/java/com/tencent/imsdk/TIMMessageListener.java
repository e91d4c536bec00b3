/* Stand-in for the chat SDK (com.tencent.imsdk): new messages relayed to the logged-in user, on the main thread. */
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> list);
}
