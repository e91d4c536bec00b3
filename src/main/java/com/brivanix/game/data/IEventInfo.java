/*
 * Integer event codes grouped in separate ranges: 1, 256, 512–514, 1024–1028, 4096–4098 and
 * 8192–8196. Each group's base is a power of two, so codes from different groups never collide.
 */
package com.brivanix.game.data;

public interface IEventInfo {
    int USER_LOGIN = 1;
    int PROFILE_UPDATE = 1 << 8;
    int GAME_DOWNLOADED = 1 << 9;
    int GAME_FETCHED = GAME_DOWNLOADED + 1;
    int GAME_MATCHED = GAME_FETCHED + 1;
    int CONTACTS_LOADED = 1 << 10;
    int CONTACT_ADDED = CONTACTS_LOADED + 1;
    int CONTACT_DELETED = CONTACTS_LOADED + 2;
    int CONTACT_REMARK = CONTACTS_LOADED + 3;
    int CONTACT_UPDATE = CONTACTS_LOADED + 4;

    int CHAT_CREATE = 1 << 13;
    int CHAT_UPDATE = CHAT_CREATE + 1;
    int CHAT_DELETE = CHAT_CREATE + 2;
    int CHAT_SESSIONS = CHAT_CREATE + 3;
    int CHAT_MESSAGE = CHAT_CREATE + 4;

    int MESSAGE_RECV = 1 << 12;
    int MESSAGE_READ = MESSAGE_RECV + 1;
    int MESSAGE_ACK = MESSAGE_RECV + 2;


}
