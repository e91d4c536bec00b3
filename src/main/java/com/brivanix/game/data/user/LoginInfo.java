/*
 * Serializable request body for login; Gson sends each field under its own name as the JSON key.
 */
package com.brivanix.game.data.user;

import java.io.Serializable;

public class LoginInfo implements Serializable {

    public String vrc;
    public String id;
    public String pwd;
    public String code;

    public int type;
}
