/*
 * Robolectric tests of ChatActivity against a second user that Peer simulates through the server's
 * message relay. They cover sending text and picked images, game invitation cards with their
 * accept, reject and expire answers, deleting messages, and paging in older history. Each test
 * signs in through TestSupport, opens the chat with chat(), drives it by clicks and scrolls, and
 * reads the rows from the screen's MessageAdapter. What the peer receives comes from Peer.receive,
 * while what it sends arrives through the chat SDK in the background, so checks on incoming data
 * poll with await. Leaving the screen with pause, stop and destroy has an effect of its own:
 * unanswered cards are sent out as expired.
 */
package com.brivanix.game.chat;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.IMConversation;
import com.brivanix.game.im.IMMessage;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.im.data.IMTimeItem;
import com.brivanix.game.play.GameStartActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import java.util.ArrayList;

import javax.imageio.ImageIO;

import me.wangyi.imagepicker.ImagePickerActivity;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the chat screen, with a second user simulated over the stand-in server's relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Builds ChatActivity with the peer's UserProfile in the "profile" extra and runs it through
     * setup().
     */
    private static ActivityController<ChatActivity> chat(UserProfile peer) {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("profile", peer)).setup();
    }

    /**
     * The adapter behind the message list; its rows also include time separators and cards.
     */
    private static MessageAdapter rows(ChatActivity chat) {
        return (MessageAdapter) ((RecyclerView) chat.findViewById(R.id.message_list)).getAdapter();
    }

    /**
     * Gives null for rows whose first item is not text, such as time rows, images and game cards.
     */
    private static String text(IMMessage row) {
        return row.getItem(0) instanceof IMTextItem ? ((IMTextItem) row.getItem(0)).text : null;
    }

    /**
     * Only the first element of the relayed "msg.elems" array is read, since every message sent
     * here carries one element.
     */
    private static JsonObject elem(JsonObject relayed) {
        return relayed.getAsJsonObject("msg").getAsJsonArray("elems").get(0).getAsJsonObject();
    }

    @Test
    public void sendsTextAndShowsTheRelayedAnswer() {
        UserInfo me = TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        ActivityController<ChatActivity> c = chat(pia.profile());
        assertEquals("Pia", ((TextView) c.get().findViewById(R.id.peer_nickname)).getText().toString());
        EditText editor = c.get().findViewById(R.id.editor);
        View send = c.get().findViewById(R.id.send);
        // Text that is only spaces must leave the send button disabled, so the check works on
        // trimmed text.
        editor.setText("   ");
        assertFalse("blank text cannot be sent", send.isEnabled());
        editor.setText("  hello Pia ");
        // "  hello Pia " is sent trimmed, arriving as "hello Pia", and the editor is cleared
        // afterwards.
        send.performClick();
        assertEquals("", editor.getText().toString());

        JsonObject got = pia.receive();
        // The relay reports the sender as "y" followed by the user id.
        assertEquals("y" + me.userId, got.get("from").getAsString());
        assertEquals("text", elem(got).get("type").getAsString());
        assertEquals("hello Pia", elem(got).get("text").getAsString());

        pia.send(me.userId, false, Peer.text("hi back"));
        MessageAdapter rows = rows(c.get());
        // Two rows: the own message first, then the answer.
        await("the answer", () -> rows.getItemCount() == 2);
        assertEquals("hello Pia", text(rows.getItem(0)));
        assertTrue(rows.getItem(0).isSelf());
        assertEquals("hi back", text(rows.getItem(1)));
        assertFalse(rows.getItem(1).isSelf());
        c.pause().stop().destroy();
    }

    /** Two pictures picked at once reach the peer as two image messages. */
    @Test
    public void sendsTwoPickedImagesInThreeSizes() throws Exception {
        TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        ActivityController<ChatActivity> c = chat(pia.profile());
        // 1000×800 taken 1 s ago and 500×400 taken 2 s ago, so in the picker's newest-first order
        // the big picture comes first.
        File big = photo("big.png", 1000, 800, 1000);
        File small = photo("small.png", 500, 400, 2000);
        // The picker needs this permission to list the DCIM pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the picker (stand-in, newest first): tap both images, then OK
        c.get().findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
        ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class, pick.intent).setup();
        // The picker's views are reached by child index: child 1 of the root is the grid, and
        // child 1 of child 0 is the OK button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(1);
        await("the picker's images", () -> grid.getAdapter().getCount() == 2);
        // performItemClick(view, position, id) taps positions 0 and 1, that is both pictures.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        // The picker's result is delivered to the chat by hand, which then sends the images in the
        // order they were picked.
        shadowOf(c.get()).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();

        assertEquals(big.getPath(), ((IMImageItem) rows(c.get()).getItem(0).getItem(0)).path);
        assertEquals(small.getPath(), ((IMImageItem) rows(c.get()).getItem(1).getItem(0)).path);
        // Big: 1000 px wide, scaled to a 720 px large and a 198 px thumbnail. Small: 500 px, kept
        // at 500 px for the large and also 198 px for the thumbnail.
        assertImage(elem(pia.receive()), big, 720, 198);
        assertImage(elem(pia.receive()), small, 500, 198);
        c.pause().stop().destroy();
    }

    /**
     * Writes a blank RGB PNG into DCIM on external storage and backdates its modification time by
     * age ms, which controls where the picker places it.
     */
    private static File photo(String name, int width, int height, long age) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", photo);
        photo.setLastModified(System.currentTimeMillis() - age);
        return photo;
    }

    /** An image element: the original's bytes, then the large and the thumbnail at their longest sides. */
    private static void assertImage(JsonObject image, File photo, int large, int thumbnail) throws Exception {
        assertEquals("image", image.get("type").getAsString());
        JsonArray urls = image.getAsJsonArray("images");
        assertEquals("original, large, thumbnail", 3, urls.size());
        // The first URL must serve the picked file unchanged, byte for byte.
        try (InputStream in = new URL(urls.get(0).getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        // Width stands for the longest side because both test pictures are wider than tall.
        assertEquals(large, ImageIO.read(new URL(urls.get(1).getAsString())).getWidth());
        assertEquals(thumbnail, ImageIO.read(new URL(urls.get(2).getAsString())).getWidth());
    }

    /** Opens the game panel and taps its first game (downloaded first if needed), which shares a card. */
    private static IMMessage shareGame(ChatActivity chat) {
        chat.findViewById(R.id.game).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.games_layout).getVisibility());
        ViewPager pager = chat.findViewById(R.id.game_pager);
        // findViewHolderForAdapterPosition returns null until a row is laid out, so the wait lasts
        // until the panel's first game is on screen.
        await("the game panel", () -> pager.getChildCount() > 0
                && ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0) != null);
        // The count before the tap gives the index the new card will take.
        int before = rows(chat).getItemCount();
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        await("the shared card", () -> rows(chat).getItemCount() > before);
        IMMessage card = rows(chat).getItem(before);
        assertTrue(card.isSelf() && card.getItem(0) instanceof IMGameItem);
        return card;
    }

    /** The status a card's row shows ("" while it counts down). */
    private static String status(ChatActivity chat, IMMessage card) {
        RecyclerView list = chat.findViewById(R.id.message_list);
        // Waits until the card's row is bound; callers also rely on this to wait without using the
        // result.
        await("the card's row", () -> list.findViewHolderForAdapterPosition(rows(chat).indexOf(card)) != null);
        TextView status = list.findViewHolderForAdapterPosition(rows(chat).indexOf(card)).itemView.findViewById(R.id.status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    @Test
    public void invitationAcceptedByThePeerGoesToTheMatch() {
        UserInfo me = TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        ActivityController<ChatActivity> c = chat(pia.profile());
        IMMessage card = shareGame(c.get());

        // Pia's app shows the card and accepts it: status 1 for the card's id, sent online.
        JsonObject got = pia.receive();
        // Peer.gameItem takes the card's game element from the relayed message; a new invitation
        // carries status 0.
        JsonObject invite = Peer.gameItem(got);
        assertEquals(0, invite.get("status").getAsInt());
        // The answer points at the relayed id of the own card with status 1, accepting it.
        pia.send(me.userId, true, Peer.game(invite.getAsJsonObject("info"), got.get("id").getAsString(), 1));

        // The answer is added to the own card as its second item rather than as a new row.
        await("the answer on the own card", () -> card.getItemCount() == 2);
        assertEquals(c.get().getString(R.string.accepted), status(c.get(), card));
        Intent[] start = new Intent[1];
        await("GameStartActivity", () -> (start[0] = TestSupport.nextStarted()) != null);
        assertEquals(GameStartActivity.class.getName(), start[0].getComponent().getClassName());
        assertEquals(pia.uid, ((MatchInfo) start[0].getSerializableExtra("game_peer")).profile.userId);
        assertEquals(invite.getAsJsonObject("info").get("id").getAsInt(), ((GameInfo) start[0].getSerializableExtra("game_info")).id);
        // The match screen gets the peer's profile, the shared game's id and fromChat set to true.
        assertTrue(start[0].getBooleanExtra("fromChat", false));

        // Leaving does not tell Pia the accepted card expired: the next thing she gets is the text.
        c.pause().stop().destroy();
        c = chat(pia.profile());
        ((EditText) c.get().findViewById(R.id.editor)).setText("see you");
        c.get().findViewById(R.id.send).performClick();
        // Nothing sits before the text in the peer's inbox, so destroying the screen sent no
        // status for the accepted card.
        assertEquals("text", elem(pia.receive()).get("type").getAsString());
        c.pause().stop().destroy();
    }

    @Test
    public void rejectionsBothWaysAndAnUnansweredCardExpiresOnLeaving() {
        UserInfo me = TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        ActivityController<ChatActivity> c = chat(pia.profile());
        ChatActivity chat = c.get();

        // Pia invites: her card offers accept and reject; rejecting answers her card's id with status 2.
        JsonObject game = JsonParser.parseString(TestSupport.http("GET", "https://api.gameserver.example/v1/game/show?page=0&pageSize=50&type=2", null))
                .getAsJsonObject().getAsJsonArray("gs").get(0).getAsJsonObject();
        // An empty message id and status 0 make a fresh invitation; send returns its relayed id,
        // which the rejection must quote.
        String id = pia.send(me.userId, false, Peer.game(game, "", 0));
        await("Pia's card", () -> rows(chat).getItemCount() == 1);
        IMMessage hers = rows(chat).getItem(0);
        // Called only to wait until the card's row is bound.
        status(chat, hers);
        View row = ((RecyclerView) chat.findViewById(R.id.message_list)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.accept).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        assertEquals(chat.getString(R.string.rejected), status(chat, hers));
        JsonObject answer = Peer.gameItem(pia.receive());
        assertEquals(id, answer.get("msgId").getAsString());
        // 2 marks a rejection, next to 1 for an acceptance and 3 for an expiry below.
        assertEquals(2, answer.get("status").getAsInt());

        // Pia rejects the own card: it shows so, and no game starts.
        IMMessage mine = shareGame(chat);
        JsonObject got = pia.receive();
        pia.send(me.userId, true, Peer.game(Peer.gameItem(got).getAsJsonObject("info"), got.get("id").getAsString(), 2));
        await("the answer on the own card", () -> mine.getItemCount() == 2);
        assertEquals(chat.getString(R.string.rejected), status(chat, mine));
        // A rejected card must not start the match screen.
        assertNull(TestSupport.nextStarted());

        // A card still unanswered when the chat is left is closed as expired.
        shareGame(chat);
        got = pia.receive();
        // Destroying the chat while this third card is unanswered sends it to the peer with status
        // 3.
        c.pause().stop().destroy();
        answer = Peer.gameItem(pia.receive());
        assertEquals(got.get("id").getAsString(), answer.get("msgId").getAsString());
        assertEquals(3, answer.get("status").getAsInt());
    }

    /** Deleting the only message empties the history; a further delete on that conversation must not fail. */
    @Test
    public void deletingTheOnlyMessageLeavesAnEmptyConversation() {
        UserInfo me = TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        ActivityController<ChatActivity> c = chat(pia.profile());
        pia.send(me.userId, false, Peer.text("only"));
        MessageAdapter rows = rows(c.get());
        await("the message", () -> texts(rows).endsWith("only"));
        IMMessage only = rows.getItem(rows.getItemCount() - 1);
        // onResult receives the row directly, and the asserts that follow show it removes the
        // message from the stored conversation.
        c.get().onResult(2, 0, only);
        IMConversation conv = ChatManager.getConversation(pia.uid);
        assertNull(conv.getLastMessage());
        conv.deleteMessage(only);
        assertNull(conv.getLastMessage());
        c.pause().stop().destroy();
    }

    /** Text rows in order, time rows as "T". */
    private static String texts(MessageAdapter rows) {
        // For rows time, "a" and an image the result is "T a ?".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getItemCount(); i++) {
            String t = text(rows.getItem(i));
            b.append(i > 0 ? " " : "").append(t != null ? t : rows.getItem(i).getItem(0) instanceof IMTimeItem ? "T" : "?");
        }
        return b.toString();
    }

    @Test
    public void scrollingUpPagesInOlderHistoryUnderOneTimeRowAndDeletes() {
        UserInfo me = TestSupport.signIn();
        Peer pia = new Peer("Pia", 1);
        // Shifts the server clock back an hour so the twelve messages are an hour old; the finally
        // block resets it even if a send fails.
        TestSupport.admin("clock?shift=-3600", null);
        try {
            for (int i = 1; i <= 12; i++) {
                pia.send(me.userId, false, Peer.text("m" + i));
            }
        } finally {
            TestSupport.admin("clock?shift=0", null);
        }
        await("the hour-old history", () -> {
            // Iterates over a copy, since the SDK may add conversations while the loop runs.
            for (IMConversation conv : new ArrayList<>(ChatManager.conversations)) {
                if (conv.getPeerId().equals(pia.uid) && conv.getLastMessage() != null) {
                    return "m12".equals(text(conv.getLastMessage()));
                }
            }
            return false;
        });

        ActivityController<ChatActivity> c = chat(pia.profile());
        MessageAdapter rows = rows(c.get());
        // 11 rows are one time row plus the ten newest messages, m3 to m12.
        await("the first page", () -> rows.getItemCount() == 11);
        assertEquals("T m3 m4 m5 m6 m7 m8 m9 m10 m11 m12", texts(rows));
        RecyclerView list = c.get().findViewById(R.id.message_list);
        // Scrolling far up reaches the top of the list, which loads the older page.
        list.scrollBy(0, -100000);
        await("the older page", () -> rows.getItemCount() > 11);
        String all = texts(rows);
        assertEquals("m1..m12 in order", "m1 m2 m3 m4 m5 m6 m7 m8 m9 m10 m11 m12", all.replace("T ", ""));
        // 13 = 12 messages + 1 time row: m1 and m2 fall within minutes of the rest, so no second
        // time row is added.
        assertEquals("one time row: the older page is minutes from it, " + all, 13, rows.getItemCount());

        // A long press deletes m1, here and in the stored history.
        list.scrollToPosition(0);
        await("m1's row", () -> list.findViewHolderForAdapterPosition(0) != null);
        // The assert that follows shows the long press on position 0 targets m1.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals("m2 m3 m4 m5 m6 m7 m8 m9 m10 m11 m12", texts(rows).replace("T ", ""));
        c.pause().stop().destroy();

        c = chat(pia.profile());
        MessageAdapter again = rows(c.get());
        // The first page is again a time row plus m3 to m12; the older page now adds only m2,
        // giving 12 rows and showing the delete was stored.
        await("the first page again", () -> again.getItemCount() == 11);
        ((RecyclerView) c.get().findViewById(R.id.message_list)).scrollBy(0, -100000);
        await("the rest", () -> again.getItemCount() == 12);
        assertEquals("m2 m3 m4 m5 m6 m7 m8 m9 m10 m11 m12", texts(again).replace("T ", ""));
        c.pause().stop().destroy();
    }
}
