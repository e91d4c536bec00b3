/*
 * Shows the player's own profile and asks the match service for an opponent in the chosen game. On
 * a match it shows the opponent and, after two seconds, opens the start screen with both the game
 * and the opponent. A failed match only shows a toast and leaves the screen up. matchSubscription
 * is cleared once the reply arrives, and while it is still set, onDestroy cancels the request both
 * on the server and locally.
 */
package com.brivanix.game.play;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchErrorObserver;
import com.brivanix.game.network.MatchObserver;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class GameMatchActivity extends BaseActivity {
    private ImageView peerAvatar, userAvatar;
    private TextView peerNickname, userNickname;
    private Disposable matchSubscription;
    private GameInfo gameInfo;
    private Handler handler;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_match);
        setStatusBarColor(0xff843fe4);
        getWindow().getDecorView().setBackgroundResource(R.drawable.bg_game_match);
        Intent intent = getIntent();
        gameInfo = (GameInfo) intent.getSerializableExtra("game_info");
        peerAvatar = (ImageView) findViewById(R.id.peer_avatar);
        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        peerNickname = (TextView) findViewById(R.id.peer_nickname);
        userNickname = (TextView) findViewById(R.id.user_nickname);

        matchSubscription = MatchApi.applySchedulers(MatchApi.api.requestMatch(new MatchBean(gameInfo.id))).subscribeWith(new MatchObserver<MatchInfo>() {
            @Override
            public void onResult(int error, MatchInfo info) {
                // Cleared first, so onDestroy no longer sends a cancel for a request that has
                // already been answered.
                matchSubscription = null;
                if (info == null || info.profile == null) {
                    Toast.makeText(GameMatchActivity.this, R.string.match_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                peerAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.loadAvatar(peerAvatar, info.profile.avatar, info.profile.gender);
                peerNickname.setText(info.profile.nickname);
                startGame(info);
            }
        });

        ImageLoader.loadAvatar(userAvatar, UserInfo.MINE.profile.avatar, UserInfo.MINE.profile.gender);
        userNickname.setText(UserInfo.MINE.profile.nickname);

        // The peer slot's starting drawable is animated if it supports it; a found match replaces
        // it and switches the scale type to FIT_XY.
        Drawable d = peerAvatar.getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).start();
        }
    }

    private void startGame(final MatchInfo info) {
        // The handler exists only once a match is found, which is why onDestroy checks it for
        // null.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishes before starting the next screen, then stamps the opponent profile with
                // the current time and posts it on the event bus with code 514.
                finish();
                startActivity(new Intent(GameMatchActivity.this, GameStartActivity.class).putExtra("game_info", gameInfo).putExtra("game_peer", info));

                info.profile.time = System.currentTimeMillis();
                EventBus.post(new Event(514, info.profile));
            }
        }, 2000);
    }


    @Override
    protected void onDestroy() {
        if (matchSubscription != null) {
            // The server-side cancel is fire-and-forget on the io scheduler, with errors going to
            // MatchErrorObserver.
            MatchApi.api.cancelMatch(new MatchBean(gameInfo.id)).subscribeOn(Schedulers.io()).subscribe(new MatchErrorObserver());
            matchSubscription.dispose();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
