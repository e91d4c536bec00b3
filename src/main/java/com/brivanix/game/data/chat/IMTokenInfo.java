/*
 * Gson target for getImKey, holding the same two strings that UserInfo stores as imid and imsig.
 */
package com.brivanix.game.data.chat;

public class IMTokenInfo {
    public String imid;
    public String imsig;
}
