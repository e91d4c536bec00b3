/*
 * Chat image item: a fixed path plus an initially empty, mutable list of urls.
 */
package com.brivanix.game.im.data;

import java.util.ArrayList;

public class IMImageItem extends IMBaseItem {
    public final String path;
    public final ArrayList<String> urls = new ArrayList<String>();

    public IMImageItem(String path) {
        this.path = path;
    }
}
