/*
 * Drives the game grid on the main screen under Robolectric, signed in, and uses the server's
 * admin controls to fail or delay the first request for the games page. openGrid builds
 * MainActivity and returns its grid, row polls until a laid-out child shows a game's name, and
 * started polls for the next started activity and checks its class. The expected games come
 * straight from MatchApi, so the assertions follow whatever list the server holds. close takes the
 * activity through pause, stop and destroy after each test.
 */
package com.brivanix.game.list;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadManager;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.play.GameMatchActivity;
import com.brivanix.game.play.GameStartActivity;
import com.brivanix.game.util.EmptyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.brivanix.game.TestSupport.admin;
import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.TestSupport.forgetDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the game grid on the main screen's first tab. */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        // main stays null when a test fails before openGrid, so close has nothing to tear down
        // then.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private RecyclerView openGrid() {
        TestSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get().findViewById(R.id.game_list);
    }

    /** The grid's row showing that game's name, once laid out. */
    private static View row(RecyclerView grid, String name) {
        View[] found = {null};
        await("row " + name, () -> {
            // Only children currently attached to the grid are scanned, so a game is found only
            // while its row is laid out.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.name)).getText().toString())) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent started(Class<?> screen) {
        Intent[] found = {null};
        // nextStarted returns null until some activity has been started, so the assignment inside
        // the condition keeps polling until one arrives.
        await(screen.getSimpleName(), () -> (found[0] = TestSupport.nextStarted()) != null);
        assertEquals(screen.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    @Test
    public void failedFirstPageOffersRetryThenGamesLoad() {
        List<GameInfo> games = MatchApi.api.getGames(0, 30, 0).blockingFirst().gs;
        // The next request for the games page fails once with 503, so the first load fails and the
        // retry gets the real list.
        admin("fail?path=/v1/game/show&status=503&count=1", null);
        RecyclerView grid = openGrid();
        ViewGroup content = main.get().findViewById(android.R.id.content);
        EmptyView empty = null;
        // The empty view is not inside the grid but is added among the activity's content
        // children, so it is looked for there.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EmptyView) {
                empty = (EmptyView) content.getChildAt(i);
            }
        }
        // The retry button is the empty view's second child; its text is checked to be sure the
        // right child was taken.
        View retry = empty.getChildAt(1);
        assertEquals(main.get().getString(R.string.empty_retry), ((TextView) retry).getText().toString());
        await("retry", () -> retry.getVisibility() == View.VISIBLE);

        retry.performClick();
        for (GameInfo game : games) {
            row(grid, game.name);
        }
        assertEquals(games.size(), grid.getAdapter().getItemCount());
        // After a successful load the empty view is detached from its parent.
        assertNull(empty.getParent());
    }

    /** Issue 18 item 17: paging away and back while the first page loads lists each game once. */
    @Test
    public void gridRecreatedWhileFirstPageLoadsListsEachGameOnce() {
        List<GameInfo> games = MatchApi.api.getGames(0, 30, 0).blockingFirst().gs;
        // Delaying the first page by 1.5 s keeps it in flight while the grid is paged away and
        // back.
        admin("delay?path=/v1/game/show&ms=1500&count=1", null);
        openGrid();
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        // The grid is looked up again because paging may have replaced its view.
        RecyclerView grid = main.get().findViewById(R.id.game_list);
        for (GameInfo game : games) {
            row(grid, game.name);
        }
        long end = System.currentTimeMillis() + 2000;
        // Waiting 2 s lets the delayed first response arrive; if it added its games again, the
        // count below would exceed the list's size.
        await("the delayed first page", () -> System.currentTimeMillis() > end);
        assertEquals(games.size(), grid.getAdapter().getItemCount());
    }

    /** Also mend 17: a tap joins a download started elsewhere with another GameInfo of that game, and still launches. */
    @Test
    public void tappedGamesDownloadWithProgressThenStartTheirScreen() {
        GameInfo single = null, fight = null;
        // One game of each kind is picked, the last of each kind in the list, and any earlier
        // download of every game is dropped so the taps start fresh downloads.
        for (GameInfo game : MatchApi.api.getGames(0, 30, 0).blockingFirst().gs) {
            forgetDownload(game.url);
            if (game.fight) {
                fight = game;
            } else {
                single = game;
            }
        }
        RecyclerView grid = openGrid();

        View row = row(grid, single.name);
        row.performClick();
        // The row shows its progress bar right after the tap, while the game downloads.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
        Intent start = started(GameStartActivity.class);
        GameInfo game = (GameInfo) start.getSerializableExtra("game_info");
        assertEquals(single.id, game.id);
        assertTrue(DownloadManager.isFileReady(game.gameFilePath));
        // Returning RESULT_CANCELED brings the main screen back in front for the second tap.
        shadowOf(main.get()).receiveResult(start, Activity.RESULT_CANCELED, null);

        // The chat's game panel starts downloads with GameRepository's own GameInfo objects.
        row = row(grid, fight.name);
        for (GameInfo other : MatchApi.api.getGames(0, 30, 0).blockingFirst().gs) {
            if (other.id == fight.id) {
                // The GameInfo here is a separate object for the same game id, so the following
                // tap has to join a download bound to another object.
                GameRepository.bindProgress(null, other);
            }
        }
        row.performClick();
        Intent match = started(GameMatchActivity.class);
        assertEquals(fight.id, ((GameInfo) match.getSerializableExtra("game_info")).id);
    }
}
