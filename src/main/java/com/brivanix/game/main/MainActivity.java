/*
 * Home screen with a clickable avatar header that opens the user info screen, and a three-page
 * ViewPager for games, play and chat tied to a TabLayout. The chat tab carries an unread dot. It
 * is driven by UnreadCounter.unread, by app events and by currentPage, which records the visible
 * page so the dot stays hidden while chat is open. onCreate also starts the update check,
 * analytics, the background web core install and a profile refresh. The two subscriptions are kept
 * in disposables and released in onDestroy. onResume reloads the avatar when the profile's URL has
 * changed, and back must be pressed twice within two seconds to leave.
 */
package com.brivanix.game.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.im.UnreadCounter;
import com.brivanix.game.list.GameListFragment;
import com.brivanix.game.play.PlayListFragment;
import com.brivanix.game.chat.ChatFragment;
import com.brivanix.game.ui.UserInfoActivity;
import com.brivanix.game.update.UpdateCheckTask;
import com.brivanix.game.webview.XWalkCoreLoader;

import io.reactivex.disposables.Disposable;

public class MainActivity extends BaseActivity {
	
	/**
	 * One fragment per pager position, in the same order as the page titles.
	 */
	private final Fragment[] fragments = new Fragment[3];
	private long lastBackPressTime;
	private View tabIndicator;
	private int currentPage;
	private ImageView avatarView;
	private String cachedAvatarUrl;
	/**
	 * Slot 0 holds the event subscription and slot 1 the profile request; a slot is null when
	 * there is nothing to dispose.
	 */
	private final Disposable[] disposables = new Disposable[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		new UpdateCheckTask(getApplicationContext(), null).execute();
		avatarView = (ImageView) findViewById(R.id.avatar);
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventFlow.trackEvent(MainActivity.this, "zg-1-0005");
				Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
				startActivity(intent);
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);

		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fragments.length; i++) {
			// After a recreation the pager reuses fragments restored under these tags, so the
			// array is filled from them to refer to the live instances rather than to new ones.
			fragments[i] = fm.findFragmentByTag(makeFragmentTag(R.id.view_pager, i));
		}

		pager.setAdapter(new FragmentPagerAdapter(fm) {
			final int[] pageTitles = new int[]{
					R.string.page_game,
					R.string.page_play,
					R.string.page_chat,
			};

			@Override
			public int getCount() {
				return pageTitles.length;
			}

			@Override
			public Fragment getItem(int position) {
				// Positions 0 and 1 are fixed; any other position, in practice 2, gets the chat
				// page.
				if (fragments[position] == null) {
					switch (position) {
					case 0:
						fragments[position] = new GameListFragment();
						break;
					case 1:
						fragments[position] = new PlayListFragment();
						break;
					default:
						fragments[position] = new ChatFragment();
						break;
					}
				}
				return fragments[position];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(pageTitles[position]);
			}
		});

		TabLayout tabLayout = (TabLayout) findViewById(R.id.view_tabs);
		tabLayout.setupWithViewPager(pager);

		// Tab index 2 is the chat tab, and its custom layout supplies the indicator dot, shown at
		// once if unread messages already exist.
		TabLayout.Tab chatTab = tabLayout.getTabAt(2);
		if (chatTab != null) {
			chatTab.setCustomView(R.layout.tab_with_indicator);
			tabIndicator = chatTab.getCustomView().findViewById(R.id.indicator);
			if (UnreadCounter.unread > 0) {
				tabIndicator.setVisibility(View.VISIBLE);
			}
		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Opening chat hides the dot, and recording the page lets the event handler and
				// onResume keep it hidden there.
				if (position == 2 && tabIndicator != null) {
					tabIndicator.setVisibility(View.INVISIBLE);
				}
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		EventFlow.start(getApplicationContext());
		EventFlow.trackEvent(getApplicationContext(), "zg-1-0003");

		XWalkCoreLoader.installInBackground(getApplicationContext());

		if (UserInfo.MINE.userId != null) {
			disposables[1] = MatchApi.applySchedulers(MatchApi.api.getProfile(UserInfo.MINE.userId))
					.subscribeWith(new MatchObserver<UserProfile>() {
						@Override
						public void onResult(int code, UserProfile profile) {
							// Clearing the slot keeps onDestroy from disposing a request that has
							// already finished. A non-null profile replaces the in-memory one and
							// is persisted through UserAuth.saveUser.
							disposables[1] = null;
							if (profile != null) {
								UserInfo.MINE.profile = profile;
								UserAuth.saveUser(MainActivity.this, UserInfo.MINE);
							}
						}
					});
		}

		// The subscriber is stored as a Disposable so onDestroy can end it.
		disposables[0] = new EventSubscriber<Event>() {
			@Override
			public void onNext(Event event) {
				handleEvent(event);
			}

			public void handleEvent(Event event) {
				switch (event.what) {
				case 4096:
					// Event 4096 shows the dot only when chat is not on screen and unread is above
					// zero.
					if (currentPage != 2 && tabIndicator != null && UnreadCounter.unread > 0) {
						tabIndicator.setVisibility(View.VISIBLE);
					}
					break;
				case 8194:
				case 8195:
				case 4097:
					// These three events hide the dot only once unread has dropped to zero and
					// chat is not on screen.
					if (currentPage != 2 && tabIndicator != null && UnreadCounter.unread == 0) {
						tabIndicator.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check forces a load on the first resume even when the avatar is null, because
		// TextUtils.equals(null, null) is true.
		if (cachedAvatarUrl == null || !TextUtils.equals(cachedAvatarUrl, UserInfo.MINE.profile.avatar)) {
			cachedAvatarUrl = UserInfo.MINE.profile.avatar;
			ImageLoader.loadAvatar(avatarView, cachedAvatarUrl, UserInfo.MINE.profile.gender);
		}
		if (currentPage == 2 && tabIndicator != null) {
			tabIndicator.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Example: presses at 0 ms and 1500 ms exit. A second press at 2500 ms only shows the
		// toast again and restarts the two-second window.
		if ((now - lastBackPressTime) < 2000) {
			super.onBackPressed();
		} else {
			lastBackPressTime = now;
			Toast.makeText(this, R.string.prompt_exit, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		for (Disposable d: disposables) {
			if (d != null) {
				d.dispose();
			}
		}
		super.onDestroy();
	}

	// see FragmentPagerAdapter
	public static String makeFragmentTag(int viewId, int index) {
		// For example, index 2 of the pager gives "android:switcher:" plus the view id plus ":2".
		return "android:switcher:" + viewId + ":" + index;
	}
}
