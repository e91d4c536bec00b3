/*
 * Serializable, cloneable user profile filled by Gson from short JSON keys and used by the match,
 * rank, friend and profile calls. Equality and hashing use userId alone, and a null userId hashes
 * to 0.
 */
package com.brivanix.game.data.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Serializable, Cloneable {

    public UserProfile() {
    }

    public UserProfile(String userId) {
        this.userId = userId;
    }

    @SerializedName("id")
    public String userId;

    @SerializedName("bday")
    public String birthday;

    public long lastUpdateTime;
    public int mark;

    @SerializedName("nick")
    public String nickname;
    @SerializedName("sg")
    public String signature;
    @SerializedName("avurl")
    public String avatar;
    @SerializedName("ps")
    public final List<String> photos = new ArrayList<>();

    @SerializedName("sc")
    public long points;

    public String tag;

    @SerializedName("gd")
    public int gender;

    @SerializedName("dan")
    public int rank;

    @SerializedName("i")
    public String key;

    @SerializedName("t")
    public long time;

    @Override
    public UserProfile clone() {
        try {
            // Object.clone makes a shallow copy: strings and primitives are copied, but photos
            // still refers to the original's list.
            return (UserProfile) super.clone();
        } catch (CloneNotSupportedException e) {
            // The catch is needed only because the exception is checked; with Cloneable
            // implemented, super.clone succeeds.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Equality is by userId alone, so profiles with different nicknames or points can still be
     * equal. A profile without a userId equals only itself.
     */
    @Override
    public boolean equals(Object obj) {

        return this == obj || (obj instanceof UserProfile && userId != null && userId.equals(((UserProfile) obj).userId));
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }
}
