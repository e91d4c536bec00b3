/* Stand-in for the chat SDK (com.tencent.imsdk): log levels (the stand-in does not log). */
package com.tencent.imsdk;

public enum TIMLogLevel {
    OFF
}
