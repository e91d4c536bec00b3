/*
 * Static helpers for update files. They fetch the update description from a URL kept in a string
 * resource, locate the update directory with its fixed APK and info file names, read back a
 * downloaded update and promote a finished temp download. A downloaded APK counts only when its
 * package name equals this app's and its signature set equals the installed app's; getLocalInfo
 * and finishDownload both apply this check. finishDownload deletes the old APK and info first, so
 * a rejected download leaves no earlier copy behind.
 */
package com.brivanix.game.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.brivanix.game.R;
import com.brivanix.game.files.FileHelper;
import com.brivanix.game.files.GameStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateHelper {

	public static UpdateInfo fetchServerInfo(Context context) {
		URL url;
		HttpURLConnection urlcon;
		InputStream is = null;
		try {
			// The server address comes from the version_update_xml_file string resource.
			String link = context.getString(getXmlResId());
			url = new URL(link);
			urlcon = (HttpURLConnection) url.openConnection();
			urlcon.setDoInput(true);
			urlcon.setConnectTimeout(30000);
			urlcon.setReadTimeout(10000);
			urlcon.connect();
			is = urlcon.getInputStream();
			int rspcode = urlcon.getResponseCode();
			// A non-200 response returns null, and so does any exception below. Callers treat null
			// as no server information.
			if (rspcode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new UpdateInfo(is);
		} catch (Exception e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public static String getDownloadDir(Context context) {
		return GameStorage.getInstance(context).getUpdateDir();
	}

	public static File getApkFile(Context context) {
		return FileHelper.getFile(getDownloadDir(context), getApkFileName(context));
	}

	/**
	 * Returns info with downloaded set and url pointing at the local APK only when the APK exists,
	 * its version equals the saved info's, and its signature matches. Any other outcome, including
	 * exceptions, gives a fresh UpdateInfo.
	 */
	public static UpdateInfo getLocalInfo(Context context) {
		try {
			File infoFile = FileHelper.getFile(getDownloadDir(context), getInfoFileName(context));
			UpdateInfo info = new UpdateInfo(infoFile);
			PackageManager pm = context.getPackageManager();
			String apkPath = UpdateHelper.getDownloadDir(context) + File.separator + UpdateHelper.getApkFileName(context);
			File apkFile = new File(apkPath);
			if (apkFile.exists()) {
				PackageInfo archive = pm.getPackageArchiveInfo(apkPath, 0);
				if (archive.versionCode == info.versionCode && matchesOwnPackage(context, apkPath)) {
					info.downloaded = true;
					info.url = UpdateHelper.getDownloadDir(context) + File.separator + UpdateHelper.getApkFileName(context);
					return info;
				}
			}
		} catch (Exception e) {
		}
		return new UpdateInfo();
	}

	public static void finishDownload(Context context, File tmp, UpdateInfo info) {
		File file = FileHelper.getFile(UpdateHelper.getDownloadDir(context), getApkFileName(context));
		if (file.exists()) {
			file.delete();
		}
		File fileInfo = FileHelper.getFile(UpdateHelper.getDownloadDir(context), getInfoFileName(context));
		if (fileInfo.exists()) {
			fileInfo.delete();
		}
		// A rejected temp file is deleted, so the next attempt downloads from the start instead of
		// resuming.
		if (!matchesOwnPackage(context, tmp.getAbsolutePath())) {
			tmp.delete();
			return;
		}
		tmp.renameTo(file);
		// The info is saved beside the APK, so getLocalInfo can later compare the two version
		// codes.
		info.saveToFile(fileInfo);
	}

	private static boolean matchesOwnPackage(Context context, String path) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		// Rejects an archive that cannot be parsed, has no signatures or carries another package
		// name.
		if (archive == null || archive.signatures == null || !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Compares the signatures as sets, so their order does not matter but every one must
			// match.
			return own.signatures != null
					&& new HashSet<Signature>(Arrays.asList(own.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static int getXmlResId() {
		return R.string.version_update_xml_file;
	}

	private final static String getApkFileName(Context context) {
		return "zg_update.apk";
	}

	private final static String getInfoFileName(Context context) {
		return "zg_update.inf";
	}

}
