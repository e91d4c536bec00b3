/*
 * Java side of the gamelib native library: the static init stores a Context, and GameArchive and
 * EntryStream call the native instance init before decode or reset, and release afterwards.
 */
package com.brivanix.game.nat;

import android.content.Context;

public class GameLib {
    private long mNativeContext;
    private static Context mContext;
    public static void loadLib() {
        System.loadLibrary("gamelib");
    }

    static public void init(Context context) {
        mContext = context;
    }
    public native void init();
    public native void release();
    public native byte[] decode(byte[] buffer, int offset, int size);
    public native void reset();
    public native static void prepare();
}
