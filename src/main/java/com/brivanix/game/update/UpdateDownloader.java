/*
 * A process-wide singleton that downloads the update APK on its own background thread. It resumes
 * a partial .tmp file with an HTTP Range request. Progress and finish events go out as local
 * broadcasts on "silent_update.act", and a status-bar notification shows progress, both only while
 * notifyEnabled is set. The volatile flags let the UI thread change them while the worker runs.
 * run downloads only when the server reports a needed update, either the server sets notify or
 * notifications are on, and the verified local copy has a different version.
 * UpdateHelper.finishDownload then verifies and renames the file, and an install notification and
 * the installer launch follow.
 */
package com.brivanix.game.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.brivanix.game.MyApplication;
import com.brivanix.game.R;
import com.brivanix.game.storage.StorageFiles;
import com.brivanix.game.log.Logger;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.main.StartupActivity;
import com.brivanix.game.files.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader implements Runnable {

	private Context context;
	private NotificationManager notificationManager;
	private static UpdateDownloader instance;
	private volatile boolean running;
	private volatile boolean notifyEnabled = false;
	private Bitmap icon;

	/**
	 * The context from the first call is kept for the life of the process; later arguments are
	 * ignored.
	 */
	synchronized public static UpdateDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateDownloader(context);
		}
		return instance;
	}

	UpdateDownloader(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Status 0 tells UpdateDownloadActivity to redraw its bar. sendSize leaves status out, which
	 * the receiver reads as 0, so both are handled the same way.
	 */
	private void sendProgress(long max, long prg) {
		Intent intent = new Intent("silent_update.act");
		intent.putExtra("status", 0);
		intent.putExtra("max", max);
		intent.putExtra("prg", prg);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * Status 1 makes UpdateDownloadActivity dismiss its dialog and finish.
	 */
	private void sendFinished() {
		Intent intent = new Intent("silent_update.act");
		intent.putExtra("status", 1);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	private void sendSize(long max, long prg) {
		Intent intent = new Intent("silent_update.act");
		intent.putExtra("max", max);
		intent.putExtra("prg", prg);
		LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * running blocks a second thread until run clears it. With no network, or off Wi-Fi without
	 * allowMobileData, only a finish broadcast is sent.
	 */
	synchronized public void start(boolean allowMobileData) {
		if (context == null) {
			return;
		}
		// start is synchronized and checks running, so two calls cannot both start a worker.
		if (running) {
			return;
		}
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			if (notifyEnabled) {
				sendFinished();
			}
			return;
		}
		NetworkInfo info = conn.getActiveNetworkInfo();
		// Without an active network nothing starts. A mobile network needs allowMobileData.
		if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || allowMobileData)) {
			running = true;
			Thread thread = new Thread(this, "silnt");
			thread.start();
		} else {
			if (notifyEnabled) {
				sendFinished();
			}
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// Fetches server info again rather than taking it from the caller, so the decision uses
		// the current description.
		UpdateInfo updateInfo = UpdateHelper.fetchServerInfo(context);
		UpdateInfo localInfo = UpdateHelper.getLocalInfo(context);
		if (updateInfo == null) {
			running = false;
			if (notifyEnabled) {
				sendFinished();
			}
			return;
		}
		if (updateInfo.needsUpdate(context) && (updateInfo.notify || notifyEnabled)) {
			// Equal versions mean a verified APK is already on disk, since getLocalInfo reports a
			// version only after the signature check.
			if (localInfo.versionCode != updateInfo.versionCode) {
				download(updateInfo);
			} else {
				if (notifyEnabled) {
					sendFinished();
				}
			}
		} else {
			if (notifyEnabled) {
				sendFinished();
			}
		}
		// Clears running so a later start can launch a new worker.
		running = false;
	}

	private void download(UpdateInfo updateInfo) {
		final int NUM = 8192;
		byte data[] = new byte[NUM];
		int size = 0;
		File tmpFile = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			// The temp name carries the version code, so a partial file from another version is
			// never resumed.
			tmpFile = FileHelper.getFile(UpdateHelper.getDownloadDir(context), "zapya_update." + updateInfo.versionCode + ".tmp");
			if (tmpFile.exists()) {
				// An existing temp file's length is the resume offset. Example: 300,000 bytes on
				// disk sends "Range: bytes=300000-".
				size = (int) tmpFile.length();
			} else {
				tmpFile.createNewFile();
				size = 0;
			}
			URL url = new URL(updateInfo.url);
			HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
			urlcon.setUseCaches(false);
			urlcon.setConnectTimeout(5000);
			urlcon.setReadTimeout(10000);
			if (size != 0) {
				urlcon.setRequestProperty("Range", "bytes=" + size + "-");
			}
			urlcon.connect();
			// Accepts 200 for a full body and 206 for a resumed one; any other code ends the
			// attempt.
			if (urlcon.getResponseCode() != HttpURLConnection.HTTP_OK && urlcon.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				if (notifyEnabled) {
					sendFinished();
				}
				return;
			}
			// the server ignored the range request, so the download starts over
			if (urlcon.getHeaderField("Content-Range") == null) {
				size = 0;
			}
			is = new BufferedInputStream(urlcon.getInputStream());
			// The content length covers only the bytes still to come, so the bytes already on disk
			// are added. Example: 300,000 on disk plus 700,000 sent gives a total of 1,000,000 and
			// starts at 30%.
			int total = urlcon.getContentLength();
			total += size;
			String appName = context.getString(R.string.app_name) + updateInfo.versionName;
			// The 100L keeps size * 100 in long arithmetic, so large files do not overflow int.
			int percent = (int) (size * 100L / total);
			showDownloadNotification(appName, size, total, percent);
			if (size != 0) {
				// Appends when resuming and truncates when starting over, matching the size chosen
				// above.
				os = StorageFiles.openOutputStream(tmpFile, true);
			} else {
				os = StorageFiles.openOutputStream(tmpFile);
			}

			long sendtime = System.currentTimeMillis();
			while (true) {
				int len = is.read(data);
				if (len == -1) {
					break;
				}
				os.write(data, 0, len);
				size += len;
				// Progress is reported about every 1.5 seconds. The first check passes almost at
				// once because sendtime starts at the current time.
				if (sendtime < System.currentTimeMillis()) {
					// No builder exists yet if notifications were off when the download began.
					// showDownloadNotification tries again and returns early if they are still
					// off.
					if (progressState == null) {
						showDownloadNotification(appName, size, total, (int) (size * 100L / total));
					} else {
						percent = (int) (size * 100L / total);
						updateDownloadNotification(appName, size, total, percent);
					}
					sendtime = System.currentTimeMillis() + 1500;
				}
			}
			// finishDownload removes the old APK and info file and keeps the temp file only if its
			// signature matches. A missing APK afterwards therefore means verification failed.
			UpdateHelper.finishDownload(context, tmpFile, updateInfo);
			if (!UpdateHelper.getApkFile(context).exists()) {
				if (notifyEnabled) {
					sendFinished();
					notificationManager.cancel(UPDATE_NOTIFICATION_ID);
				}
				return;
			}

			if (notifyEnabled) {
				showInstallNotification(appName, null);
				// Cleared once the install notification has been posted; the finally block also
				// clears it.
				notifyEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (notifyEnabled) {
				sendFinished();
				notificationManager.cancel(UPDATE_NOTIFICATION_ID);
			}
			Logger.error("xh", "downloadApk Exception:" + e);
			File file = FileHelper.getFile(UpdateHelper.getDownloadDir(context), "zapya_update." + updateInfo.versionCode + ".tmp");
			int fileSize;
			if (file.exists()) {
				fileSize = (int) file.length();
				Logger.debug("xh", "size:" + size);
			} else {
				fileSize = 0;
			}
			if (fileSize != 0) {
				running = false;
			}

		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// Clearing the flag on every exit means the next download shows nothing unless a
			// caller enables it again, as UpdateDownloadActivity does before start.
			notifyEnabled = false;
		}
	}

	/**
	 * The progress and install notifications share this ID, so each replaces the other and one
	 * cancel removes either.
	 */
	final int UPDATE_NOTIFICATION_ID = 1333333;

	private void showDownloadNotification(String appName, int progress, int max, int percent) {
		if (!notifyEnabled) {
			return;
		}
		sendProgress(max, progress);
		String title = context.getResources().getString(R.string.notification_update_downloading) + appName;
		// Tapping the notification opens StartupActivity with MainActivity named in the className
		// extra.
		final Intent intent = new Intent(MyApplication.getAppContext(), StartupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("className", MainActivity.class.getName());
		if (icon == null) {
			icon = ((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_launcher)).getBitmap();
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), UPDATE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Builder builder = new NotificationCompat.Builder(context).setContentTitle(title).setWhen(System.currentTimeMillis()).setProgress(100, percent, false)
				.setContentText(Formatter.formatShortFileSize(context, progress >= 0 ? progress : 0) + "/" + Formatter.formatShortFileSize(context, max))
				.setContentInfo(percent + "%").setLargeIcon(icon).setOngoing(true).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent);
		// A new DownloadProgress is stored so updateDownloadNotification can reuse this builder
		// and its throttle state.
		progressState = new DownloadProgress();
		progressState.builder = builder;
		progressState.lastUpdate = System.currentTimeMillis();
		progressState.lastPercent = percent;
		notificationManager.notify(UPDATE_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Holds the notification builder plus the time and percent of the last refresh, which
	 * updateDownloadNotification uses to throttle.
	 */
	public static class DownloadProgress {
		public Builder builder;
		public long lastUpdate;
		public int lastPercent;
	}

	private DownloadProgress progressState;

	private void updateDownloadNotification(String appName, int progress, int max, int percent) {
		if (!notifyEnabled) {
			return;
		}
		if (progressState == null) {
			progressState = new DownloadProgress();
			progressState.lastUpdate = System.currentTimeMillis();
			progressState.lastPercent = percent;
		}
		if (progressState != null) {
			// refresh only when the percentage grew or a second has passed
			if (progressState != null && percent - progressState.lastPercent < 1 && System.currentTimeMillis() - progressState.lastUpdate < 1000) {
				return;
			}
			sendSize(max, progress);
			progressState.lastUpdate = System.currentTimeMillis();
			progressState.lastPercent = percent;
			Builder builder = progressState.builder;
			// At 100% the bar and text keep their last values; the install notification replaces
			// them.
			if (percent < 100) {
				builder.setProgress(100, percent, false).setContentInfo(percent + "%").setSmallIcon(R.mipmap.ic_launcher)
						.setContentText(Formatter.formatShortFileSize(context, progress >= 0 ? progress : 0) + "/" + Formatter.formatShortFileSize(context, max));
			}

			String title = context.getResources().getString(R.string.notification_update_downloading) + appName;
			builder.setContentTitle(title);
			notificationManager.notify(UPDATE_NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Sends the finish broadcast so the progress screen closes, posts an auto-cancelling
	 * notification that opens the installer, and launches the installer at once.
	 */
	private void showInstallNotification(String appName, final String type) {
		if (!notifyEnabled) {
			return;
		}
		sendFinished();
		String text = context.getResources().getString(R.string.notification_update_download_end);
		File outFile = UpdateHelper.getApkFile(context);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(outFile), "application/vnd.android.package-archive");

		String title = appName + " " + text;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, UPDATE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Builder builder = new NotificationCompat.Builder(context).setContentTitle(title).setWhen(System.currentTimeMillis())
				.setContentText(context.getResources().getString(R.string.update_click_install)).setTicker(title).setAutoCancel(true).setLargeIcon(icon)
				.setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pendingIntent);
		notificationManager.notify(UPDATE_NOTIFICATION_ID, builder.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Disabling also removes whichever notification is showing under the shared ID.
	 */
	public void setNotifyEnabled(boolean enabled) {
		this.notifyEnabled = enabled;
		if (!enabled) {
			notificationManager.cancel(UPDATE_NOTIFICATION_ID);
		}
	}
}
