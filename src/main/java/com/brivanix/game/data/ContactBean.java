/*
 * Gson target for the getFriends reply; the contact list arrives under the JSON key fs.
 */
package com.brivanix.game.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactBean {
    @SerializedName("fs")
    public List<Contact> contacts;

    public int n;
    public int size;
}
