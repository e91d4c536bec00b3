/*
 * Page of UserProfile entries returned by getRank, with a hasMore flag for paging by offset and
 * limit.
 */
package com.brivanix.game.data;

import com.brivanix.game.data.user.UserProfile;

import java.util.List;

public class RankInfo {
    public boolean hasMore;
    public List<UserProfile> data;
}
