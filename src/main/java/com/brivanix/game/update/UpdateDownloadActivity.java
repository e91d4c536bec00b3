/*
 * Shows a non-cancelable progress dialog while UpdateDownloader fetches the APK, fed by local
 * broadcasts on "silent_update.act". It turns on downloader notifications and starts the
 * downloader, passing the "3G" extra as permission to use mobile data. A status of 1 closes the
 * screen; other broadcasts move the bar in KB. The background button sets inBackground, so
 * onDestroy leaves notifications on and the status-bar progress continues; otherwise notifications
 * are switched off.
 */
package com.brivanix.game.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.ui.AppDialog.DialogBuilder;

public class UpdateDownloadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				setFinishOnTouchOutside(false);
			} catch (Exception e) {
			}
		}
		showProgressDialog(this);
		IntentFilter filter = new IntentFilter("silent_update.act");
        // The receiver is registered before start so that a finish broadcast sent right away is
        // still received.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(progressReceiver, filter);
        // Enabled before start so that a failure inside start sends the finish broadcast that
        // closes this screen. With notifications off, no broadcast would ever come.
        UpdateDownloader.getInstance(getApplicationContext()).setNotifyEnabled(true);
        UpdateDownloader.getInstance(getApplicationContext()).start(getIntent().getBooleanExtra("3G", false));
	}

	ProgressBar progressBar;
	TextView progressText;
	boolean inBackground;

	private Dialog progressDialog;

	private void showProgressDialog(Activity activity) {
		DialogBuilder builder = new DialogBuilder(activity);
		// Not cancelable, so only the button or a finish broadcast closes the dialog.
		builder.setTitle(R.string.version_update).setCancelable(false);
		builder.setPositiveButton(R.string.update_background, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				inBackground = true;
			}
		});
		// Every dismissal, including the one after the background button, finishes the activity.
		builder.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		View contentView = LayoutInflater.from(this).inflate(R.layout.update_progress, null);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
		progressText = (TextView) contentView.findViewById(R.id.progress_number);
		builder.setView(contentView);
		progressDialog = builder.create();
		progressDialog.show();
	}

	BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// status 1 means the download has ended
			int status = intent.getIntExtra("status", 0);
			if (status == 1) {
				progressDialog.dismiss();
				finish();
				return;
			}
			if (progressDialog == null) {
				return;
			}
			long max = intent.getLongExtra("max", 0);
			long prg = intent.getLongExtra("prg", 0);
			// Bytes are divided by 1024 to fit the int bar. Example: max 5,242,880 and prg
			// 1,048,576 give 5120 and 1024, shown as "1024/5120KB".
			progressBar.setMax((int) (max / 1024));
			progressBar.setProgress((int) (prg / 1024));
			progressText.setText(String.format("%2d/%2dKB", progressBar.getProgress(), progressBar.getMax()));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the registration in onCreate, so a finished screen receives no more
        // broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(progressReceiver);
        // Only when the user chose to continue in the background do notifications and progress
        // broadcasts outlive this screen.
        if (!inBackground) {
        	UpdateDownloader.getInstance(getApplicationContext()).setNotifyEnabled(false);
        }
    }

}
