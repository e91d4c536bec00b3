/*
 * Looks up a user by the exact id typed into the search box and shows the result with an
 * add-friend button. The current user and existing friends are matched locally and shown with the
 * button disabled. Any other id is requested from the server, and a miss shows the prompt view.
 * Choosing add friend passes the found profile to FriendListManager and closes the screen.
 */
package com.brivanix.game.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;

import io.reactivex.disposables.Disposable;

public class SearchActivity extends BaseActivity {
    /**
     * Trimmed text of the editor, updated on each change and null until the user types.
     */
    private String keyword;

    /**
     * Non-null while a server request is pending; search() ignores new searches until the request
     * finishes.
     */
    private Disposable searchDisposable;

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView userIdView;
    private TextView addFriendView;

    private View promptView;

    private UserProfile foundProfile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // The activity is the click listener for back, search and add-friend; other ids go to the
        // base class.
        findViewById(R.id.page_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.search);

        final View searchButton = findViewById(R.id.search);
        searchButton.setOnClickListener(this);

        final EditText editText = (EditText) findViewById(R.id.editor);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyword = s.toString().trim();
                // The search button is enabled only for non-empty trimmed text.
                searchButton.setEnabled(keyword.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
        userIdView = (TextView) findViewById(R.id.user_id);
        addFriendView = (TextView) findViewById(R.id.add_friend);
        promptView = findViewById(R.id.prompt);
        addFriendView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                // Clears the previous result before the new lookup, so stale data is not shown
                // while the request runs.
                hideProfile();
                promptView.setVisibility(View.INVISIBLE);
                search();
                break;
            case R.id.add_friend:
                // The add-friend view is shown only by showProfile, which also sets foundProfile,
                // so this is the profile currently on screen.
                FriendListManager.addFriend(this, foundProfile);
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void search() {
        // While a request is pending, another tap does nothing.
        if (searchDisposable == null) {
            // A local match returns without any request. The id must match exactly after trimming.
            if (keyword.equals(UserInfo.MINE.userId)) {
                showProfile(UserInfo.MINE.profile, true);
                return;
            }
            for (UserProfile profile : FriendListManager.friends) {
                if (keyword.equals(profile.userId)) {
                    showProfile(profile, true);
                    return;
                }
            }
            // The handle is cleared in onResult before the views change, which lets the next
            // search start.
            searchDisposable = MatchApi.applySchedulers(MatchApi.api.getProfile(keyword)).subscribeWith(new MatchObserver<UserProfile>() {
                @Override
                public void onResult(int ret, UserProfile profile) {
                    searchDisposable = null;
                    if (profile != null) {
                        showProfile(profile, false);
                    } else {
                        hideProfile();
                        promptView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending request keeps its result from reaching this destroyed activity.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        super.onDestroy();
    }

    private void showProfile(UserProfile profile, boolean isExist) {
        promptView.setVisibility(View.INVISIBLE);

        avatarView.setVisibility(View.VISIBLE);
        ImageLoader.loadAvatar(avatarView, profile.avatar, profile.gender);

        nicknameView.setVisibility(View.VISIBLE);
        nicknameView.setText(profile.nickname);

        userIdView.setVisibility(View.VISIBLE);
        userIdView.setText(profile.userId);

        addFriendView.setVisibility(View.VISIBLE);
        // isExist means the current user or an existing friend. In that case the button reads as
        // already added and is disabled.
        addFriendView.setText(isExist ? R.string.added : R.string.add_friend);
        addFriendView.setEnabled(!isExist);

        foundProfile = profile;
    }

    /**
     * Only the result views are hidden; the callers handle the prompt view.
     */
    private void hideProfile() {
        avatarView.setVisibility(View.INVISIBLE);
        nicknameView.setVisibility(View.INVISIBLE);
        userIdView.setVisibility(View.INVISIBLE);
        addFriendView.setVisibility(View.INVISIBLE);
    }
}
