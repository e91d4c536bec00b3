/* Stand-in for the chat SDK (com.tencent.imsdk): onForceOffline when the same account logged in elsewhere. */
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
