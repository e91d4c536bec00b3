/*
 * Request body for requestMatch and cancelMatch, sent under the keys gi and auid. The one-argument
 * constructor leaves userId null, and Gson by default leaves null fields out of the JSON.
 */
package com.brivanix.game.data;

import com.google.gson.annotations.SerializedName;

public class MatchBean {
    @SerializedName("gi")
    public int gameId;
    @SerializedName("auid")
    public String userId;

    public MatchBean(int gameId) {
        this.gameId = gameId;
    }

    public MatchBean(int gameId, String userId) {
        this.gameId = gameId;
        this.userId = userId;
    }



}
