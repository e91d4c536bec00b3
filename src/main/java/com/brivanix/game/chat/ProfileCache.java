/*
 * Resolves a user id to a profile by checking the current user first, then the friend list, then a
 * shared cache of other users. On a miss it caches a placeholder built from the id and starts a
 * network load. When the load returns, the placeholder is replaced and an event with code 1028 is
 * posted so that lists can redraw. The cache is a synchronized list, because the load is
 * subscribed on the io scheduler while lookups can come from other threads.
 */
package com.brivanix.game.chat;

import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileCache {
    /**
     * Entries are never removed, so every user looked up stays for the life of the process.
     */
    private static final List<UserProfile> profiles = Collections.synchronizedList(new ArrayList<>());

    public static UserProfile getProfile(String userId) {
        if (userId.equals(UserInfo.MINE.userId)) {
            return UserInfo.MINE.profile;
        }
        UserProfile profile = new UserProfile(userId);
        // The probe is a new profile holding only the id; indexOf finds whichever entry equals()
        // matches against it.
        int index = FriendListManager.friends.indexOf(profile);
        if (index != -1) {
            return FriendListManager.friends.get(index);
        } else {
            index = profiles.indexOf(profile);
            if (index != -1) {
                return profiles.get(index);
            } else {
                // placeholder until the real profile is loaded
                profiles.add(profile);
                loadProfile(userId);
            }
        }
        return profile;
    }

    public static void loadProfile(String userId) {
        MatchApi.api.getProfile(userId).subscribeOn(Schedulers.io()).subscribe(new MatchObserver<UserProfile>() {
            @Override
            public void onResult(int ret, UserProfile profile) {
                // A null result leaves the placeholder as it is.
                if (profile != null) {
                    int index = profiles.indexOf(profile);
                    if (index != -1) {
                        // The placeholder object is replaced, not updated, so code still holding
                        // it keeps the old object; the event below lets lists look the profile up
                        // again.
                        profiles.set(index, profile);
                        EventBus.post(new Event(1028, profile));
                    } else {
                        // No event is posted in this branch.
                        profiles.add(profile);
                    }
                }
            }
        });
    }
}
