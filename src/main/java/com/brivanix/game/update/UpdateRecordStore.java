/*
 * Keeps the abolish counter in the private app_update preferences as one string entry of the form
 * version:count, so only one installed version is tracked at a time. Callers share one instance
 * through the lazily created getInstance, which takes its context from MyApplication.
 */
package com.brivanix.game.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;

public class UpdateRecordStore {

    private SharedPreferences prefs;

    private static UpdateRecordStore instance;

    public static UpdateRecordStore getInstance(){
        if(instance == null)
            instance = new UpdateRecordStore();
        return instance;
    }

    public UpdateRecordStore(){
        prefs = MyApplication.getAppContext().getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    /**
     * Example: a stored 12:3 gives 3 for version 12 and 0 for version 13; an absent, one-part or
     * non-numeric entry also gives 0.
     */
    public int getAbolishTimes(int forVersion){
        String times = prefs.getString("abolish", null);
        if(TextUtils.isEmpty(times))
            return 0;
        String[] parts = times.split(":");
        if( parts.length < 2 )
            return 0;
        try {
            int version = Integer.valueOf(parts[0]);
            int count = Integer.valueOf(parts[1]);
            return version == forVersion ? count : 0;
        }catch(Exception e) {
            return 0;
        }
    }

    /**
     * Overwrites the single entry, so counting a new version drops the old record and starts at 1;
     * apply() writes asynchronously.
     */
    public void incrementAbolishTimes(int aboutVersion){
        int times = getAbolishTimes(aboutVersion) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("abolish", aboutVersion + ":" + times);
        editor.apply();
    }

    public void resetFlag(boolean b){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("flag", false);
        editor.apply();
    }
}
