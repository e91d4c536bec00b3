/*
 * Callback an Application can implement to be told that a screen requested exit.
 */
package com.brivanix.game.base;

public interface ExitListener {
    void onExit();
}
