/*
 * Shows the friend list in a RecyclerView filled from FriendListManager.friends and kept up to
 * date by bus events that refresh, replace, add, remove or reposition entries. The search button
 * opens SearchActivity and the share button calls UserAuth.shareRecommend. The event subscription
 * is disposed in onDestroy.
 */
package com.brivanix.game.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.friends.FriendListManager;

import io.reactivex.disposables.Disposable;

public class FriendActivity extends BaseActivity {

    private FriendListAdapter friendAdapter;
    private Disposable eventSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        findViewById(R.id.page_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.friend_list);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        RecyclerView rv = (RecyclerView) findViewById(R.id.friend_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(friendAdapter = new FriendListAdapter());
        eventSubscription = new EventSubscriber() {
            @Override
            public void onNext(Object o) {
                handleEvent((Event) o);
            }

            public void handleEvent(Event event) {
                // 256 refreshes the row of a listed profile, 1024 reloads the whole list from
                // FriendListManager, and 1025 and 1026 add or remove one entry.
                switch (event.what) {
                    case 256:
                        if (event.obj instanceof UserProfile) {
                            UserProfile profile = (UserProfile) event.obj;
                            int pos = friendAdapter.indexOf(profile);
                            // indexOf gives -1 for a profile that is not listed, and then no row
                            // is refreshed.
                            if (pos != -1) friendAdapter.notifyItemChanged(pos);
                        }
                        break;
                    case 1024:
                        friendAdapter.replaceAll(FriendListManager.friends);
                        break;
                    case 1025:
                        friendAdapter.add((UserProfile) event.obj);
                        break;
                    case 1026:
                        friendAdapter.remove((UserProfile) event.obj);
                        break;
                    case 1027:
                        // move the friend to its new position
                        if (event.obj instanceof UserProfile) {
                            UserProfile profile = (UserProfile) event.obj;
                            // Removing and then adding again, rather than refreshing the row, lets
                            // the adapter place the profile wherever add puts it. A payload that
                            // is not a UserProfile is ignored.
                            friendAdapter.remove(profile);
                            friendAdapter.add(profile);
                        }
                        break;
                }
            }
        };

        // Filled from the current friends after the subscriber is created; later changes arrive as
        // events.
        friendAdapter.replaceAll(FriendListManager.friends);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.share:
                UserAuth.shareRecommend(this);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (eventSubscription != null) {
            // Disposing ends event delivery to this activity's adapter once the screen is gone.
            eventSubscription.dispose();
        }
        super.onDestroy();
    }
}
