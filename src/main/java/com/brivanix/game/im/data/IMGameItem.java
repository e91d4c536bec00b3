/*
 * Chat item for a game invitation. It wraps a GameInfo and a message id, and its status can change
 * later. The one-argument constructor sets the status to STATE_INVITING and the message id to an
 * empty string.
 */
package com.brivanix.game.im.data;

import com.brivanix.game.data.GameInfo;

public class IMGameItem extends IMBaseItem {
    public final static int STATE_INVITING = 0;
    public final static int STATE_ACCEPTED = 1;
    public final static int STATE_REJECTED = 2;
    public final static int STATE_EXPIRED = 3;
    public final GameInfo info;
    public final String msgId;
    public int status;

    public IMGameItem(GameInfo info) {
        this(info, STATE_INVITING, "");
    }

    public IMGameItem(GameInfo info, int status, String msgId) {
        this.info = info;
        this.status = status;
        this.msgId = msgId;
    }
}
