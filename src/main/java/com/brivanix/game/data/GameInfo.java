/*
 * Serializable game record whose identity is its numeric id: equals and hashCode ignore every
 * other field, so an updated copy replaces the old one in hash collections.
 */
package com.brivanix.game.data;

import java.io.Serializable;

public class GameInfo implements Serializable {
    public static int FLAG_ORIENTATION_ALL = 0;
    public static int FLAG_ORIENTATION_LANDSCAPE = 2;
    public static int FLAG_ORIENTATION_PORTRAIT = 1;

    public int id;
    public String name;
    public String url;

    public String gameFilePath;
    public long size;
    public String thumb;

    public String largerThumb;

    public String memo;

    public int type;
    /**
     * Defaults to -1 rather than 0, so a fresh record can be told apart from one that reports zero
     * progress.
     */
    public int downloadProgress = -1;
    public String category;
    public int score;
    public int users;
    public int sort;
    public int flag;

    public boolean fight;

    public GameInfo(int type) {
        this.type = type;
    }

    public GameInfo() {
    }

    public int getOrientation() {
        // Keeps only the low two bits of flag, giving 0 to 3; for example flag 6 (binary 110)
        // yields 2, which equals FLAG_ORIENTATION_LANDSCAPE.
        return flag & 3;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof GameInfo && id == ((GameInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return id;
    }
    public GameInfo(String name, String gameFilePath) {
        this.name = name;
        this.gameFilePath = gameFilePath;
    }
}
