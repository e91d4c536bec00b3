/* Stand-in for the chat SDK (com.tencent.imsdk): a user's profile as set by modifyProfile and sent with messages. */
package com.tencent.imsdk;

public class TIMUserProfile {
    String nickName = "";
    String faceUrl = "";
    TIMFriendGenderType gender;

    public String getNickName() {
        return nickName;
    }
}
