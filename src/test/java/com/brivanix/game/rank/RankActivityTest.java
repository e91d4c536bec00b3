/*
 * Checks the leaderboard screen against a server that is reset and filled with known players.
 * player signs a user up, and when given a nickname sets it and posts play time in game gi through
 * score, so each named player's points are fixed. The first test reads the three top slots through
 * top and the list rows through the adapter while it pages, refreshes and picks a game. The second
 * test clears the shared game list, opens the page and records the thread each event with what 513
 * is delivered on, which must be the main looper's. position, row and text are small lookups used
 * by the first test.
 */
package com.brivanix.game.rank;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.list.GameRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the leaderboard, with the mend of issue 10 item 19 (fewer than three players). */
@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

    /**
     * Top three and the list (from rank four) come from the server; scrolling to the end loads the next
     * page; a pull reloads; picking a game shows that game's board, here two players in the top slots.
     */
    @Test
    public void topThreeListNextPageRefreshAndGamePicker() throws Exception {
        // a board of known players: the server's users of earlier tests are cleared
        TestSupport.admin("reset", null);
        // Points give the overall order Ann 1000, Bob 900, Cid 800, Dan 700, Eve 600, Fay 0,
        // whether in game 1 or 2.
        String[] a = player("Ann", 1, 1000), b = player("Bob", 2, 900), c = player("Cid", 1, 800);
        player("Dan", 1, 700);
        player("Eve", 2, 600);
        String[] fay = player("Fay", 1, 0);
        // With these 100 nameless users and the six above, 106 users are on the board; once every
        // page is in, the list holds 106 - 3 = 103 rows.
        for (int i = 0; i < 100; i++) {
            player(null, 0, 0);
        }

        RankActivity page = Robolectric.buildActivity(RankActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.rank_list);
        @SuppressWarnings("unchecked")
        BaseListAdapter<UserProfile> rows = (BaseListAdapter<UserProfile>) list.getAdapter();
        // The first page fills 97 list rows; the list starts at rank four, so row 0 is Dan with
        // rank number "4".
        await("first page", () -> rows.getItemCount() == 97);
        assertEquals("Ann Bob Cid", top(page));
        assertEquals("Dan", rows.getItem(0).nickname);
        assertEquals("4", row(list, 0, R.id.rank_no));

        // Scrolling far past the end reaches the last row and makes the page load the next page.
        list.scrollBy(0, 1_000_000);
        await("next page", () -> rows.getItemCount() == 103);

        // 2000 points put Fay above Ann, so after the refresh the top is Fay Ann Bob and Cid moves
        // into the first list row.
        score(fay, 1, 2000);
        SwipeRefreshLayout pull = page.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh acts as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        await("refreshed", () -> top(page).equals("Fay Ann Bob"));
        // A refresh starts over from the first page, so the count is back to 97 rather than 103.
        assertEquals(97, rows.getItemCount());
        assertEquals("Cid", rows.getItem(0).nickname);

        page.findViewById(R.id.options).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView games = picker.findViewById(R.id.game_list);
        @SuppressWarnings("unchecked")
        BaseListAdapter<GameInfo> items = (BaseListAdapter<GameInfo>) games.getAdapter();
        // The picker's games load asynchronously; this waits until game 2 is listed past the first
        // position.
        await("games in the picker", () -> position(items, 2) > 0);
        // Idling lets the RecyclerView lay out its rows, so findViewHolderForAdapterPosition finds
        // a holder to click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        games.findViewHolderForAdapterPosition(position(items, 2)).itemView.performClick();
        // Only Bob and Eve have points in game 2, so the third slot is empty and top ends in a
        // space, leaving no list rows.
        await("game board", () -> top(page).equals("Bob Eve "));
        assertEquals(0, rows.getItemCount());
    }

    /** Issue 18 item 34: the shared game list the page fetches fills on the main thread, where screens read it. */
    @Test
    public void sharedGameListFillsOnTheMainThread() {
        // Emptying the shared list makes the page fetch it again and publish the event being
        // watched.
        GameRepository.games.clear();
        // The subscriber may run on another thread while await reads the list, hence a
        // copy-on-write list.
        List<Thread> filledOn = new CopyOnWriteArrayList<>();
        Disposable watch = EventBus.subject.subscribe(event -> {
            if (event.what == 513) {
                filledOn.add(Thread.currentThread());
            }
        });
        ActivityController<RankActivity> page = Robolectric.buildActivity(RankActivity.class).setup();
        await("game list", () -> !filledOn.isEmpty());
        // Disposed and the page destroyed before the assertion, so later events and the page's
        // work end here.
        watch.dispose();
        page.pause().stop().destroy();
        assertEquals(Looper.getMainLooper().getThread(), filledOn.get(0));
    }

    /**
     * Returns -1 when no game with that id is in the adapter.
     */
    private static int position(BaseListAdapter<GameInfo> items, int gameId) {
        for (int i = 0; i < items.getItemCount(); i++) {
            if (items.getItem(i).id == gameId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins the three nicknames with single spaces, so an empty slot still leaves its separator.
     */
    private static String top(RankActivity page) {
        return text(page.findViewById(R.id.nickname1)) + " " + text(page.findViewById(R.id.nickname2)) + " "
                + text(page.findViewById(R.id.nickname3));
    }

    private static String row(RecyclerView list, int position, int id) {
        // Idles first so rows are laid out and findViewHolderForAdapterPosition returns a holder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return text(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** A user signed up on the server as its own device would, with a nickname and points in game gi. */
    private static String[] player(String nick, int gi, int points) {
        // The random code makes each call sign up a new user; the server's JSON answer gives its
        // uid and cookie.
        JsonObject u = JsonParser.parseString(TestSupport.http("POST", "https://api.gameserver.example/v1/game/users",
                "{\"type\":6,\"code\":\"rank" + UUID.randomUUID() + "\"}")).getAsJsonObject();
        String[] user = {u.get("uid").getAsString(), u.get("cookie").getAsString()};
        // A nameless user gets no nickname and no play time posted.
        if (nick != null) {
            TestSupport.asUser(user[0], user[1], "PUT", "/v1/game/users/profile", "{\"nick\":\"" + nick + "\"}");
            score(user, gi, points);
        }
        return user;
    }

    /** Play time worth that many points in game gi (a point a minute). */
    private static void score(String[] user, int gi, int points) {
        // Time is sent in seconds: 2000 points become 120000.
        TestSupport.asUser(user[0], user[1], "POST", "/v1/game/play", "{\"gi\":" + gi + ",\"time\":" + points * 60 + "}");
    }
}
