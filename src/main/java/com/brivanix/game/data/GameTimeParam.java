/*
 * Request body for reportPlayTime; Gson writes both int fields under their own names as JSON keys.
 */
package com.brivanix.game.data;

public class GameTimeParam {
    public int gi;
    public int time;

    public GameTimeParam(int gi, int time) {
        this.gi = gi;
        this.time = time;
    }
}
