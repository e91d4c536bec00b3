/*
 * Serializable numeric result returned by reportPlayTime and carried in MatchInfo.results; Gson
 * fills it from keys named like the fields.
 */
package com.brivanix.game.data;

import java.io.Serializable;

public class PointsInfo implements Serializable {
    public int p;
    public int d;
    public long s;
}
