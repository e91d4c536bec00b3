/* Stand-in for the chat SDK's message extension (com.tencent.imsdk.ext.message): user settings plus local storage on/off. */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMUserConfig;

public class TIMUserConfigMsgExt extends TIMUserConfig {

    public TIMUserConfigMsgExt(TIMUserConfig config) {
        super(config);
    }

    public TIMUserConfigMsgExt enableStorage(boolean enable) {
        storage = enable;
        return this;
    }

    /** The stand-in keeps read flags locally only. */
    public TIMUserConfigMsgExt enableReadReceipt(boolean enable) {
        return this;
    }

    /** Messages are never revoked in the stand-in. */
    public TIMUserConfigMsgExt setMessageRevokedListener(TIMMessageRevokedListener listener) {
        return this;
    }
}
