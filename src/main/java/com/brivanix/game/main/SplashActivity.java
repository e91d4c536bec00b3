/*
 * Splash screen at cold start: it asks for runtime permissions and, once BaseActivity reports them
 * ready through onPermissionsReady, routes onward after 1.5 seconds. Guests go to LoginActivity
 * for a result and others go to MainActivity. Meanwhile it starts the update downloader, the job
 * worker, analytics and the online parameter fetch.
 */
package com.brivanix.game.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.auth.LoginActivity;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.backend.OnlineParams;
import com.brivanix.game.backend.JobQueue;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.update.UpdateDownloader;

public class SplashActivity extends BaseActivity {

	/**
	 * Only used for the delayed routing, so that routing can be cancelled in onDestroy.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View root = getWindow().getDecorView();
		root.setBackgroundColor(0xFFFFFFFF);
		setContentView(R.layout.activity_splash);

		requestPermissionsIfNeeded(new String[]{
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.INTERNET,
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 256 is the request code given to LoginActivity. Only an OK result that leaves a
		// non-guest user opens the main screen; otherwise the splash just closes.
		if (requestCode == 256) {
			if (resultCode == Activity.RESULT_OK && !UserInfo.MINE.isGuest()) {
				finish();
				startActivity(new Intent(this, MainActivity.class));
				overridePendingTransition(0, 0);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending routing if the splash is destroyed within 1.5 seconds, so no screen is
		// started from a finished activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPermissionsReady() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (UserInfo.MINE.isGuest()) {
					startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class), 256);
				} else {
					// The splash finishes itself, so it is not left behind the main screen.
					finish();
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
				}
			}
		}, 1500);

		UpdateDownloader.getInstance(SplashActivity.this).start(false);

		JobQueue.getInstance().startWorker();

		EventFlow.trackEvent(getApplicationContext(), "zg-1-0001");

		OnlineParams.fetchParams();
	}
}
