/*
 * Shows a user profile page with avatar, nickname, age, gender, rank and points, plus a grid of up
 * to six photos. The same screen serves two cases. On the signed-in user's own page, the grid ends
 * in an add slot, and picked photos are uploaded one by one and then synced to the server. On
 * another user's page, friend and chat buttons follow friend-list events that match this page's
 * user id. If the passed profile has no birthday, the full profile is fetched and replaces the
 * fields and the photo grid.
 */
package com.brivanix.game.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.avatar.AvatarUploader;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.data.IEventInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchErrorObserver;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.rank.RankActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private UserProfile profile;
    /**
     * URL last handed to the avatar loader; refreshProfileViews compares against it so an
     * unchanged avatar is not reloaded.
     */
    private String avatarUrl = null;
    private TextView nicknameView;
    private TextView rankNameView;
    private ImageView editView;
    private ImageView avatarView;
    private PhotoAdapter photoAdapter;
    private View addFriendView;
    private View sayHiView;
    private View challengeView;
    private Dialog uploadDialog;
    /**
     * Holds the friend-event subscription on another user's page, and later the current upload
     * stream; onDestroy disposes whichever is stored.
     */
    private Disposable uploadSubscription;
    /**
     * User id captured after the profile is chosen; event filtering and the settings result check
     * compare against it.
     */
    private String profileUserId;
    /**
     * Local file paths of the current upload batch, in the order they were inserted into the grid
     * and are uploaded.
     */
    private String[] uploadPaths;
    /**
     * Number of paths in uploadPaths already replaced by server URLs; indexes the next path to
     * finish.
     */
    private int uploadedCount;
    private float photoCornerRadius;

    /**
     * A null user, or one whose id equals the signed-in user's, opens the own-profile variant in
     * onCreate.
     */
    public static void start(Context context, @Nullable UserProfile user) {
        context.startActivity(new Intent(context, UserInfoActivity.class).putExtra("profile", user));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        findViewById(R.id.page_back).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.avatar);
        rankNameView = (TextView) findViewById(R.id.rank_name);
        profile = (UserProfile) getIntent().getSerializableExtra("profile");
        editView = (ImageView) findViewById(R.id.edit);
        nicknameView = (TextView) findViewById(R.id.nickname);
        // Another user's page needs a non-null extra whose id differs from the signed-in id;
        // anything else falls through to the own page.
        if (profile != null && !profile.userId.equals(UserInfo.MINE.userId)) {
            addFriendView = findViewById(R.id.add_friend);
            sayHiView = findViewById(R.id.say_hi);
            challengeView = findViewById(R.id.challenge);
            addFriendView.setOnClickListener(this);
            sayHiView.setOnClickListener(this);
            challengeView.setOnClickListener(this);
            editView.setImageResource(R.mipmap.icon_more);
            editView.setOnClickListener(this);
            // The add buttons show only while the friend list does not contain this profile.
            updateFriendButtons(!FriendListManager.friends.contains(profile));

            uploadSubscription = new EventSubscriber() {
                @Override
                public void onNext(Object o) {
                    handleEvent((Event) o);
                }

                public void handleEvent(Event e) {
                    // Events about other users, or whose payload is not a UserProfile, are
                    // ignored, so only this page's user changes the buttons.
                    if (!(e.obj instanceof UserProfile) || !((UserProfile) e.obj).userId.equals(profileUserId)) {
                        return;
                    }
                    switch (e.what) {
                        case IEventInfo.CONTACT_ADDED:
                            refreshProfileViews();
                            updateFriendButtons(false);
                            break;
                        case IEventInfo.CONTACT_DELETED:
                            updateFriendButtons(true);
                            break;
                        case IEventInfo.PROFILE_UPDATE:
                            refreshProfileViews();
                            break;
                    }
                }
            };
        } else {
            // The own page always works on the shared MINE profile object, which later identity
            // checks against UserInfo.MINE.profile rely on.
            profile = UserInfo.MINE.profile;
            findViewById(R.id.user_info).setOnClickListener(this);
            View view = findViewById(R.id.rank);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);
            view = findViewById(R.id.invite);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);
            view = findViewById(R.id.settings);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.edit).setVisibility(View.VISIBLE);
        }
        // Both branches have set profile by this point, so the id read here is never that of a
        // null profile.
        profileUserId = profile.userId;
        refreshProfileViews();
        ((TextView) findViewById(R.id.user_id))
              .setText(getString(R.string.user_id) + ":" + profile.userId);
        // Converts 3dp to pixels for the rounded photo corners, for example 9px at density 3.
        photoCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
              getResources().getDisplayMetrics());
        RecyclerView galleryView = (RecyclerView) findViewById(R.id.gallery);
        galleryView.setLayoutManager(new GridLayoutManager(this, 3));
        galleryView.setAdapter(photoAdapter = new PhotoAdapter());
        galleryView.setNestedScrollingEnabled(false);
        // Trims the list to its first six entries; with eight photos the loop removes indexes 7
        // and 6 and stops at size 6.
        int size = profile.photos.size();
        if (size > 6) {
            for (; 6 < size; size--) {
                profile.photos.remove(size - 1);
            }
        }
        photoAdapter.addAll(profile.photos);
        // Only the own page gets the null add slot, and only while there is room; four photos give
        // a grid of five items.
        if (profile == UserInfo.MINE.profile) {
            if (profile.photos.size() < 6) {
                photoAdapter.add(null);
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The left padding is set in raw pixels only for these exact width and density pairs; the
        // right padding becomes 0.
        if ((metrics.widthPixels == 1440 && metrics.density < 4) ||
                (metrics.widthPixels == 1080 && metrics.density < 3)) {
            galleryView.setPadding(metrics.widthPixels == 1080 ? 50 : 60,
                    galleryView.getPaddingTop(), 0, galleryView.getPaddingBottom());
        }
        // A missing birthday triggers a server fetch whose result replaces the profile and the
        // grid.
        if (profile.birthday == null) {
            loadProfile();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_friend:
                FriendListManager.addFriend(this, profile);
                break;
            case R.id.say_hi:
            case R.id.challenge:
                ChatActivity.start(this, profile);
                break;
            case R.id.invite:
                EventFlow.trackEvent(this, "zg-1-0007");
                UserAuth.shareRecommend(this);
                break;
            case R.id.rank:
                startActivity(new Intent(this, RankActivity.class));
                break;
            case R.id.settings:
                // Request code 0x101 is checked in onActivityResult to decide whether this page
                // should close.
                startActivityForResult(new Intent(this, SettingsActivity.class), 0x101);
                break;
            case R.id.edit:
                showOptionsDialog();
                break;
            case R.id.user_info:
                // Request code 0x100 makes onActivityResult redraw from MINE after the profile
                // editor returns OK.
                startActivityForResult(new Intent(this, ProfileActivity.class), 0x100);
                break;
            case R.id.page_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0x100:
                if (resultCode == RESULT_OK) {
                    profile = UserInfo.MINE.profile;
                    refreshProfileViews();
                }
                break;
            case 0x101:
                if (resultCode == RESULT_OK) {
                    // After settings returns OK, the page closes once the signed-in id no longer
                    // matches the id captured in onCreate.
                    if (!TextUtils.equals(profileUserId, UserInfo.MINE.userId)) {
                        finish();
                    }
                }
                break;
            case 0x102:
                if (resultCode == RESULT_OK && data != null) {
                    // The result list is read with the same extra key the picker result uses, and
                    // is then inserted and uploaded.
                    List<me.wangyi.imagepicker.b.b> list = data.getParcelableArrayListExtra("extra_image_list");
                    addPickedPhotos(list);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a progress dialog from staying attached to a destroyed activity.
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
        if (uploadSubscription != null) {
            // Disposing stops the event or upload callbacks from touching views after destroy.
            uploadSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * The menu is reached from the edit view, which on another user's page shows only once they
     * are a friend.
     */
    private void showOptionsDialog() {
        final Dialog dialog = DialogUtils.createDialog(this, R.layout.options_contact, Gravity.CENTER);
        dialog.findViewById(R.id.remark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showRemarkDialog();
            }
        });
        dialog.findViewById(R.id.blacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The button state changes later through the CONTACT_DELETED event handled in
                // onCreate.
                FriendListManager.removeFriend(profile);
            }
        });
        dialog.show();
    }

    private void showRemarkDialog() {
        EditText editText = DialogUtils.showInputDialog(this, R.string.remark, new DialogUtils.InputCallback() {
            @Override
            public boolean onInput(EditText editText) {
                // The remark is trimmed first, so two spaces around one letter count as too short.
                String nickname = editText.getText().toString().trim();
                if (nickname.length() < 2) {
                    Toast.makeText(UserInfoActivity.this, R.string.tips_text_short, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // The remark overwrites the profile's nickname and updates the view right away
                // before the friend list is told.
                profile.nickname = nickname;
                nicknameView.setText(nickname);
                FriendListManager.updateFriendNickname(profile);
                return true;
            }
        });
        editText.setHint(R.string.hint_nickname);
        // Input is capped at 16 characters, and any current nickname is prefilled with the cursor
        // placed at its end.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        if (profile.nickname != null) {
            editText.setText(profile.nickname);
            editText.setSelection(profile.nickname.length());
        }
    }

    private void showPhotoDeleteDialog(final String photo) {
        final Dialog dialog = DialogUtils.createSimpleDialog(this, R.layout.dialog_delete);
        dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grid and profile.photos change locally first, then the whole profile is
                // pushed to the server.
                removePhotoAndSync(photo);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void refreshProfileViews() {
        // A null avatarUrl always forces a load, so the first call draws the avatar even when the
        // URL itself is null.
        if (avatarUrl == null || !TextUtils.equals(avatarUrl, profile.avatar)) {
            ImageLoader.loadAvatar(avatarView, avatarUrl = profile.avatar, profile.gender);
        }
        nicknameView.setText(profile.nickname);
        TextView view = (TextView) findViewById(R.id.gender);
        view.setText(DateUtils.formatAge(profile.birthday));
        // Gender 0 picks the male icon and any other value picks the female one.
        view.setCompoundDrawablesWithIntrinsicBounds(profile.gender == 0 ? R.mipmap.male : R.mipmap.female, 0, 0, 0);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(UserAuth.getRankName(this, profile.rank));
        ForegroundColorSpan span = new ForegroundColorSpan(UserAuth.getRankColor(profile.rank));
        // Three spans cover consecutive ranges: the rank name from 0, the points label from
        // rankEnd, and the number from pos. With a four-letter rank name, the rank span is 0 to 4
        // and the label span starts at 4.
        int rankEnd = sb.length();
        sb.setSpan(span, 0, rankEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append("  ").append(getString(R.string.points)).append(": ");
        span = new ForegroundColorSpan(0xcc01020d);
        int pos = sb.length();
        sb.setSpan(span, rankEnd, pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        long points = profile.points;
        // Negative or zero points are shown as 0.
        if (points <= 0)
            points = 0;
        sb.append(String.valueOf(points));
        span = new ForegroundColorSpan(0xffef3580);
        sb.setSpan(span, pos, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        rankNameView.setText(sb);
    }

    private void updateFriendButtons(boolean canAddFriend) {
        // Only another user's page sets addFriendView, so on the own page this does nothing.
        if (addFriendView != null) {
            if (canAddFriend) {
                addFriendView.setVisibility(View.VISIBLE);
                sayHiView.setVisibility(View.VISIBLE);
                challengeView.setVisibility(View.GONE);
                editView.setVisibility(View.GONE);
            } else {
                addFriendView.setVisibility(View.GONE);
                sayHiView.setVisibility(View.GONE);
                challengeView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void addPickedPhotos(List<me.wangyi.imagepicker.b.b> list) {
        int pickSize = list.size();
        if (pickSize > 0) {
            int position = photoAdapter.getItemCount();
            // On the own page the grid ends in the add slot. If the picks fill it to six photos,
            // the slot is removed: five items plus two picks gives 7, so the slot at index 4 goes.
            if (profile == UserInfo.MINE.profile && position + pickSize == 7) {
                photoAdapter.removeAt(position - 1);
            }
            // Inserts start where the add slot was, one before the old count. A remaining slot is
            // pushed to the end, and the photos land at indexes 4 and 5.
            position -= 1;
            uploadPaths = new String[pickSize];
            int i = 0;
            for (me.wangyi.imagepicker.b.b item : list) {
                uploadPaths[i] = item.a();
                photoAdapter.insert(uploadPaths[i], position++);
                ++i;
            }
            uploadPhotos();
        }
    }

    private void pickPhotos() {
        // Counts free photo places, treating one grid item as the add slot: five items give 6 - 5
        // + 1 = 2.
        int count = 6 - photoAdapter.getItemCount() + 1;
        if (count > 0) {
            new me.wangyi.imagepicker.a_2()
                  .a(1)
                  .b(count)
                  .c(0x102)
                  .a(this);
        }
    }

    private void removePhoto(String photo) {
        photoAdapter.remove(photo);
        profile.photos.remove(photo);
        // Removing from a full grid leaves no trailing slot, so one is added back; six photos
        // minus one gives five plus the slot.
        if (profile == UserInfo.MINE.profile && photoAdapter.getItem(photoAdapter.getItemCount() - 1) != null) {
            photoAdapter.add(null);
        }
    }

    private void removePhotoAndSync(String photo) {
        removePhoto(photo);
        syncPhotos();
    }

    private void syncPhotos() {
        // Sends the whole profile, including its photo list, and leaves error handling to
        // MatchErrorObserver.
        MatchApi.api.updateProfile(profile)
              .subscribeOn(Schedulers.io())
              .subscribe(new MatchErrorObserver());
    }

    private void loadProfile() {
        MatchApi.applySchedulers(MatchApi.api.getProfile(profile.userId))
              .subscribe(new MatchObserver<UserProfile>() {
                  @Override
                  public void onResult(int code, UserProfile response) {
                      if (response != null) {
                          // For mark 1, the locally held nickname, key and mark are kept over the
                          // fetched values.
                          if (profile.mark == 1) {
                              response.nickname = profile.nickname;
                              response.key = profile.key;
                              response.mark = profile.mark;
                          }
                          // The friend list is updated with the fetched profile before it replaces
                          // this page's profile.
                          FriendListManager.updateFriendKey(response);
                          // The own page hands the fetched profile to MINE too, so it stays the own page.
                          if (profile == UserInfo.MINE.profile) UserInfo.MINE.profile = response;
                          profile = response;
                          refreshProfileViews();
                          // Replaces the grid with the fetched list, plus the own page's add slot.
                          photoAdapter.replaceAll(response.photos);
                          // The fetched photo list is not trimmed, unlike in onCreate, and the add
                          // slot is added only below six.
                          if (profile == UserInfo.MINE.profile && profile.photos.size() < 6) photoAdapter.add(null);
                      }
                  }
              });
    }

    private void uploadPhotos() {
        final String packageName = getPackageName();
        // The progress dialog is stored so the result handler and onDestroy can dismiss it.
        uploadDialog = DialogUtils.showProgressDialog(this, R.string.prompt_upload_picture);
        uploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling drops the dialog and disposes the upload stream, so no more results
                // reach the handler.
                uploadDialog = null;
                if (uploadSubscription != null) {
                    uploadSubscription.dispose();
                    uploadSubscription = null;
                }
            }
        });
        // Reset before each batch because results are matched to uploadPaths by this counter.
        uploadedCount = 0;
        // concatMap uploads one path at a time in array order, so each result belongs to
        // uploadPaths[uploadedCount].
        uploadSubscription = MatchApi.applySchedulers(Observable.fromArray(uploadPaths)
              .concatMap(new Function<String, ObservableSource<String>>() {
                  @Override
                  public ObservableSource<String> apply(String path) throws Exception {
                      return AvatarUploader.uploadAvatarFile(path, packageName);
                  }
              }))
              .subscribeWith(new MatchObserver<String>() {
                  @Override
                  public void onResult(int code, String url) {
                      // A null URL ends the batch: the failed path and every path after it are
                      // removed from the grid. With three paths and the second failing,
                      // uploadedCount is 1, so paths 1 and 2 are removed and path 0's URL stays.
                      if (url == null) {
                          Toast.makeText(UserInfoActivity.this, R.string.picture_upload_failed, Toast.LENGTH_SHORT).show();
                          if (uploadDialog != null) {
                              uploadDialog.dismiss();
                              uploadDialog = null;
                          }
                          for (int i = uploadedCount; i < uploadPaths.length; i++) {
                              removePhoto(uploadPaths[i]);
                          }
                      } else {
                          // profile.photos only gets server URLs, never local paths, and the
                          // profile is synced only after every path has succeeded. The grid swaps
                          // the path (uploads finish in order) for its URL, so a delete finds it.
                          int index = photoAdapter.indexOf(uploadPaths[uploadedCount]);
                          photoAdapter.removeAt(index);
                          photoAdapter.insert(url, index);
                          ++uploadedCount;
                          profile.photos.add(url);
                          // The profile is synced once per batch, after the last path has its URL.
                          if (uploadedCount == uploadPaths.length) {
                              Toast.makeText(UserInfoActivity.this, R.string.picture_upload_success, Toast.LENGTH_SHORT).show();
                              if (uploadDialog != null) {
                                  uploadDialog.dismiss();
                                  uploadDialog = null;
                              }
                              syncPhotos();
                          }
                      }
                  }
              });
    }

    /**
     * Items are photo URLs or local paths, with null standing for the add slot.
     */
    class PhotoAdapter extends BaseListAdapter<String> {
        @Override
        protected ItemHolder<String> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            return new PhotoViewHolder(inflater.inflate(R.layout.photo_list_item, parent, false));
        }
    }

    class PhotoViewHolder extends ItemHolder<String> {
        public PhotoViewHolder(View view) {
            super(view);
            // The clickable flag is set once per holder, based on which profile is shown when the
            // holder is created.
            if (profile != UserInfo.MINE.profile) { // photos of other users are not editable
                view.setClickable(false);
            }
        }

        @Override
        public void setData(String photo) {
            super.setData(photo);
            ImageView view = (ImageView) itemView;
            // Real photos load rounded and stretched over the item, while the null slot shows a
            // centred add icon on the add background.
            if (photo != null) {
                view.setBackground(null);
                ImageLoader.loadRounded(view, photo, photoCornerRadius, R.mipmap.game_icon_default);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                view.setBackgroundResource(R.drawable.bg_photo_add);
                view.setImageResource(R.mipmap.add_icon);
                view.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            // Tapping the null slot opens the picker, and tapping a photo asks whether to delete
            // that exact string.
            if (data == null) {
                pickPhotos();
            } else {
                showPhotoDeleteDialog(data);
            }
        }
    }
}
