/* Stand-in for the chat SDK (com.tencent.imsdk): result of a call without a value, on the main thread. */
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
