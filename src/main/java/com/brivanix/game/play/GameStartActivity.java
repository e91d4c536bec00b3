/*
 * Intermediate screen that shows a game's thumbnail and name, then after 200 ms launches
 * GamePlayActivity. It passes along all of its own extras plus the signed-in user's profile and
 * the online voip setting. When that activity returns, it reports play time for non-fight games
 * and closes itself without a transition.
 */
package com.brivanix.game.play;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.GlideHelper;
import com.brivanix.game.R;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.backend.OnlineParams;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.user.UserInfo;

/**
 * 启动游戏的中间跳转界面
 */
public class GameStartActivity extends BaseActivity {

    private View loadingView;
    private ImageView thumbView;
    private TextView nameView;
    private Handler handler;

    private int gameId;

    /**
     * Set only for non-fight games, from the monotonic elapsed clock; 0 means no play time is
     * reported.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_start);
        loadingView = findViewById(R.id.v_loading);
        thumbView = (ImageView) findViewById(R.id.iv_thumb);
        nameView = (TextView) findViewById(R.id.tv_name);
        GameInfo gameInfo = (GameInfo) getIntent().getSerializableExtra("game_info");
        showGameInfo(gameInfo.thumb, gameInfo.name);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startGame();
            }
        }, 200);

        if (!gameInfo.fight) {
            startTime = SystemClock.elapsedRealtime();
        }
        gameId = gameInfo.id;
    }

    private void startGame() {
        Intent intent = new Intent(this, GamePlayActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("game_user", UserInfo.MINE.profile);
        intent.putExtra("voip", OnlineParams.getVoipSetting());
        startActivityForResult(intent, 10000);
        overridePendingTransition(0, 0);
    }

    private void showGameInfo(String thumbUrl, String gameName) {
        loadingView.setVisibility(View.VISIBLE);
        GlideHelper.with(this).load(thumbUrl).into(thumbView);
        nameView.setText(gameName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending launch if this screen is destroyed within the 200 ms delay.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result ends this screen, whatever its codes. Play time is elapsed real time since
        // onCreate: starting at 50000 ms and returning at 170000 ms reports 120000 ms.
        if (startTime > 0) {
            // report play time
            UserAuth.reportPlayTime(this, gameId, SystemClock.elapsedRealtime() - startTime);
        }
        finish();
        overridePendingTransition(0, 0);
    }
}
