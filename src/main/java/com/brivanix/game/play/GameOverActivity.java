/*
 * Shows the outcome of a finished game on a translucent dark background, applies the server's
 * points and rank change to the stored user, and lets the player share, leave or play again.
 * Callers use start, which passes the game id, match info, result code and fight flag and waits
 * for a result. When fight is false, playing again returns RESULT_OK at once. Otherwise it asks
 * the server for a rematch under a ten-second countdown and returns RESULT_OK with the new
 * opponent only if one is found.
 */
package com.brivanix.game.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

public class GameOverActivity extends BaseActivity implements View.OnClickListener {
    private int gameId;
    private TextView playAgainButton;
    private ImageView resultImage;
    private TextView resultText;
    private MatchInfo matchInfo;

    private boolean fight;
    /**
     * Slot 0 holds the rematch request and slot 1 the countdown timer; whichever ends first
     * disposes and clears the other.
     */
    private final Disposable[] subscriptions = new Disposable[2];

    /**
     * result is 0 for a win, 1 for a loss and any other value for a draw; requestCode comes back
     * to the caller with the result.
     */
    public static void start(Activity context, int gameId, MatchInfo info, int result, boolean fight, int requestCode) {
        Intent it = new Intent(context, GameOverActivity.class);
        it.putExtra("gameId", gameId);
        it.putExtra("info", info);
        it.putExtra("result", result);
        it.putExtra("fight", fight);
        context.startActivityForResult(it, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_over);
        getWindow().getDecorView().setBackgroundColor(0xcc000000);
        Intent intent = getIntent();
        gameId = intent.getIntExtra("gameId", 0);
        fight = intent.getBooleanExtra("fight", false);
        playAgainButton = (TextView) findViewById(R.id.play_again);
        resultImage = (ImageView) findViewById(R.id.result_image);
        resultText = (TextView) findViewById(R.id.result_text);
        findViewById(R.id.invite_play).setOnClickListener(this);
        findViewById(R.id.change_game).setOnClickListener(this);
        playAgainButton.setOnClickListener(this);
        matchInfo = (MatchInfo) intent.getSerializableExtra("info");
        int result = intent.getIntExtra("result", 0);
        showResult(result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_play:
                UserAuth.shareRecommend(this);
                break;
            case R.id.change_game:
                finish();
                break;
            case R.id.play_again:
                if (fight) {
                    requestRematch();
                } else {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
        }
    }

    private void showResult(int r) {
        switch (r) {
            case 0:
                resultImage.setImageResource(R.mipmap.win_bg);
                resultText.setBackgroundResource(R.mipmap.win_icon);
                resultText.setText(R.string.win);
                break;
            case 1:
                resultImage.setImageResource(R.mipmap.lose_bg);
                resultText.setBackgroundResource(R.mipmap.lose_icon);
                resultText.setText(R.string.lose);
                break;
            default:
                // Any unknown code is forced to 2, so it indexes the draw entry below.
                r = 2;
                resultImage.setImageResource(R.mipmap.draw_bg);
                resultText.setBackgroundResource(R.mipmap.draw_icon);
                resultText.setText(R.string.draw);
                break;
        }
        // results is indexed 0 win, 1 lose, 2 draw and skipped without a match or if the server sent fewer entries.
        // Points are added, rank is replaced, and both are saved.
        if (matchInfo != null && r < matchInfo.results.length) {
            // With s = 5 the stored points grow by 5 and the label reads +5; zero or negative
            // values such as -3 are shown without a plus sign.
            UserInfo.MINE.profile.points += matchInfo.results[r].s;
            UserInfo.MINE.profile.rank = matchInfo.results[r].d;
            UserAuth.saveUser(this, UserInfo.MINE);

            ((ProgressBar) findViewById(R.id.progress_bar)).setProgress(matchInfo.results[r].p);
            ((TextView) findViewById(R.id.points)).setText(matchInfo.results[r].s > 0 ? "+" + matchInfo.results[r].s : Long.toString(matchInfo.results[r].s));
        }
        ((TextView) findViewById(R.id.rank_name)).setTextColor(UserAuth.getRankColor(UserInfo.MINE.profile.rank));
        ((TextView) findViewById(R.id.rank_name)).setText(UserAuth.getRankName(this, UserInfo.MINE.profile.rank));
        ((TextView) findViewById(R.id.rank_name)).setCompoundDrawablesWithIntrinsicBounds(UserAuth.getMedalIcon(UserInfo.MINE.profile.rank), 0, 0, 0);
    }

    private void requestRematch() {
        // The button stays disabled for the rest of this screen's life, even after a failed
        // rematch; only its text changes.
        playAgainButton.setEnabled(false);
        // Without match info, the request carries an empty user id instead of the opponent's.
        subscriptions[0] = MatchApi.applySchedulers(MatchApi.api.requestMatch(new MatchBean(gameId, matchInfo != null ? matchInfo.profile.userId : ""))).subscribeWith(new MatchObserver<MatchInfo>() {
            @Override
            public void onResult(int error, MatchInfo info) {
                // A reply stops the countdown so it can't overwrite the button text.
                if (subscriptions[1] != null) {
                    subscriptions[1].dispose();
                    subscriptions[1] = null;
                }
                if (info == null || info.profile == null) {
                    playAgainButton.setText(R.string.peer_leave);
                    return;
                }
                // The new opponent goes back in the result intent under game_peer.
                setResult(RESULT_OK, new Intent().putExtra("game_peer", info));
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // interval emits 0 at once and then once a second on the main thread. The button counts
        // down from 10s to 0s over ticks 0 to 10 and gives up at tick 11, about eleven seconds
        // after the request.
        subscriptions[1] = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Long>() {
            final int limit = 10;
            @Override
            public void onNext(Long value) {
                onTick(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @SuppressLint("SetTextI18n")
            public void onTick(Long tick) {
                if (tick > limit) {
                    // Timing out disposes this timer and the pending request, and tells the player
                    // the opponent has left.
                    dispose();
                    subscriptions[1] = null;
                    playAgainButton.setText(R.string.peer_leave);
                    if (subscriptions[0] != null) {
                        subscriptions[0].dispose();
                        subscriptions[0] = null;
                    }
                } else {
                    if (tick == 0) {
                        // The disabled look is set once, on the first tick.
                        playAgainButton.setBackgroundResource(R.drawable.button_disabled);
                    }
                    playAgainButton.setText((limit - tick) + "s");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposes whatever is still running, so no callback touches views after destruction.
        for (Disposable subscription : subscriptions) {
            if (subscription != null) {
                subscription.dispose();
            }
        }
        super.onDestroy();
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
