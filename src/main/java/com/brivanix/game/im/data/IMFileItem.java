/*
 * Chat item for a file: a path and a name, both fixed at construction.
 */
package com.brivanix.game.im.data;

public class IMFileItem extends IMBaseItem {
    public final String path;
    public final String name;

    public IMFileItem(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
