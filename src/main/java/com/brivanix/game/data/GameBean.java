/*
 * Page of GameInfo entries returned by getGames, plus a hasMore flag for paging.
 */
package com.brivanix.game.data;

import java.util.List;

public class GameBean {
    public List<GameInfo> gs;
    public boolean hasMore;


}
