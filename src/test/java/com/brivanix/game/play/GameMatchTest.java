package com.brivanix.game.play;

import android.content.Intent;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.network.MatchApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.brivanix.game.TestSupport.admin;
import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.TestSupport.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: GameMatchActivity asks the stand-in server for a peer for a two-player game. */
@RunWith(RobolectricTestRunner.class)
public class GameMatchTest {
    private GameInfo game;

    /** Signs a user in, makes sure another one exists, and sets how long the server waits for a peer. */
    private ActivityController<GameMatchActivity> match(int serverWaitMs) {
        TestSupport.signIn();
        TestSupport.otherUser();
        admin("match?wait=" + serverWaitMs, null);
        for (GameInfo g : MatchApi.api.getGames(0, 30, 0).blockingFirst().gs) {
            if (g.fight) {
                game = g;
            }
        }
        return Robolectric.buildActivity(GameMatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameMatchActivity.class).putExtra("game_info", game)).setup();
    }

    @After
    public void serverWaitBack() {
        admin("match?wait=3000", null);
    }

    @Test
    public void foundPeerStartsTheGameWithIt() {
        GameMatchActivity activity = match(200).get();
        Intent[] next = {null};
        awaitTicking("game start", () -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(GameStartActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(game.id, ((GameInfo) next[0].getSerializableExtra("game_info")).id);
        MatchInfo peer = (MatchInfo) next[0].getSerializableExtra("game_peer");
        assertNotNull(peer.profile.userId);
        assertNotEquals(UserInfo.MINE.userId, peer.profile.userId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeAPeerIsFoundCancelsTheRequest() throws Exception {
        ActivityController<GameMatchActivity> controller = match(2000);
        Thread.sleep(1000); // the request reaches the server and waits there for a peer
        controller.pause().stop().destroy();
        // Past the server's wait: a request left standing would have been matched with the other user.
        Thread.sleep(2500);
        assertTrue("matched after leaving", MatchApi.api.getMatchHistory().blockingFirst().data.isEmpty());
    }

    @Test
    public void noPeerShowsMatchFailed() {
        ActivityController<GameMatchActivity> controller = match(8000);
        String failed = controller.get().getString(R.string.match_failed);
        // The server's wait ends without a peer once the request is taken off its queue.
        await("match_failed", () -> {
            MatchApi.api.cancelMatch(new MatchBean(game.id)).blockingSubscribe(v -> { }, e -> { });
            return failed.equals(ShadowToast.getTextOfLatestToast());
        });
        assertNull(TestSupport.nextStarted());
        assertFalse(controller.get().isFinishing());
    }
}
