/*
 * Exercises the opponents tab, page 1 of MainActivity's pager: the list of past opponents and the
 * search for a user filtered by gender. tab switches the pager and returns the fragment's view,
 * and names reads nicknames straight from the BaseListAdapter rather than from laid-out rows. The
 * first test seeds two matches, then runs a match through GameMatchActivity and expects the latest
 * opponent to move to the front. The second drives the filter dialog and reads the gender from the
 * profile in the ChatActivity intent each search starts, with -2 standing for a failed search.
 */
package com.brivanix.game.chat;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.play.GameMatchActivity;
import com.brivanix.game.play.GameStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the opponents tab (PlayListFragment in MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class OpponentsTabTest {

    private static View tab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // The fragment is found by the pager's tag for page 1, so its view is returned after the
        // switch.
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.makeFragmentTag(R.id.view_pager, 1)).getView();
    }

    @SuppressWarnings("unchecked")
    private static String names(RecyclerView list) {
        // Reading the adapter's items needs no layout, so rows that are not laid out still count.
        BaseListAdapter<UserProfile> users = (BaseListAdapter<UserProfile>) list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < users.getItemCount(); i++) {
            b.append(i > 0 ? " " : "").append(users.getItem(i).nickname);
        }
        return b.toString();
    }

    @Test
    public void historyListedAndTheLatestOpponentMovesFirst() {
        UserInfo me = TestSupport.signIn();
        Peer ann = new Peer("Ann", 1);
        Peer bob = new Peer("Bob", 0);
        // Bob's match comes after Ann's, so he is expected first: "Bob Ann".
        ann.match(me.userId, 1);
        bob.match(me.userId, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = tab(main.get()).findViewById(R.id.user_list);
        await("the history", () -> "Bob Ann".equals(names(list)));

        // A match with Ann: she waits for a player of a game of her own while the app asks for one.
        TestSupport.admin("match?wait=3000", null);
        GameInfo game = new GameInfo();
        // The game id falls between 5000 and 104999.
        game.id = 5000 + new Random().nextInt(100000);
        // Ann's side of the match runs on its own thread, so the test can build GameMatchActivity
        // meanwhile.
        Thread waiting = new Thread(() -> ann.match("", game.id));
        waiting.start();
        main.pause();
        ActivityController<GameMatchActivity> match = Robolectric.buildActivity(GameMatchActivity.class,
                new Intent(main.get(), GameMatchActivity.class).putExtra("game_info", game)).setup();
        TextView peer = match.get().findViewById(R.id.peer_nickname);
        await("matched with Ann", () -> "Ann".equals(peer.getText().toString()));
        // Advancing the main looper's clock by two seconds runs the delayed work that starts
        // GameStartActivity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent start = TestSupport.nextStarted();
        assertEquals(GameStartActivity.class.getName(), start.getComponent().getClassName());
        // The list held by the paused MainActivity must reorder with Ann, the latest opponent, in
        // front.
        await("Ann first", () -> "Ann Bob".equals(names(list)));
        match.pause().stop().destroy();
        main.resume().pause().stop().destroy();
    }

    /** The gender of the user a search finds, as the chat it opens shows; -2 when no chat opens. */
    private static int search(View tab) {
        tab.findViewById(R.id.search).performClick();
        // A one-element array lets the lambda store the started intent, because captured locals
        // must be effectively final.
        Intent[] chat = new Intent[1];
        String failed = tab.getContext().getString(R.string.search_failed);
        // The search ends either in a started chat or in the search_failed toast.
        await("the search", () -> (chat[0] = TestSupport.nextStarted()) != null || failed.equals(ShadowToast.getTextOfLatestToast()));
        if (chat[0] == null) {
            return -2;
        }
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        UserProfile found = (UserProfile) chat[0].getSerializableExtra("profile");
        assertNotNull(found.userId);
        return found.gender;
    }

    private static Dialog filter(View tab) {
        tab.findViewById(R.id.filter).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchFollowsTheConfirmedGenderFilter() {
        TestSupport.signIn();
        new Peer("Fay", 1);
        new Peer("Max", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View tab = tab(main.get());
        // With no filter set, any non-negative gender passes; only -2 fails.
        assertTrue("any gender at first", search(tab) >= 0);

        Dialog filter = filter(tab);
        // The dialog opens with "all" selected.
        assertTrue(filter.findViewById(R.id.all).isSelected());
        filter.findViewById(R.id.female).performClick();
        filter.findViewById(R.id.ok).performClick();
        // After confirming female, the search returns gender 1, the value Fay was created with.
        assertEquals(1, search(tab));

        // Male picked, then the dialog cancelled: the search stays female, and so does the dialog.
        filter = filter(tab);
        assertTrue(filter.findViewById(R.id.female).isSelected());
        filter.findViewById(R.id.male).performClick();
        filter.cancel();
        assertEquals(1, search(tab));
        filter = filter(tab);
        assertTrue(filter.findViewById(R.id.female).isSelected());
        // Confirming while female is still selected leaves the filter unchanged.
        filter.findViewById(R.id.ok).performClick();
        assertEquals(1, search(tab));

        // The next find request is made to fail with status 500, and the toast is reset so an
        // older search_failed toast cannot end the wait early.
        TestSupport.admin("fail?path=/v1/game/users/find&status=500&count=1", null);
        ShadowToast.reset();
        assertEquals(-2, search(tab));
        // A failed search leaves no started chat behind.
        assertNull(TestSupport.nextStarted());
        main.pause().stop().destroy();
    }
}
