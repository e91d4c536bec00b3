/*
 * Entry activity with no content that opens SplashActivity, copying the launch extras and data
 * URI, only on a first launch and when "startCover" is not false. It finishes itself in every
 * case.
 */
package com.brivanix.game.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivanix.game.MyApplication;

public class StartupActivity extends Activity {
	
	public static final String TAG = "StartupActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindow();
		Bundle extras = getIntent().getExtras();
		Intent cmd = getIntent();
		Uri data = null;
		if (cmd != null) {
			data = getIntent().getData();
		}

		// getBooleanExtra defaults to true, so the splash is shown unless the caller passes
		// "startCover" as false.
		if (isFirstLaunch() && cmd != null && cmd.getBooleanExtra("startCover", true)) {
			final Intent intent = new Intent(this, SplashActivity.class);
			if (extras != null) {
				intent.putExtras(extras);
			}
			if (data != null) {
				intent.setData(data);
			}
			startActivity(intent);
		} 
		
		finish();
	}

	@SuppressLint("NewApi")
	private void setupWindow() {
	}

	private boolean isFirstLaunch() {
		// A count of 0 or 1 is treated as the first launch.
		return MyApplication.getCreatedCount() <= 1;
	}
}
