/*
 * One test walks the main screen with a signed-in user: the three tab titles and the look of the
 * chat tab's custom title, the own avatar opening the user page in its own-user form, the unread
 * dot on the chat tab, and back pressed twice to exit. The dot is driven by messages relayed from
 * a second user and is expected to go once the conversation is opened in ChatActivity or deleted
 * through ChatManager. Each dot change is awaited, as the unread count updates after the relay
 * delivers.
 */
package com.brivanix.game.main;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.UnreadCounter;
import com.brivanix.game.ui.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: three tabs, own avatar → own page, the chat tab's unread dot, back twice exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void tabsAvatarUnreadDotAndBackTwice() {
        UserInfo me = TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.view_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.page_game), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.page_play), tabs.getTabAt(1).getText());
        assertEquals(main.getString(R.string.page_chat), tabs.getTabAt(2).getText());
        // the chat tab's own title looks like the others': capitals, their colours selected and not
        TextView chatTitle = tabs.getTabAt(2).getCustomView().findViewById(android.R.id.text1);
        // The games tab uses the standard tab view, so its title is the last TextView among that
        // view's children.
        ViewGroup gamesTab = (ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
        TextView gamesTitle = null;
        for (int i = 0; i < gamesTab.getChildCount(); i++) {
            gamesTitle = gamesTab.getChildAt(i) instanceof TextView ? (TextView) gamesTab.getChildAt(i) : gamesTitle;
        }
        // The chat title's transformation must upper-case it as the standard tabs do.
        assertEquals(main.getString(R.string.page_chat).toUpperCase(Locale.ROOT),
                chatTitle.getTransformationMethod().getTransformation(chatTitle.getText(), chatTitle).toString());
        for (int[] state : new int[][]{{android.R.attr.state_selected}, {}}) {
            // The defaults differ, 0 and 1, so a colour list that lacks either state cannot match
            // by accident.
            assertEquals(gamesTitle.getTextColors().getColorForState(state, 0), chatTitle.getTextColors().getColorForState(state, 1));
        }

        main.findViewById(R.id.avatar).performClick();
        Intent page = TestSupport.nextStarted();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        UserInfoActivity own = Robolectric.buildActivity(UserInfoActivity.class, page).setup().get();
        // Only the user's own page shows the settings button.
        assertEquals("own page", View.VISIBLE, own.findViewById(R.id.settings).getVisibility());

        View dot = tabs.getTabAt(2).getCustomView().findViewById(R.id.indicator);
        // No dot before any message has come.
        assertNotEquals(View.VISIBLE, dot.getVisibility());
        String[] bob = TestSupport.otherUser();
        TestSupport.relayText(bob[1], me.userId, "Bob", "hello");
        await("dot for a new message", () -> dot.getVisibility() == View.VISIBLE);

        // reading it in the chat clears the dot
        UserProfile peer = new UserProfile();
        peer.userId = bob[0];
        peer.nickname = "Bob";
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(main, ChatActivity.class).putExtra("profile", peer)).setup();
        await("dot gone once read", () -> dot.getVisibility() != View.VISIBLE);
        assertEquals(0, UnreadCounter.unread);
        chat.pause().stop().destroy();

        // a new message, then its conversation is deleted unread: the dot goes with it
        TestSupport.relayText(bob[1], me.userId, "Bob", "again");
        await("dot again", () -> dot.getVisibility() == View.VISIBLE);
        // Deleting the conversation without reading it must take its unread count with it.
        ChatManager.deleteConversation(ChatManager.getConversation(bob[0]));
        await("dot gone with the conversation", () -> dot.getVisibility() != View.VISIBLE);

        main.onBackPressed();
        // The first back only shows the exit prompt; the second finishes the activity.
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.prompt_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
