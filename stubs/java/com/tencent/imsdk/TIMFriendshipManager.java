/* Stand-in for the chat SDK (com.tencent.imsdk): own profile, kept locally; the nickname goes out with each message. */
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();
    final TIMUserProfile self = new TIMUserProfile();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /**
     * Stores locally and always succeeds, unlike the SDK, which saves the profile on its server
     * and can report onError.
     */
    public void modifyProfile(ModifyUserProfileParam param, final TIMCallBack cb) {
        synchronized (self) {
            if (param.nickname != null) self.nickName = param.nickname;
            if (param.faceUrl != null) self.faceUrl = param.faceUrl;
            if (param.gender != null) self.gender = param.gender;
        }
        new Handler(Looper.getMainLooper()).post(cb::onSuccess);
    }

    public static class ModifyUserProfileParam {
        String nickname, faceUrl;
        TIMFriendGenderType gender;

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
        }

        public void setGender(TIMFriendGenderType gender) {
            this.gender = gender;
        }
    }
}
