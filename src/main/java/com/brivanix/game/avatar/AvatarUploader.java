/*
 * Uploads a local avatar image and yields its hosted URL through an RxJava Observable, with no
 * work done until something subscribes. uploadAvatar computes the file's Qiniu Etag and sends it
 * to the server's upload check through MatchApi. The server answers with either a ready URL, which
 * is emitted as is, or a token, which drives a Qiniu UploadManager upload whose response field "u"
 * becomes the result. updateAvatar builds on uploadAvatar and, when the URL differs from the
 * current user's avatar, saves it with a profile update before emitting it.
 */
package com.brivanix.game.avatar;

import android.text.TextUtils;

import com.brivanix.game.data.TokenInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.network.MatchApi;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.Etag;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class AvatarUploader {
	
	public static Observable<String> uploadAvatarFile(String fileString, final String packageName) {
		return uploadAvatar(new File(fileString), packageName);
	}

	public static Observable<String> uploadAvatar(final File file, final String packageName) {
		String uploadKey;
		try {
			// The content hash is used twice: as the key sent to the check request and as the
			// object key for the upload, so identical files map to the same key.
			uploadKey = Etag.file(file);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is only logged; the chain carries on with a null key.
			uploadKey = null;
		}
		final String uploadEtag = uploadKey;
		String checkUrl = "https://api.service.example/v3/upload/check?fsize=" + file.length() + "&key=" + uploadEtag + "&t=1&p=1&pkg=" + packageName + "&v=8";
		return MatchApi.api.getToken(checkUrl)
				.concatMap(new Function<TokenInfo, ObservableSource<String>>() {
					@Override
					public ObservableSource<String> apply(@NonNull final TokenInfo info) throws Exception {
						// A non-null url means the server already holds this file, so no upload
						// runs and that URL is emitted straight away.
						if (info.url != null) {
							return Observable.just(info.url);
						}
						return Observable.create(new ObservableOnSubscribe<String>() {
							@Override
							public void subscribe(@NonNull final ObservableEmitter<String> emitter) throws Exception {
								// Only a token for the Qiniu provider leads to an upload; every
								// other answer ends the stream with a generic error.
								if (info.token != null && info.provider == TokenInfo.PROVIDER_QINIU) {
									final UploadManager manager = new UploadManager();
									final HashMap<String, String> headers = new HashMap<String, String>();
									headers.put("x-filename", "avatar.jpg");
									manager.put(file, uploadEtag, info.token, new UpCompletionHandler() {
										@Override
										public void complete(String key, ResponseInfo rinfo, JSONObject response) {
											// Once the subscriber has disposed, the result is
											// dropped, since emitting to a disposed emitter has no
											// receiver.
											if (!emitter.isDisposed()) {
												String fileUrl = null;
												if (rinfo.isOK()) {
													fileUrl = response.optString("u");
												}
												if (!TextUtils.isEmpty(fileUrl)) {
													emitter.onNext(fileUrl);
													emitter.onComplete();
												} else if (!rinfo.isCancelled()) {
													emitter.onError(new Exception(rinfo.error));
												}
											}
										}
									}, new UploadOptions(headers, null, false, new UpProgressHandler() {
										@Override
										public void progress(String key, double percent) {
											
										}
									}, new UpCancellationSignal() {
										@Override
										public boolean isCancelled() {
											// Ties the transfer to the subscription, so disposing
											// the Observable asks the uploader to stop.
											return emitter.isDisposed();
										}
									}));
								} else {
									emitter.onError(new Exception("network error"));
								}
							}
						}).subscribeOn(Schedulers.io());
					}
				});
	}

	public static Observable<String> updateAvatar(File file, final String packageName) {
		return uploadAvatar(file, packageName)
				.concatMap(new Function<String, ObservableSource<String>>() {
					@Override
					public ObservableSource<String> apply(@NonNull final String url) throws Exception {
						// An unchanged avatar skips the profile request and emits the URL
						// directly.
						if (TextUtils.equals(url, UserInfo.MINE.profile.avatar)) {
							return Observable.just(url);
						}
						// Editing a clone leaves the shared UserInfo.MINE.profile untouched, and
						// this method never writes the new profile back to it.
						UserProfile profile = UserInfo.MINE.profile.clone();
						profile.avatar = url;
						return MatchApi.api.updateProfile(profile)
								.map(new Function<Void, String>() {
									@Override
									public String apply(@NonNull Void aVoid) throws Exception {
										// updateProfile yields Void, so the URL is mapped back in
										// and both branches emit the same String.
										return url;
									}
								})
								.subscribeOn(Schedulers.io());
					}
				});
	}
}
