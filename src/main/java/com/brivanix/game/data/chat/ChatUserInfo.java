/*
 * Plain holder for one chat peer: user id, display name, avatar, a message string and a long time
 * value.
 */
package com.brivanix.game.data.chat;

public class ChatUserInfo {
    public String userId;
    public String message;
    public String nickname;
    public String avatar;
    public long time;
}
