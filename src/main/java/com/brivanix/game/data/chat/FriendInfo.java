/*
 * Request and reply body for the friend endpoints, mapped to the JSON keys u, i and m. The
 * one-argument constructor passes a null memo, which Gson omits by default, so only the user id is
 * sent.
 */
package com.brivanix.game.data.chat;

import com.google.gson.annotations.SerializedName;

public class FriendInfo {
    public FriendInfo(String userId) {
        this(userId, null);
    }

    public FriendInfo(String userId, String memo) {
        this.userId = userId;
        this.memo = memo;
    }

    @SerializedName("u")
    public String userId;
    @SerializedName("i")
    public String key;
    @SerializedName("m")
    public String memo;
}
