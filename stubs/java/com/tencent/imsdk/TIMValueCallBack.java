/* Stand-in for the chat SDK (com.tencent.imsdk): result of a call with a value, on the main thread. */
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
