/*
 * Callback receiving a request code, a result code and an untyped result object.
 */
package com.brivanix.game.base;

public interface ResultCallback {
    void onResult(int requestCode, int resultCode, Object data);
}
