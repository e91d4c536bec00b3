/*
 * Plain holder for account details: nickname, avatar, token, openId, expireIn, type and gender.
 * None of its fields is given a custom JSON key.
 */
package com.brivanix.game.data.user;

public class ThirdAccount {
    public String nickname;
    public String avatar;
    public String token;
    public String openId;
    public long expireIn;
    public int type;
    public int gender;

}
