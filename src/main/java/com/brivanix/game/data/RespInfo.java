/*
 * Generic wrapper for replies whose payload sits under a JSON data key, such as getMatchHistory
 * and findUsers.
 */
package com.brivanix.game.data;

public class RespInfo<T> {
    public T data;
}
