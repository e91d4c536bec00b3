/*
 * Drives MainActivity's third pager page, the conversations tab, under Robolectric, and checks its
 * rows through the rows helper, which flattens each laid-out row into nickname, preview and an
 * unread flag. Peers send messages, and each test polls with awaitRows until the rendered string
 * matches. The first test covers ordering, the unread dot clearing after ChatActivity runs,
 * deletion by long press and the friends button. The second takes the tab out of view, adds a
 * friend through SearchActivity, then checks that the friend count and a new conversation still
 * reach the rebuilt view.
 */
package com.brivanix.game.chat;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.IMConversation;
import com.brivanix.game.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Job 12: the conversations tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTabTest {

    /** The rows as shown: "nickname|preview|dot" (dot = 1 when the unread dot shows). */
    private static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // A row that is not laid out or bound has no holder; the fixed marker makes the await
            // keep polling instead of throwing a NullPointerException.
            if (h == null) {
                return "(not laid out)";
            }
            View v = h.itemView;
            // Ann with unread "a1" renders as "Ann|a1|1", and later rows are joined with a comma,
            // giving "Bob|b1|1, Ann|a1|1".
            b.append(i > 0 ? ", " : "").append(((TextView) v.findViewById(R.id.nickname)).getText()).append('|')
                    .append(((TextView) v.findViewById(R.id.message)).getText()).append('|')
                    .append(v.findViewById(R.id.indicator).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return b.toString();
    }

    private static void awaitRows(RecyclerView list, String expected) {
        // Matches the whole joined string, so order, previews and dots are all checked at once.
        await("rows " + expected, () -> expected.equals(rows(list)));
    }

    @Test
    public void rowsNewestFirstWithUnreadDotsOpenDeleteAndFriendsButton() {
        UserInfo me = TestSupport.signIn();
        Peer ann = new Peer("Ann", 1);
        Peer bob = new Peer("Bob", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(2, false);
        RecyclerView list = main.get().findViewById(R.id.chat_list);

        ann.send(me.userId, false, Peer.text("a1"));
        awaitRows(list, "Ann|a1|1");
        bob.send(me.userId, false, Peer.text("b1"));
        awaitRows(list, "Bob|b1|1, Ann|a1|1");
        // Each message moves its sender's row to the top with the latest preview: Ann a1, then Bob
        // above her, then Ann a2 back above Bob.
        ann.send(me.userId, false, Peer.text("a2"));
        awaitRows(list, "Ann|a2|1, Bob|b1|1");

        // Ann's row opens her chat; reading it there clears her dot.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click should start a chat intent whose serialized "profile" extra names Ann.
        Intent open = TestSupport.nextStarted();
        assertEquals(ann.uid, ((UserProfile) open.getSerializableExtra("profile")).userId);
        // Main is paused before ChatActivity is built and resumed afterwards, in lifecycle order;
        // once the chat has run, Ann's dot must read 0 while Bob's stays 1.
        main.pause();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        chat.pause().stop().destroy();
        main.resume();
        awaitRows(list, "Ann|a2|0, Bob|b1|1");

        // A long press deletes Bob's conversation, with its messages.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // The long press opens a dialog, and its delete button removes the row.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        awaitRows(list, "Ann|a2|0");
        // Checks the conversation store as well as the adapter, so no conversation with Bob may
        // remain.
        for (IMConversation conv : ChatManager.conversations) {
            assertNotEquals(bob.uid, conv.getPeerId());
        }
        main.get().findViewById(R.id.friend_list).performClick();
        assertEquals(FriendActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        main.pause().stop().destroy();
        // A fresh chat with Bob after the deletion must show an empty message list, which shows
        // that his stored messages went with the conversation.
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(main.get(), ChatActivity.class)
                .putExtra("profile", bob.profile())).setup();
        assertEquals("no stored history", 0, ((RecyclerView) chat.get().findViewById(R.id.message_list)).getAdapter().getItemCount());
        chat.pause().stop().destroy();
    }

    @Test
    public void friendCountFollowsFriendsAddedWhileTheTabsViewIsGone() {
        UserInfo me = TestSupport.signIn();
        Peer dan = new Peer("Dan", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.view_pager);
        // Visiting page 2 first creates the tab, and its friend counter starts at 0.
        pager.setCurrentItem(2, false);
        assertEquals("0", ((TextView) main.get().findViewById(R.id.friend_info)).getText().toString());
        // Moving to page 0 lets the pager drop the tab's view while keeping the fragment, as the
        // null assertion checks, so the friend added next arrives with no view to update.
        pager.setCurrentItem(0, false);
        // makeFragmentTag gives the tag the pager uses for page 2, so the fragment is found even
        // while off screen.
        Fragment tab = main.get().getSupportFragmentManager().findFragmentByTag(MainActivity.makeFragmentTag(R.id.view_pager, 2));
        assertNull("the tab's view is gone", tab.getView());

        main.pause();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        ((EditText) search.get().findViewById(R.id.editor)).setText(dan.uid);
        search.get().findViewById(R.id.search).performClick();
        View add = search.get().findViewById(R.id.add_friend);
        // The add button only becomes visible once the search result for Dan's uid has been shown.
        await("Dan found", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        // Success is judged by the toast text matching the friend_add_success string.
        await("added", () -> search.get().getString(R.string.friend_add_success).equals(ShadowToast.getTextOfLatestToast()));
        search.pause().stop().destroy();
        main.resume();

        pager.setCurrentItem(2, false);
        // Returning to page 2 rebuilds the view, which must read 1 rather than the stale 0.
        assertEquals("1", ((TextView) main.get().findViewById(R.id.friend_info)).getText().toString());
        // the tab still follows events: a new conversation shows
        dan.send(me.userId, false, Peer.text("hi"));
        // A row for Dan shows that the rebuilt view is still fed by incoming messages.
        awaitRows(main.get().findViewById(R.id.chat_list), "Dan|hi|1");
        main.pause().stop().destroy();
    }
}
