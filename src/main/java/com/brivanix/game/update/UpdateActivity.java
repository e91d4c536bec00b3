/*
 * Shows an update prompt for the UpdateInfo passed in the "info" extra: version name, description
 * and one action button. The button either installs an APK already verified on disk or starts a
 * download through UpdateDownloadActivity. When shouldAbolish holds, the close control is hidden
 * and Back is swallowed, so the prompt can only be left by updating. The g20001 channel is sent to
 * the Play Store instead. A static visible flag is set in onCreate and cleared in onDestroy, and
 * UpdateCheckTask reads it so it does not open a second copy.
 */
package com.brivanix.game.update;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.ui.AppDialog.DialogBuilder;
import com.brivanix.game.util.ChannelHelper;
import com.brivanix.game.util.NetUtils;

import java.io.File;
import java.util.List;

public class UpdateActivity extends BaseActivity {

	private UpdateInfo updateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setFinishOnTouchOutside(false);
		} catch (Exception e) {
		}
		visible = true;

		// Without info there is nothing to show. Finishing here still runs onDestroy, which clears
		// visible again.
		updateInfo = getIntent().getParcelableExtra("info");
		if (updateInfo == null) {
			finish();
			return;
		}
		setContentView(R.layout.update_dialog_new);
		((TextView) findViewById(R.id.ver_text)).setText(updateInfo.versionName);
		findViewById(R.id.warn_text).setVisibility(View.GONE);
		((TextView) findViewById(R.id.desc_text)).setText(updateInfo.description);
		// When this is true the dialog has no close control. onKeyDown applies the same test to
		// Back, so the two stay consistent.
		boolean noclose = updateInfo.shouldAbolish(getApplicationContext());
		View close = findViewById(R.id.close);
		if (noclose) {
			close.setVisibility(View.GONE);
		} else {
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// downloaded means a verified APK is already on disk, so the button installs instead of
		// downloading.
		boolean downloaded = updateInfo.downloaded;
		TextView button = (TextView) findViewById(R.id.update_btn);
		TextView title = (TextView) findViewById(R.id.ver_title);
		if (downloaded) {

			title.setText(R.string.update_version_title2);
			button.setText(R.string.install);
		} else {

			title.setText(R.string.update_version_title);
			button.setText(R.string.dm_update_click_text);
		}
		// Upper-cases whichever label was chosen above, so the install and update captions share
		// one style.
		button.setText(button.getText().toString().toUpperCase());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("g20001".equals(ChannelHelper.getChannel(UpdateActivity.this))) {
					openMarket();
				} else {
					// An APK already on disk needs no network, so it installs on any connection. A
					// download off Wi-Fi first asks for consent through showUpdateDialog.
					if (NetUtils.isWifiConnected() || updateInfo.downloaded) {
						installOrDownload(false);
					} else {
						showUpdateDialog();
					}
				}
			}
		});
		updateInfo.abolish(getApplicationContext());
	}

	/**
	 * Looks for the Play Store app among the handlers of the market: URI and opens it directly. If
	 * it is absent, falls back to the web listing for this package.
	 */
	private void openMarket() {
		final String packageName = getPackageName();
		Intent goMarket = new Intent(Intent.ACTION_VIEW);
		goMarket.setData(Uri.parse("market://details?id=" + packageName));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(goMarket, 0);
		for (ResolveInfo resolveInfo : list) {
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
				// NEW_TASK lets the store open as its own task, and RESET_TASK_IF_NEEDED brings it
				// to its start state.
				goMarket.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				goMarket.setComponent(componentName);
				startActivity(goMarket);
				return;
			}
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
	}

	/**
	 * Asks before downloading over mobile data. OK passes true so the downloader accepts a
	 * non-Wi-Fi network; Cancel or any dismissal finishes this activity.
	 */
	public void showUpdateDialog() {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle(R.string.version_update);
		builder.setMessage(R.string.version_update_use_3g);
		builder.setPositiveButton(R.string.ok, 	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installOrDownload(true);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Checks the disk again before deciding. getLocalInfo reports a version only for a
	 * signature-verified APK, so a match means install. Example: prompt versionCode 42 with a
	 * local 42 installs; a local 0 downloads.
	 */
	private void installOrDownload(boolean allowMobileData) {
		if (!updateInfo.downloaded) {
			UpdateInfo info = UpdateHelper.getLocalInfo(getApplicationContext());
			if (info.versionCode == updateInfo.versionCode) {
				updateInfo.downloaded = true;
			}
		}
		if (updateInfo.downloaded) {
			File outFile = UpdateHelper.getApkFile(getApplicationContext());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Hands the APK to the system installer through the package-archive MIME type.
			intent.setDataAndType(Uri.fromFile(outFile), "application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			// allowMobileData allows UpdateDownloader to start on a non-Wi-Fi network.
			Intent intent = new Intent(this, UpdateDownloadActivity.class);
			intent.putExtra("3G", allowMobileData);
			startActivity(intent);
			// Finishing lets the progress screen replace this prompt.
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the update is mandatory; otherwise it behaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && updateInfo.shouldAbolish(getApplicationContext())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        visible = false;
    }

	/**
	 * Static, so it is shared by every instance and read by UpdateCheckTask.promptUpdate.
	 */
	private static boolean visible;

	public static boolean isVisible() {
		return visible;
	}
}
