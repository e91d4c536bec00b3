/* Stand-in for the chat SDK (com.tencent.imsdk): receive option of a message; every message is received and notified. */
package com.tencent.imsdk;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify
}
