/*
 * Settings screen that shows the app version and cache size and offers update check, cache
 * clearing, feedback, about and logout or account change. On create, a background task measures
 * total storage size and shows it formatted. Clearing the cache cancels that task, clears storage
 * in the background and shows "0 B". Logout opens the login screen with request 256; a successful
 * login closes this screen with RESULT_OK. onDestroy cancels both background tasks.
 */
package com.brivanix.game.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.auth.LoginActivity;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.update.UpdateCheckTask;

import java.text.DecimalFormat;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private TextView versionView;
	private TextView cacheInfoView;
	private TextView logoutView;
	private AsyncTask cacheSizeTask;
	private AsyncTask clearCacheTask;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		((TextView)findViewById(R.id.page_title)).setText(R.string.settings);
		findViewById(R.id.page_back).setOnClickListener(this);
		findViewById(R.id.check_update).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		logoutView = (TextView) findViewById(R.id.logout);
		logoutView.setOnClickListener(this);

		findViewById(R.id.feedback).setOnClickListener(this);
		versionView = (TextView) findViewById(R.id.version_info);
		cacheInfoView = (TextView) findViewById(R.id.cache_info);

		// When cached update info has versionCode above 8, the row shows the newer version name
		// with a marker; otherwise it shows fixed text.
		if (UpdateCheckTask.latestInfo != null){
			if (UpdateCheckTask.latestInfo.versionCode > 8){
				versionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indi_new,0,0,0);
				versionView.setText(UpdateCheckTask.latestInfo.versionName);
			} else {
				versionView.setText("1.4");
			}
		} else {
			versionView.setText("1.4");
		}

		// Without a login, the row reads as an account change; a click still opens login.
		if (!UserInfo.MINE.isLogin()) {
			logoutView.setText(R.string.change_account);
		}
		// Storage size is read off the main thread; onPostExecute formats and shows it.
		cacheSizeTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return computeCacheSize(params);
			}

			@Override
			protected void onPostExecute(Object cacheSize) {
				showCacheSize((Long) cacheSize);
			}

			protected Long computeCacheSize(Object[] params) {
				return GameStorage.getInstance(SettingsActivity.this).getTotalSize();
			}

			protected void showCacheSize(Long cacheSize) {
				cacheInfoView.setText(formatSize(cacheSize));
				super.onPostExecute(cacheSize);
			}
		}.execute();
	}

	/**
	 * Shows a non-cancelable waiting dialog while UpdateCheckTask runs. The callback marks the
	 * version row when there is a newer version, and otherwise shows a network toast on failure or
	 * a version toast. Dismissal is wrapped so an error while dismissing is swallowed.
	 */
	private void checkUpdate() {
		final WaitingDialog dialog = new WaitingDialog(this);
		dialog.setMessage(getString(R.string.dm_check_update_now));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
			}
		});
		dialog.show();
		UpdateCheckTask updateCheckTask = new UpdateCheckTask(this, false, new UpdateCheckTask.UpdateCallback() {
			@Override
			public void onResult(boolean isNewer, boolean isFailed) {

				if (isNewer) {
					if(UpdateCheckTask.latestInfo != null) {
						if(UpdateCheckTask.latestInfo.versionCode > 8){
							versionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indi_new, 0, 0, 0);
							versionView.setText(UpdateCheckTask.latestInfo.versionName);
						}

					}
				} else {
					if(isFailed) {
						Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.logs_status_wait_network), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.version_about), Toast.LENGTH_SHORT).show();
					}

				}
				try{
					dialog.dismiss();
				} catch (Exception e) {

				}

			}
		});
		updateCheckTask.execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.page_back:
				finish();
				break;

			case R.id.about:
				startActivity(new Intent(this, AboutActivity.class));
				break;

			case R.id.logout:
				// Logs out only a signed-in user; the login screen opens either way.
				if (UserInfo.MINE.isLogin()) {
					UserAuth.logout(this);
				}

				startActivityForResult(new Intent(this, LoginActivity.class), 256);
				break;

			case R.id.feedback:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;

			case R.id.clear_cache:
				clearCache();
				break;
			case R.id.check_update:
				checkUpdate();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful login closes settings with RESULT_OK and no transition animation.
		if (requestCode == 256 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		if (cacheSizeTask != null)
			cacheSizeTask.cancel(true);

		if (clearCacheTask != null)
			clearCacheTask.cancel(true);
		super.onDestroy();
	}

	private void clearCache() {
		// A cancelled AsyncTask skips onPostExecute, so the old size cannot overwrite "0 B".
		if (cacheSizeTask != null) cacheSizeTask.cancel(true);
		clearCacheTask = new AsyncTask() {
			Dialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = DialogUtils.showProgressDialog(SettingsActivity.this, R.string.prompt_clear_cache);
				// The progress dialog cannot be dismissed until clearing finishes.
				dialog.setCancelable(false);
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
				if (dialog != null) dialog.dismiss();
				// The size is not measured again after clearing; "0 B" is set directly.
				cacheInfoView.setText("0 B");
			}

			@Override
			protected Object doInBackground(Object[] params) {
				GameStorage.getInstance(SettingsActivity.this).clear();
				return null;
			}
		}.execute();
	}

	/**
	 * Divides by 1024 while the value is at least 1024, stepping through the units. For example,
	 * 1536 gives 1.5, so "1.5 KB"; 5000000 gives 4.768..., so "4.77 MB". Below 1024 the raw count
	 * is printed, e.g. "1023 B".
	 */
	private static String formatSize(long byteSize) {
		String[] units = new String[]{" B", " KB", " MB", " GB", " TB"};
		double value = byteSize;
		int i = 0;
		for (i = 0; i < units.length && value >= 1024; ++i) {
			value /= 1024;
		}
		return i == 0 ? byteSize + units[0] : new DecimalFormat("#.##").format(value) + units[i];
	}
}
