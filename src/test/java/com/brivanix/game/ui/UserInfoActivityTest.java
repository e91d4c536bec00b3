/*
 * Robolectric tests of the user page, one for the own profile and one for another user's. Each
 * drives the UI and then checks the server's view of the same data through JSON calls made outside
 * the app. `friendMemo` and `serverPhotos` read the friend list and profile photos back from the
 * server, and they are polled with `await` because uploads and friend changes finish
 * asynchronously. `items` snapshots the photo adapter, trailing add-slot `null` included.
 * `clickItem` lets the main looper lay out the grid before it taps a cell.
 */
package com.brivanix.game.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.rank.RankActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.wangyi.imagepicker.ImagePickerActivity;

import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.ui.UiSupport.download;
import static com.brivanix.game.ui.UiSupport.enter;
import static com.brivanix.game.ui.UiSupport.image;
import static com.brivanix.game.ui.UiSupport.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14 (user page) with the mends of issue 10 item 20. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Own page: a profile still missing its birthday is fetched and stays the own page with its add
     * slot (mend 20c); two picked photos upload in pick order and the grid holds their URLs (20a); deleting
     * one uploaded in this visit removes it on the server (20b); rank, settings and the editor open.
     */
    @Test
    public void ownPagePhotosRankSettingsAndEditor() throws Exception {
        UserInfo me = TestSupport.signIn();
        // With the birthday removed the signed-in profile counts as incomplete, so opening the
        // page must fetch the profile again.
        me.profile.birthday = null;
        UserProfile incomplete = me.profile;
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Compares by identity: the fetch installs a new profile object, so any replacement of
        // `incomplete` means the fetch landed.
        await("own profile fetched", () -> UserInfo.MINE.profile != incomplete);
        RecyclerView gallery = page.findViewById(R.id.gallery);
        @SuppressWarnings("unchecked")
        BaseListAdapter<String> photos = (BaseListAdapter<String>) gallery.getAdapter();
        // A single `null` item is the add slot; the own page keeps it even when there are no
        // photos yet.
        assertEquals(Arrays.asList((String) null), items(photos));

        ShadowActivity shadow = shadowOf(page);
        page.findViewById(R.id.rank).performClick();
        assertEquals(RankActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.settings).performClick();
        // Settings and the profile editor are started for a result, unlike rank.
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        page.findViewById(R.id.user_info).performClick();
        assertEquals(ProfileActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a big photo first, so that uploads finishing out of order would show
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Random pixels keep the PNGs from compressing well: 400x400 makes a far larger upload
        // than 8x8, so the big one would finish last if uploads were not kept in pick order.
        File big = image(new File(pictures, "big.png"), 400), small = image(new File(pictures, "small.png"), 8);
        // Position 0 is still the add slot here, so the tap opens the image picker.
        clickItem(gallery, 0);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<me.wangyi.imagepicker.b.b> picked = new ArrayList<>();
        picked.add(new me.wangyi.imagepicker.b.b(big.getPath()));
        picked.add(new me.wangyi.imagepicker.b.b(small.getPath()));
        // The picker result lists big then small under "extra_image_list"; that order is what the
        // grid and server must keep.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_image_list", picked));
        await("photos uploaded", () -> app.getString(R.string.picture_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        String first = photos.getItem(0), second = photos.getItem(1);
        // Two photos followed by the add slot: [first, second, null].
        assertNull(photos.getItem(2));
        // Byte comparison of each downloaded URL proves first is the big file and second the small
        // one, not just that two uploads happened.
        assertArrayEquals(Files.readAllBytes(big.toPath()), download(first));
        assertArrayEquals(Files.readAllBytes(small.toPath()), download(second));
        await("photos on the server", () -> serverPhotos(me.userId).equals(Arrays.asList(first, second)));

        // Position 0 is now the big photo, so the tap opens its dialog with a delete action
        // instead of the picker.
        clickItem(gallery, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // The grid drops the photo at once, before the server confirms, leaving [second, null].
        assertEquals(Arrays.asList(second, null), items(photos));
        await("photo deleted on the server", () -> serverPhotos(me.userId).equals(Arrays.asList(second)));
    }

    /** Another user's page: say hi opens the chat; add friend, remark (one letter refused) and delete reach the server. */
    @Test
    public void anotherUsersPageFriendRemarkAndDelete() {
        UserInfo me = TestSupport.signIn();
        String other = TestSupport.otherUser()[0];
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(app, UserInfoActivity.class).putExtra("profile", new UserProfile(other))).setup().get();
        View add = page.findViewById(R.id.add_friend), sayHi = page.findViewById(R.id.say_hi),
                challenge = page.findViewById(R.id.challenge);
        // A stranger's page offers add friend and say hi, hides challenge, and has no settings
        // entry.
        assertTrue(add.isShown() && sayHi.isShown() && !challenge.isShown());
        assertFalse(page.findViewById(R.id.settings).isShown());
        // a profile without an id, as a guest's, compares with another user's and differs
        assertFalse(new UserProfile().equals(new UserProfile(other)));

        sayHi.performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the other user's `UserProfile` as the serializable "profile"
        // extra.
        assertEquals(other, ((UserProfile) chat.getSerializableExtra("profile")).userId);

        add.performClick();
        // Once the user is a friend the buttons swap: challenge shows, add and say hi hide.
        await("friend added", () -> challenge.isShown() && !add.isShown() && !sayHi.isShown());
        assertEquals(app.getString(R.string.friend_add_success), ShadowToast.getTextOfLatestToast());
        // A new friend has no memo yet, so `friendMemo` returns `null` rather than the
        // `NOT_A_FRIEND` sentinel.
        assertEquals(null, friendMemo(me, other));

        page.findViewById(R.id.edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remark).performClick();
        // A one-letter remark is refused: `enter` returns true because the dialog stays open, and
        // the too-short toast appears.
        assertTrue(enter("Z"));
        assertEquals(app.getString(R.string.tips_text_short), ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed, so " Buddy " is saved as "Buddy", the dialog closes and
        // the page shows the remark in place of the nickname.
        assertFalse(enter(" Buddy "));
        assertEquals("Buddy", ((TextView) page.findViewById(R.id.nickname)).getText().toString());
        await("remark on the server", () -> "Buddy".equals(friendMemo(me, other)));

        page.findViewById(R.id.edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        await("friend deleted", () -> add.isShown() && sayHi.isShown() && !challenge.isShown());
        // An identity check is enough, because `friendMemo` returns this very constant when the
        // uid is missing from the list.
        await("deleted on the server", () -> friendMemo(me, other) == NOT_A_FRIEND);
    }

    /**
     * Sentinel kept apart from `null`, which means a friend without a memo.
     */
    private static final String NOT_A_FRIEND = "(not a friend)";

    /** The memo ("m", the nickname when none) of friend uid in me's friend list on the server. */
    private static String friendMemo(UserInfo me, String uid) {
        // Reads the friend list as this user, with their id and cookie; entries in "fs" carry the
        // uid in "u" and the memo in "m".
        JsonObject list = JsonParser.parseString(TestSupport.asUser(me.userId, me.cookie, "GET", "/v1/game/users/friends", null))
                .getAsJsonObject();
        for (JsonElement f : list.getAsJsonArray("fs")) {
            if (f.getAsJsonObject().get("u").getAsString().equals(uid)) {
                JsonElement m = f.getAsJsonObject().get("m");
                // A missing "m" and a JSON `null` both count as no memo.
                return m == null || m.isJsonNull() ? null : m.getAsString();
            }
        }
        return NOT_A_FRIEND;
    }

    private static List<String> serverPhotos(String uid) {
        List<String> out = new ArrayList<>();
        // "ps" holds the profile's photo URLs in server order, which the tests compare with pick
        // order.
        profile(uid).getAsJsonArray("ps").forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<String> items(BaseListAdapter<String> adapter) {
        // Collects every adapter item, including the trailing `null` add slot, so list equality
        // checks the slot as well.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            out.add(adapter.getItem(i));
        }
        return out;
    }

    private static void clickItem(RecyclerView list, int position) {
        // Runs pending main-looper work for 100 ms so the RecyclerView has laid out its cells;
        // otherwise the view holder lookup could return `null` and the click would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
