/*
 * Opens GameOverActivity through the over helper with the extras its start method uses: game id 2,
 * an optional MatchInfo, a result code and whether the round is two-player. A two-player win,
 * matched on the server between the signed-in user and a second user, must add the first result's
 * s to the user's points and set rank to its d, in memory, on screen and in the saved preferences.
 * Play again then finishes with RESULT_OK and a MatchInfo naming the same peer. A rematch against
 * a peer no longer there keeps the screen open with a message on the button. Single-player rounds
 * carry no MatchInfo: play again returns RESULT_OK, change game RESULT_CANCELED.
 */
package com.brivanix.game.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.PointsInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.util.PrefUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: GameOverActivity, as GamePlayActivity opens it (GameOverActivity.start's extras). */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {
    /**
     * Passed as "gameId" and used for the match request, so the rematch is asked for the same
     * game.
     */
    private static final int GAME = 2;

    /**
     * The result codes, as the assertions check them: 0 shows win, 1 lose, 2 draw.
     */
    private static GameOverActivity over(MatchInfo info, int result, boolean fight) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOverActivity.class)
                .putExtra("gameId", GAME).putExtra("info", info).putExtra("result", result).putExtra("fight", fight);
        return Robolectric.buildActivity(GameOverActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fightWinSavesPointsAndRankAndPlayAgainGetsARematch() {
        UserInfo me = TestSupport.signIn();
        String peer = TestSupport.otherUser()[0];
        // The server's answer to the match request carries the results array; the test expects the
        // screen to apply the first entry for result 0.
        MatchInfo info = MatchApi.api.requestMatch(new MatchBean(GAME, peer)).blockingFirst();
        PointsInfo win = info.results[0];
        long points = me.profile.points;
        // Rank starts at win.d + 3 so the later equality with win.d proves the screen overwrote
        // it.
        me.profile.rank = win.d + 3;

        GameOverActivity over = over(info, 0, true);
        assertEquals(over.getString(R.string.win), text(over, R.id.result_text));
        // The points view shows a plus sign and s, e.g. s = 5 shows "+5".
        assertEquals("+" + win.s, text(over, R.id.points));
        assertEquals(points + win.s, me.profile.points);
        assertEquals(win.d, me.profile.rank);
        // Parses the user stored under pref_app/user_info with Gson, proving the new points and
        // rank were written out, not only held in memory.
        UserInfo saved = new Gson().fromJson(PrefUtils.getString(over, "pref_app", "user_info", null), UserInfo.class);
        assertEquals(points + win.s, saved.profile.points);
        assertEquals(win.d, saved.profile.rank);

        over.findViewById(R.id.play_again).performClick();
        // The rematch goes to the server, so the test polls until the screen finishes.
        await("rematch", over::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(over).getResultCode());
        // The returned game_peer must name the same user, so the caller can start the rematch with
        // it.
        assertEquals(peer, ((MatchInfo) shadowOf(over).getResultIntent().getSerializableExtra("game_peer")).profile.userId);
    }

    @Test
    public void rematchWithAPeerGoneSaysSo() {
        TestSupport.signIn();
        MatchInfo gone = new MatchInfo();
        // The string given to the profile is made unique with System.nanoTime on each run, so it
        // matches no user signed up earlier.
        gone.profile = new UserProfile("nobody" + System.nanoTime());
        gone.results = new PointsInfo[0]; // the server sent no results: nothing is applied
        GameOverActivity over = over(gone, 1, true);
        over.findViewById(R.id.play_again).performClick();
        // The refusal shows as the play_again button's text turning into peer_leave, with the
        // screen left open.
        await("answer", () -> over.getString(R.string.peer_leave).equals(text(over, R.id.play_again)));
        assertFalse(over.isFinishing());
    }

    /** Also mend 1: a single-player round ends with no MatchInfo. */
    @Test
    public void singleGameOverOffersReplayChangeOfGameAndInvite() {
        Context app = RuntimeEnvironment.getApplication();
        // Points are read before and compared after, so a round without MatchInfo must leave them
        // unchanged.
        long points = UserInfo.MINE.profile.points;
        GameOverActivity over = over(null, 1, false);
        assertEquals(app.getString(R.string.lose), text(over, R.id.result_text));
        assertEquals(points, UserInfo.MINE.profile.points);

        over.findViewById(R.id.invite_play).performClick();
        // invite_play opens a picker dialog; choosing a target there must end in the share_success
        // toast.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.weibo).performClick();
        await("share", () -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));

        over.findViewById(R.id.play_again).performClick();
        // Single-player play again sets its result at once, so no polling is needed here.
        assertEquals(Activity.RESULT_OK, shadowOf(over).getResultCode());
        assertEquals(true, over.isFinishing());

        GameOverActivity other = over(null, 2, false);
        assertEquals(app.getString(R.string.draw), text(other, R.id.result_text));
        other.findViewById(R.id.change_game).performClick();
        assertEquals(true, other.isFinishing());
        // change_game finishes with RESULT_CANCELED, which lets the caller tell it apart from play
        // again.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
