/*
 * Gson target for getToken. expireTime is read from the JSON key ep@, and provider from p, which
 * can be compared against the constant defined here as 1.
 */
package com.brivanix.game.data;

import com.google.gson.annotations.SerializedName;

public class TokenInfo {
    public static final int PROVIDER_QINIU = 1;

    public String token;
    @SerializedName("ep@")
    public long expireTime;
    @SerializedName("p")
    public int provider;

    public String url;
}
