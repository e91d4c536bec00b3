/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): revoke notices (none in the stand-in). */
package com.tencent.imsdk.ext.message;

public interface TIMMessageRevokedListener {
    void onMessageRevoked(TIMMessageLocator locator);
}
