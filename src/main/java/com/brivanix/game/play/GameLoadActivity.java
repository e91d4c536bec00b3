package com.brivanix.game.play;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadJob;

/**
 * Downloads the game under a 20-second countdown, then opens GameStartActivity with the downloaded
 * file.
 */
public class GameLoadActivity extends BaseActivity implements DownloadJob.JobListener {

    private TextView countdownView;
    private GameInfo gameInfo;
    private DownloadJob downloader;
    private Handler handler;
    private int countdown = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowMode(0xff843fe4);
        setContentView(R.layout.activity_game_load);
        countdownView = (TextView) findViewById(R.id.tv_time);
        handler = new Handler();
        gameInfo = (GameInfo) getIntent().getSerializableExtra("game_info");
        downloader = new DownloadJob(gameInfo.url, gameInfo.name, gameInfo.id + ".zip", gameInfo.thumb, this);
        downloader.start();
        handler.post(countdownTask);
    }

    @Override
    public int onTaskAdded(int progress) {
        return 0;
    }

    @Override
    public int onFinished(boolean ok, final String file) {
        if (!ok) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GameLoadActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // After a 1-second delay, the countdown is stopped and this screen closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gameInfo.gameFilePath = file;
                    startActivity(new Intent(GameLoadActivity.this, GameStartActivity.class).putExtra("game_info", gameInfo));
                    handler.removeCallbacks(countdownTask);
                    finish();
                }
            }, 1000);
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // Cancels the download and drops pending posts, so a delayed start cannot fire after this
        // activity is gone.
        downloader.cancel(false);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Stops at zero. Reaching zero does not cancel the download.
            if (countdown > 0) {
                countdown--;
                countdownView.setText(getString(R.string.game_loading, countdown));
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };
}
