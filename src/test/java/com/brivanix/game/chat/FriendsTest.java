/*
 * Tests the friend list in FriendActivity, the search by id in SearchActivity, and how a friend's
 * changed profile flows through FriendListManager into both the friend list and the conversations
 * tab. Two names helpers turn either a RecyclerView's rows or a profile list into space-joined
 * nicknames, so displayed and stored order compare as one string. The search helper builds
 * SearchActivity from a given intent, types an id, clicks search and waits for either the add
 * button or the not-found prompt. The first test adds friends out of order and expects
 * alphabetical order; the second renames a friend and expects a re-sort, while an unchanged friend
 * is replaced at the same position.
 */
package com.brivanix.game.chat;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.ui.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: the friend list and the search by id. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * The Robolectric application context, used to resolve strings and build intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The nicknames the list shows, in order. */
    private static String names(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Rows without a laid-out holder appear as "?", so a comparison fails and is retried
            // rather than throwing while the list is still binding.
            b.append(i > 0 ? " " : "").append(h == null ? "?" : ((TextView) h.itemView.findViewById(R.id.nickname)).getText());
        }
        return b.toString();
    }

    /**
     * Same format for a profile list such as FriendListManager.friends: Anna, Bert, Carl gives
     * "Anna Bert Carl".
     */
    private static String names(java.util.List<UserProfile> profiles) {
        StringBuilder b = new StringBuilder();
        for (UserProfile p : profiles) {
            b.append(b.length() > 0 ? " " : "").append(p.nickname);
        }
        return b.toString();
    }

    /** Searches the id on SearchActivity; returns it with the result shown. */
    private static ActivityController<SearchActivity> search(Intent intent, String id) {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        ((EditText) search.get().findViewById(R.id.editor)).setText(id);
        search.get().findViewById(R.id.search).performClick();
        View prompt = search.get().findViewById(R.id.prompt);
        View add = search.get().findViewById(R.id.add_friend);
        // Either outcome ends the wait, add_friend for a found user or the prompt for an unknown
        // id; callers then check which one showed.
        await("the result for " + id, () -> add.getVisibility() == View.VISIBLE || prompt.getVisibility() == View.VISIBLE);
        return search;
    }

    @Test
    public void searchByIdAddsFriendsSortedAndMarksKnownIdsAdded() {
        UserInfo me = TestSupport.signIn();
        Peer carl = new Peer("Carl", 0);
        Peer anna = new Peer("Anna", 1);
        Peer bert = new Peer("Bert", 0);
        ActivityController<FriendActivity> friends = Robolectric.buildActivity(FriendActivity.class).setup();
        RecyclerView list = friends.get().findViewById(R.id.friend_list);

        // The friends are added as Carl, Anna, Bert, so the final "Anna Bert Carl" can only come
        // from sorting.
        for (Peer p : new Peer[]{carl, anna, bert}) {
            friends.get().findViewById(R.id.search).performClick();
            // The search button on FriendActivity starts SearchActivity, and that started intent
            // is used here to build it.
            ActivityController<SearchActivity> search = search(TestSupport.nextStarted(), p.uid);
            TextView add = search.get().findViewById(R.id.add_friend);
            assertEquals(p.nick, ((TextView) search.get().findViewById(R.id.nickname)).getText().toString());
            // A stranger's result offers an enabled add button labelled with add_friend.
            assertEquals(app.getString(R.string.add_friend), add.getText().toString());
            assertTrue(add.isEnabled());
            add.performClick();
            search.pause().stop().destroy();
            // Waits for both the toast and the row, so each pass starts from a settled state; the
            // reset stops the next pass from matching this pass's toast.
            await(p.nick + " added", () -> app.getString(R.string.friend_add_success).equals(ShadowToast.getTextOfLatestToast())
                    && names(list).contains(p.nick));
            ShadowToast.reset();
        }
        assertEquals("Anna Bert Carl", names(list));
        // The manager's own list must hold the same order as the displayed rows.
        assertEquals("Anna Bert Carl", names(FriendListManager.friends));

        // The own id and a friend's id are shown as added without asking the server; an unknown id is not found.
        for (String known : new String[]{me.userId, anna.uid}) {
            ActivityController<SearchActivity> search = search(new Intent(app, SearchActivity.class), known);
            TextView add = search.get().findViewById(R.id.add_friend);
            // For both ids the button reads "added" and is disabled.
            assertEquals(app.getString(R.string.added), add.getText().toString());
            assertFalse(add.isEnabled());
            search.pause().stop().destroy();
        }
        // An id with no user shows the prompt, and add_friend stays INVISIBLE rather than GONE.
        ActivityController<SearchActivity> search = search(new Intent(app, SearchActivity.class), "99999999");
        assertEquals(View.VISIBLE, search.get().findViewById(R.id.prompt).getVisibility());
        assertEquals(View.INVISIBLE, search.get().findViewById(R.id.add_friend).getVisibility());
        search.pause().stop().destroy();
        friends.pause().stop().destroy();
    }

    @Test
    public void aFriendsNewNameResortsTheListAndItsConversationRow() {
        UserInfo me = TestSupport.signIn();
        Peer anna = new Peer("Anna", 1);
        Peer bert = new Peer("Bert", 0);
        // The friends are seeded directly through FriendListManager, skipping the search screen;
        // the await holds until both are in the list.
        FriendListManager.addFriend(app, anna.profile());
        FriendListManager.addFriend(app, bert.profile());
        await("two friends", () -> FriendListManager.friends.size() == 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(2, false);
        RecyclerView chats = main.get().findViewById(R.id.chat_list);
        anna.send(me.userId, false, Peer.text("hi"));
        // Anna's conversation row must exist before the rename so the test can later see it
        // renamed.
        await("Anna's conversation", () -> "Anna".equals(names(chats)));
        main.pause();
        ActivityController<FriendActivity> friends = Robolectric.buildActivity(FriendActivity.class).setup();
        RecyclerView list = friends.get().findViewById(R.id.friend_list);
        assertEquals("Anna Bert", names(list));

        // Anna renames herself; her page fetches the profile, whose new key moves her.
        anna.rename("Zoe");
        // friends is sorted by name, so index 0 is Anna before her profile is refetched.
        UserProfile annaFriend = FriendListManager.friends.get(0);
        // Opening her page with the old profile is what makes the app fetch the new one.
        ActivityController<UserInfoActivity> page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("profile", annaFriend)).setup();
        // The single fetch must reach three places: the manager's list, the displayed friend list
        // with Zoe now after Bert, and the conversation row held by the paused MainActivity.
        await("the friend list re-sorted", () -> "Bert Zoe".equals(names(FriendListManager.friends)));
        await("the list shown re-sorted", () -> "Bert Zoe".equals(names(list)));
        await("her conversation row renamed", () -> "Zoe".equals(names(chats)));
        page.pause().stop().destroy();

        // Bert's page finds his key unchanged: he is updated in place.
        UserProfile bertFriend = FriendListManager.friends.get(0);
        page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("profile", bertFriend)).setup();
        // Compares identity, not equality: index 0 must hold a different object, so his refreshed
        // profile replaced the old one at the same position.
        await("Bert's entry refreshed", () -> FriendListManager.friends.get(0) != bertFriend);
        assertEquals("Bert Zoe", names(FriendListManager.friends));
        assertEquals("Bert Zoe", names(list));
        page.pause().stop().destroy();
        friends.pause().stop().destroy();
        // MainActivity was only paused, so it is resumed before teardown to keep the lifecycle
        // order valid.
        main.resume().pause().stop().destroy();
    }
}
