/*
 * Checks for an update on a background thread, then reports to a callback on the main thread and
 * may open UpdateActivity. resolveInfo prefers the server description and falls back to a locally
 * saved, verified APK. The result is also stored in the static latestInfo. The silent constructor
 * suppresses the prompt but still calls the callback.
 */
package com.brivanix.game.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivanix.game.MyApplication;

	public class UpdateCheckTask extends AsyncTask<Void, Void, UpdateInfo> {

		private boolean silent;
		private Context context;
		UpdateCallback callback;
		
		public static UpdateInfo latestInfo;

		@Override
		protected UpdateInfo doInBackground(Void... params) {
			return fetchLatest(params);
		}

		@Override
		protected void onPostExecute(UpdateInfo result) {
			handleResult(result);
		}

		public UpdateCheckTask(Context context, UpdateCallback callback) {
			super();
			this.context = context;
			this.callback = callback;
		}

		public UpdateCheckTask(Context context, boolean silent, UpdateCallback callback) {
			super();
			this.context = context;
			this.callback = callback;
			this.silent = silent;
		}

		protected UpdateInfo fetchLatest(Void... params) {
			// Uses the application context, so the background work does not hold the caller's
			// Activity.
			Context context = MyApplication.getAppContext();
			UpdateInfo info = resolveInfo(context);
			latestInfo = info;
			return info;
		}

		protected void handleResult(UpdateInfo info) {
			if (info != null && info.needsUpdate(MyApplication.getAppContext())) {
				// The record store flag is reset before the callback runs, so the callback sees
				// the updated state.
				UpdateRecordStore.getInstance().resetFlag(true);
				if (callback != null) {
					callback.onResult(true, false);
				}
			} else {
				if (callback != null) {
					// The second argument is true when nothing was found or the info is not
					// ignorable. resolveInfo marks every server result ignorable, so a reachable
					// server with no newer version gives false.
					boolean checkok = info == null || !info.ignorable;
					callback.onResult(false, checkok);
				}
				return;
			}
			if (silent) {
				return;
			}
			try {
				// An exception while starting the prompt is dropped, so the callback result above
				// still stands.
				promptUpdate(context, info);
			} catch (Exception e) {
			}
		}

		public static void promptUpdate(Context context, UpdateInfo info) {
			// Opens a prompt only when none is visible and at least one activity is resumed.
			if (!UpdateActivity.isVisible()) {
				if (MyApplication.getResumedCount() > 0 ) {
					Intent intent = new Intent(context, UpdateActivity.class);
					// Starting an activity from a non-Activity context requires NEW_TASK.
					if (!(context instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					intent.putExtra("info", info);
					context.startActivity(intent);
				}
			}
		}

		public static UpdateInfo resolveInfo(Context context) {
			UpdateInfo info = UpdateHelper.fetchServerInfo(context);
			if (info == null) {
				info = UpdateHelper.getLocalInfo(context);
				// A versionCode of 0 is treated as no local update, so the check yields null.
				if (info.versionCode == 0) {
					return null;
				} else {
					// 本地更新
					info.downloaded = true;
				}
			} else {
				// 远程更新
				info.ignorable = true;
				// A server result is marked downloaded when the verified local copy has the same
				// version, so the prompt offers install.
				UpdateInfo localInfo = UpdateHelper.getLocalInfo(context);
				if (localInfo.versionCode == info.versionCode) {
					info.downloaded = true;
				}
			}
			return info;
		}
		
		public interface UpdateCallback {
			void onResult(boolean has, boolean ignore);
		}

	}
