/* Stand-in for the voice SDK's device manager (com.tencent.apollo): releasing the device closes mic and speaker. */
package com.tencent.apollo;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

public class ApolloVoiceDeviceMgr {
    public static int ApolloVoiceDeviceUninit() {
        GCloudVoiceEngine.getInstance().CloseMic();
        GCloudVoiceEngine.getInstance().CloseSpeaker();
        return 0;
    }
}
