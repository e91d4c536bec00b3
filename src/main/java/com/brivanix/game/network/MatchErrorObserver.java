/*
 * MatchObserver whose onResult does nothing, used to subscribe to a call when both its success and
 * its failure codes are ignored.
 */
package com.brivanix.game.network;

public class MatchErrorObserver<T> extends MatchObserver<T> {
    @Override
    public void onResult(int result, T t) {

    }
}
