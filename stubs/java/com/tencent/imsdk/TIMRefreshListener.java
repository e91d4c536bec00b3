/* Stand-in for the chat SDK (com.tencent.imsdk): refresh notices (the stand-in has none to give). */
package com.tencent.imsdk;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> list);
}
