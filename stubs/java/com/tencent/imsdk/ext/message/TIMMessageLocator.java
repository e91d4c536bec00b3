/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): names a revoked message. */
package com.tencent.imsdk.ext.message;

public class TIMMessageLocator {
}
