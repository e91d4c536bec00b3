/*
 * Chat item for a sound clip: its file path and duration, both immutable.
 */
package com.brivanix.game.im.data;

public class IMSoundItem extends IMBaseItem {
    public final String path;
    public final long duration;

    public IMSoundItem(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

}
