/* Stand-in for the chat SDK (com.tencent.imsdk): conversation kind; the stand-in has one-to-one chats only. */
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}
