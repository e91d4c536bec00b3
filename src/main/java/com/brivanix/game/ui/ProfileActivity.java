/*
 * Lets the signed-in user edit their profile: fields are read from UserInfo.MINE.profile into the
 * views, and edits go into a cloned working copy, editedProfile. On back, saveProfile compares the
 * copy field by field with the shared profile. If any field differs, the copy replaces the shared
 * profile, is sent with updateProfile and is announced with a PROFILE_UPDATE event. The avatar
 * goes from a source dialog to the camera (request 101) or gallery (100), then to a crop step
 * (102) that writes avatar.jpg, and then to uploadAvatar. photoFile carries the target file across
 * these steps and is kept through instance state.
 */
package com.brivanix.game.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.avatar.AvatarUploader;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.IEventInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One onClick handles the back button, each editable row and the two gender views, dispatching on
 * view id.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	private TextView nicknameView;
	private TextView birthdayView;
	private View maleView;
	private View femaleView;
	private ImageView avatarView;

	private TextView signatureView;
	/**
	 * Working copy that collects edits; nothing reaches the shared profile until saveProfile finds
	 * a difference.
	 */
	private UserProfile editedProfile;
	/**
	 * Non-null only while an avatar upload runs; it is cleared when a result arrives and disposed
	 * on cancel or destroy.
	 */
	private Disposable uploadSubscription;
	/**
	 * Target of the current capture or crop: photo.jpg after the camera starts, avatar.jpg after
	 * the crop starts.
	 */
	private File photoFile;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		((TextView)findViewById(R.id.page_title)).setText(R.string.edit_profile);
		findViewById(R.id.page_back).setOnClickListener(this);

		avatarView = findViewById(R.id.avatar);
		findViewById(R.id.label_avatar).setOnClickListener(this);

		nicknameView = findViewById(R.id.nickname);
		findViewById(R.id.label_nickname).setOnClickListener(this);

		maleView = findViewById(R.id.male);
		maleView.setOnClickListener(this);
		femaleView = findViewById(R.id.female);
		femaleView.setOnClickListener(this);

		birthdayView = findViewById(R.id.birthday);
		findViewById(R.id.label_birthday).setOnClickListener(this);

		signatureView = findViewById(R.id.signature);
		findViewById(R.id.label_signature).setOnClickListener(this);

		editedProfile = new UserProfile();
		nicknameView.setText(UserInfo.MINE.profile.nickname);
		signatureView.setText(UserInfo.MINE.profile.signature);

		// gender: 0 = male, 1 = female
		switch (UserInfo.MINE.profile.gender) {
			// A gender value other than 0 or 1 leaves both gender views unselected.
			case 1:
				femaleView.setSelected(true);
				break;

			case 0:
				maleView.setSelected(true);
				break;
		}

		ImageLoader.loadAvatar(avatarView, UserInfo.MINE.profile.avatar, UserInfo.MINE.profile.gender);

		Date birthday = DateUtils.parse(UserInfo.MINE.profile.birthday);
		int age = DateUtils.getAge(birthday);
		// A negative age from getAge is shown as 0.
		if (age <= 0) age = 0;
		birthdayView.setText(getString(R.string.age_info, age, getString(DateUtils.getAgeLabelRes(birthday))));

		// The clone keeps edits off UserInfo.MINE.profile, so saveProfile can detect changes by
		// comparison.
		editedProfile = UserInfo.MINE.profile.clone();
		// A screen recreated while the camera or crop step is open gets its target file back.
		if (savedInstanceState != null) photoFile = (File) savedInstanceState.getSerializable("photoFile");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// File is Serializable, so the pending capture or crop target survives the activity being
		// recreated.
		outState.putSerializable("photoFile", photoFile);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Saving first makes setResult and any profile upload happen before the screen closes.
			case R.id.page_back:
				saveProfile();
				finish();
				break;
			case R.id.label_avatar:
				showAvatarDialog();
				break;
			case R.id.label_nickname:
				showNicknameEditor();
				break;
			case R.id.label_signature:
				showSignatureEditor();
				break;
			case R.id.label_birthday:
				showBirthdayPicker();
				break;
			case R.id.male:
				maleView.setSelected(true);
				femaleView.setSelected(false);
				editedProfile.gender = 0;
				// The default avatar for the new gender is shown only when no uploaded avatar URL
				// is set.
				if (editedProfile.avatar == null)
					avatarView.setImageResource(R.mipmap.avatar_male);
				break;
			case R.id.female:
				maleView.setSelected(false);
				femaleView.setSelected(true);
				editedProfile.gender = 1;
				if (editedProfile.avatar == null)
					avatarView.setImageResource(R.mipmap.avatar_female);
				break;
		}
	}

	private void saveProfile() {
		// The result is RESULT_OK even when nothing changed.
		setResult(RESULT_OK);
		// TextUtils.equals counts two nulls as equal, so an unset field that is still unset is not
		// a change.
		if (editedProfile.gender != UserInfo.MINE.profile.gender
				|| !TextUtils.equals(editedProfile.nickname, UserInfo.MINE.profile.nickname)
				|| !TextUtils.equals(editedProfile.avatar, UserInfo.MINE.profile.avatar)
				|| !TextUtils.equals(editedProfile.birthday, UserInfo.MINE.profile.birthday)
				|| !TextUtils.equals(editedProfile.signature, UserInfo.MINE.profile.signature)) {
			// From here on, MINE.profile and editedProfile are the same object.
			UserInfo.MINE.profile = editedProfile;
			// The request runs on an io thread; the observer persists the user only when errCode
			// is 0.
			MatchApi.api.updateProfile(UserInfo.MINE.profile).subscribeOn(Schedulers.io()).subscribe(new SaveProfileObserver(this));
			// The event is posted at once, without waiting for the server reply.
			EventBus.post(new Event(IEventInfo.PROFILE_UPDATE, UserInfo.MINE.profile));
		}
	}

	@Override
	public void onBackPressed() {
		saveProfile();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Disposing stops the upload observer from touching this destroyed screen's dialog and
		// views.
		if (uploadSubscription != null) uploadSubscription.dispose();
		// A recreation keeps the file for the result that the new screen gets.
		if (photoFile != null && !isChangingConfigurations()) photoFile.delete();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or crop step leaves every field as it was.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			// A gallery pick has nothing to do here; it falls through to the URI handling below.
			case 100:
				break;

			case 101:
				// deal picture from camera
				if (photoFile.exists()) {
					cropImage(Uri.fromFile(photoFile));
					return;
				}
				break;

			case 102:
				// The crop step wrote avatar.jpg, which photoFile now names.
				uploadAvatar();
				return;

			default:
				return;
		}

		// deal picture from the returned uri; a camera result with only a thumbnail has none
		if (data != null && data.getData() != null) {
			Uri imgUri = data.getData();
			// A file URI can be cropped directly; a content URI is first resolved to a filesystem
			// path through the DATA column.
			if ("file".equals(imgUri.getScheme())) {
				cropImage(imgUri);
			} else {
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);
				if (cursor != null) {
					String actualStr = null;
					try {
						// An empty cursor or one without the DATA column gives no path.
						int column = cursor.getColumnIndex(filePathColumn[0]);
						if (cursor.moveToFirst() && column >= 0) actualStr = cursor.getString(column);
					} finally {
						cursor.close();
					}
					if (actualStr != null)
						cropFromPath(actualStr);
				}
			}
		}
	}

	/**
	 * The callback trims the input and rejects it with a toast and false when it is under 2
	 * characters. For example, "  ab " becomes "ab" and is accepted. Accepted text updates both
	 * the working copy and the row.
	 */
	private void showNicknameEditor() {
		EditText editText = DialogUtils.showInputDialog(this, R.string.edit_nickname, new DialogUtils.InputCallback() {
			@Override
			public boolean onInput(EditText underlying) {
				String text = underlying.getText().toString().trim();
				if (text.length() < 2) {
					Toast.makeText(ProfileActivity.this, R.string.tips_text_short, Toast.LENGTH_SHORT).show();
					return false;
				} else {
					editedProfile.nickname = text;
					nicknameView.setText(text);
					return true;
				}
			}
		});
		editText.setHint(R.string.hint_nickname);
		// Typing is capped at 16 characters.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
		// Pre-fills the current nickname with the cursor at its end.
		if (editedProfile.nickname != null) {
			editText.setText(editedProfile.nickname);
			editText.setSelection(editedProfile.nickname.length());
		}
	}


	/**
	 * Same rules as the nickname editor (trim, at least 2 characters), with a cap of 100
	 * characters.
	 */
	private void showSignatureEditor() {
		EditText editText = DialogUtils.showInputDialog(this, R.string.signature, new DialogUtils.InputCallback() {
			@Override
			public boolean onInput(EditText underlying) {
				String text = underlying.getText().toString().trim();
				if (text.length() < 2) {
					Toast.makeText(ProfileActivity.this, R.string.tips_text_short, Toast.LENGTH_SHORT).show();
					return false;
				} else {
					editedProfile.signature = text;
					signatureView.setText(text);
					return true;
				}
			}
		});
		editText.setHint(R.string.hint_signature);
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		editText.setText(editedProfile.signature);
		if (editedProfile.signature != null) {
			editText.setText(editedProfile.signature);
			editText.setSelection(editedProfile.signature.length());
		}
	}

	/**
	 * The picker opens on the working birthday; it can go from today back to 100 years ago.
	 */
	private void showBirthdayPicker() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(DateUtils.parse(editedProfile.birthday));
		DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker months are zero-based, hence month + 1. For example, 1990, 4, 7 is
				// stored as "1990-05-07", and the age row is refreshed from it.
				editedProfile.birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
				Date birthday = DateUtils.parse(editedProfile.birthday);
				int age = DateUtils.getAge(birthday);
				if (age <= 0) age = 0;
				birthdayView.setText(getString(R.string.age_info, age, getString(DateUtils.getAgeLabelRes(birthday))));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		picker.setOwnerActivity(this);
		DatePicker datePicker = picker.getDatePicker();
		// The same calendar is reused: the maximum is now, then it is moved back 100 years for the
		// minimum.
		calendar.setTime(new Date());
		datePicker.setMaxDate(calendar.getTimeInMillis());
		calendar.add(Calendar.YEAR, -100);
		datePicker.setMinDate(calendar.getTimeInMillis());
		picker.show();
	}

	/**
	 * Full-screen chooser between camera and gallery; a tap on the container or outside closes it.
	 */
	private void showAvatarDialog() {
		final Dialog dialog = new Dialog(this, R.style.DialogFullScreen);
		dialog.setContentView(R.layout.dialog_avatar_selection);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setOwnerActivity(this);

		dialog.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Makes sure the thumbs directory exists, and removes any old photo.jpg so the
				// camera result check sees only a new file.
				new File(GameStorage.getInstance(ProfileActivity.this).getThumbsDir()).mkdirs();
				photoFile = new File(GameStorage.getInstance(ProfileActivity.this).getThumbsDir(), "photo.jpg");
				photoFile.delete();
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)), 101);
			}
		});

		dialog.findViewById(R.id.from_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					new File(GameStorage.getInstance(ProfileActivity.this).getThumbsDir()).mkdirs();
					// The catch covers a failed launch, such as no app able to handle the pick.
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		dialog.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void cropFromPath(String path) {
		cropImage(Uri.fromFile(new File(path)));
	}

	/**
	 * Points photoFile at avatar.jpg and asks the crop activity for a 512x512 square JPEG. The
	 * image is written to that file instead of being returned in the intent, and the result
	 * arrives as request 102.
	 */
	private void cropImage(Uri imgUri) {
		photoFile = new File(GameStorage.getInstance(ProfileActivity.this).getThumbsDir(), "avatar.jpg");

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imgUri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 102);

	}

	/**
	 * Shows a progress dialog whose cancel disposes the upload, starts the upload of photoFile,
	 * and previews the cropped image right away.
	 */
	private void uploadAvatar() {
		Dialog dialog = DialogUtils.showProgressDialog(this, R.string.prompt_upload_avatar);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (uploadSubscription != null)
					uploadSubscription.dispose();
			}
		});

		uploadSubscription = MatchApi.applySchedulers(AvatarUploader.updateAvatar(photoFile, getPackageName()))
				.subscribeWith(new MatchObserver<String>(){
					@Override
					public void onResult(int errCode, String avatar) {
						dialog.dismiss();
						uploadSubscription = null;
						// A null avatar URL is treated as a failed upload.
						if (avatar != null) {
							// Setting both the shared profile and the working copy keeps
							// saveProfile from counting the avatar as a change.
							UserInfo.MINE.profile.avatar = avatar;
							editedProfile.avatar = avatar;
							UserAuth.saveUser(ProfileActivity.this, UserInfo.MINE);
							Toast.makeText(ProfileActivity.this, R.string.avatar_update_success, Toast.LENGTH_SHORT).show();
							EventBus.post(new Event(IEventInfo.PROFILE_UPDATE, UserInfo.MINE.profile));
						} else {
							Toast.makeText(ProfileActivity.this, R.string.avatar_update_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialog.show();
		// The preview is decoded from the local crop while the upload is still running.
		avatarView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
	}

	/**
	 * Static, and holding only the application context, so the pending save does not keep the
	 * activity alive.
	 */
	private static class SaveProfileObserver extends MatchObserver<Void> {
		Context appContext;

		SaveProfileObserver(Context context) {
			appContext = context.getApplicationContext();
		}

		@Override
		public void onResult(int errCode, Void result) {
			// Only a zero errCode persists the updated user locally.
			if (errCode == 0) {
				UserAuth.saveUser(appContext, UserInfo.MINE);
			}
		}
	}
}
