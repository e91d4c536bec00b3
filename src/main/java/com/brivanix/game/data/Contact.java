/*
 * Gson-mapped contact record with single-letter JSON keys. Identity rests on userId alone, so any
 * hash set or list lookup treats two Contacts with the same userId as one, whatever their nickname
 * or avatar.
 */
package com.brivanix.game.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Contact implements Serializable {
    public Contact() {

    }

    public Contact(String userId) {
        this.userId = userId;
    }

    @SerializedName("u")
    public String userId;

    @SerializedName("i")
    public String key;

    @SerializedName("a")
    public String avatar;

    @SerializedName("m")
    public String nickname;

    @SerializedName("g")
    public int gender;

    @SerializedName("mi")
    public int mark;

    @Override
    public int hashCode() {
        // TextUtils.equals treats two null userIds as equal, so a null userId must hash to the
        // same value, here 0.
        return userId == null ? 0 : userId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof Contact && TextUtils.equals(userId, ((Contact) obj).userId));
    }
}
