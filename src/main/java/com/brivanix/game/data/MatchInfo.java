/*
 * Serializable reply to requestMatch: the JSON calc array fills results with PointsInfo entries,
 * and the p object fills profile with a UserProfile.
 */
package com.brivanix.game.data;

import com.brivanix.game.data.user.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MatchInfo implements Serializable {
    public String rid;

    public String server;

    @SerializedName("calc")
    public PointsInfo[] results;

    @SerializedName("p")
    public UserProfile profile;
}
