/*
 * Shows a ranking in two parts: the first three users fill fixed top slots, and everyone after
 * them goes into a RecyclerView through RankAdapter. Pages are requested 100 at a time from
 * MatchApi.api.getRank, by offset and the selected game id. loadedCount tracks how many top slots
 * responses have filled, and the offset is the number of users already shown. An event
 * subscription created in onCreate feeds a game list into an open picker and pushes changed
 * profiles into the slot or row showing them. Picking a different game in the dialog changes
 * selectedGameId and restarts the ranking from offset 0.
 */
package com.brivanix.game.rank;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseFragment;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.RankInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.list.GameItemAdapter;
import com.brivanix.game.list.GameRepository;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.ui.UserInfoActivity;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.util.EmptyView;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 排行
 */
public class RankListFragment extends BaseFragment {
    /**
     * Index 0 is the event subscription, kept for the fragment's whole life. Index 1 is the rank
     * request in flight. It is non-null only while loading, which is what the scroll listener
     * checks to avoid starting a second load.
     */
    private final Disposable[] disposables = new Disposable[2];
    /**
     * These slots hold ranks 1 to 3 and are filled in order. The users survive view recreation,
     * but the views do not.
     */
    private final TopUserSlot[] topSlots = new TopUserSlot[]{
            new TopUserSlot(), new TopUserSlot(), new TopUserSlot()
    };
    private EmptyView emptyOverlay;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rankList;
    private RankAdapter rankAdapter;
    private GameItemAdapter gameAdapter;
    private View topView;
    private boolean hasMore = true;
    /**
     * Counts the top slots filled from responses, from 0 to 3. It is reset to 0 by pull-to-refresh
     * and by a game change.
     */
    private int loadedCount;
    private int selectedGameId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onViewCreated, so events still arrive while the view is
        // destroyed. It is disposed in onDestroy.
        disposables[0] = new EventSubscriber<Event>() {
            @Override
            public void onNext(Event event) {
                handleEvent(event);
            }

            public void handleEvent(Event event) {
                switch (event.what) {
                    // This event carries a List<GameInfo>. It is used only while a picker is open
                    // (gameAdapter non-null). Nulling the field afterwards stops a later event
                    // from appending the same games again.
                    case 513:
                        if (gameAdapter != null) {
                            // 游戏列表
                            gameAdapter.addAll((List<GameInfo>) event.obj);
                            gameAdapter = null;
                        }
                        break;

                    // This event carries a UserProfile.
                    case 256:
                        updateUser((UserProfile) event.obj);
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Restarting at offset 0 with loadedCount 0 makes the first users refill the top
                // slots. With a 100-user page, three go to the slots and the other 97 replace the
                // adapter's rows instead of being appended.
                loadedCount = 0;
                loadRankPage(0);
            }
        });
        refreshLayout.setColorSchemeColors(0xffff4081);
        topView = view.findViewById(R.id.top_view);
        topView.findViewById(R.id.options).setOnClickListener(this);
        topSlots[0].nicknameView = (TextView) topView.findViewById(R.id.nickname1);
        topSlots[0].avatarView = (ImageView) topView.findViewById(R.id.avatar1);
        topSlots[0].avatarView.setOnClickListener(this);
        topSlots[1].avatarView = (ImageView) topView.findViewById(R.id.avatar2);
        topSlots[1].nicknameView = (TextView) topView.findViewById(R.id.nickname2);
        topSlots[1].avatarView.setOnClickListener(this);
        topSlots[2].avatarView = (ImageView) topView.findViewById(R.id.avatar3);
        topSlots[2].nicknameView = (TextView) topView.findViewById(R.id.nickname3);
        topSlots[2].avatarView.setOnClickListener(this);
        rankList = (RecyclerView) view.findViewById(R.id.rank_list);
        final FragmentActivity context = getActivity();
        rankList.setLayoutManager(new LinearLayoutManager(context));

        // The adapter outlives the view, so after the view is recreated the already-loaded rows
        // are shown again without a new request.
        if (rankAdapter == null) {
            rankAdapter = new RankAdapter();
        }
        rankList.setAdapter(rankAdapter);
        rankList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads more only when scrolling down or not at all, the last row is visible, the
                // server reported more data, and no request is in flight.
                if (hasMore && disposables[1] == null && dy >= 0
                        && ((LinearLayoutManager) rankList.getLayoutManager()).findLastVisibleItemPosition() == rankAdapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });
        // An empty adapter means nothing is loaded yet, so the overlay is shown and loading
        // starts. Otherwise the kept slot users are drawn into the new views.
        if (rankAdapter.getItemCount() == 0) {
            showEmptyOverlay(view);
            loadNextPage();
        } else {
            refreshTopSlots();
        }
        // Starts fetching the game list early when the repository is empty, so the picker has
        // games to show.
        if (GameRepository.games.size() == 0) {
            GameRepository.refresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter unregisters it from the destroyed RecyclerView, because the
        // adapter is kept for the next view.
        rankList.setAdapter(null);
        rankList = null;
        hideEmptyOverlay();
        topView = null;
        // With null views, render does nothing until onViewCreated binds new views; the users
        // themselves are kept.
        for (TopUserSlot slot : topSlots) {
            slot.avatarView = null;
            slot.nicknameView = null;
        }
        refreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        gameAdapter = null;
        // Either entry may be null: index 1 is null when no request is running.
        for (Disposable disposable : disposables) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.options:
                showGamePicker();
                break;

            case R.id.avatar1:
                openUser(0);
                break;

            case R.id.avatar2:
                openUser(1);
                break;

            case R.id.avatar3:
                openUser(2);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and setUserVisibleHint call this, so a load starts whichever of them
        // signals that the fragment is visible.
        if (getUserVisibleHint()) {
            loadTopIfEmpty();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadTopIfEmpty();
        }
    }

    /**
     * A changed profile goes to the top slot holding the same userId. Only if no slot matches is
     * it passed to the adapter.
     */
    private void updateUser(UserProfile user) {
        for (TopUserSlot slot : topSlots) {
            if (slot.updateIfSame(user)) {
                return;
            }
        }
        if (rankAdapter != null) {
            rankAdapter.update(user);
        }
    }

    /**
     * Clicking an empty slot does nothing.
     */
    private void openUser(int position) {
        if (topSlots[position].user != null) {
            UserInfoActivity.start(getActivity(), topSlots[position].user);
        }
    }

    private void loadTopIfEmpty() {
        // Does nothing when no view exists. A duplicate call is harmless, because loadRankPage
        // disposes the earlier request.
        if (topView != null) {
            if (topSlots[0].user == null) {
                showEmptyOverlay((View) topView.getParent());
                loadNextPage();
            }
        }
    }

    private void showEmptyOverlay(View parent) {
        // At most one overlay exists at a time. Its retry hides the retry control and loads again
        // from the current offset.
        if (emptyOverlay == null) {
            emptyOverlay = new EmptyView((ViewGroup) parent, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyOverlay.setRetryShown(false);
                    loadNextPage();
                }
            });
        }
    }

    private void hideEmptyOverlay() {
        if (emptyOverlay != null) {
            emptyOverlay.destroy();
            emptyOverlay = null;
        }
    }

    /**
     * Returns the number of users already shown. With an empty adapter and two filled slots it
     * returns 2. With 97 rows it returns 97 + 3 = 100. The loop stops at the first empty slot
     * because slots fill in order.
     */
    private int getLoadOffset() {
        int num = rankAdapter.getItemCount();
        if (num == 0) {
            // 榜首为空
            for (TopUserSlot slot : topSlots) {
                if (slot.user == null) {
                    break;
                }
                num++;
            }
        } else {
            // 加上榜首
            num += topSlots.length;
        }
        return num;
    }

    private void loadNextPage() {
        loadRankPage(getLoadOffset());
    }

    private void loadRankPage(final int offset) {
        // Disposing the previous request means only the latest response is applied.
        if (disposables[1] != null) {
            disposables[1].dispose();
        }
        disposables[1] = MatchApi.applySchedulers(MatchApi.api.getRank(offset, 100, selectedGameId))
                .subscribeWith(new MatchObserver<RankInfo>() {
                    @Override
                    public void onResult(int status, RankInfo rankInfo) {
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        // Marks that no request is in flight, which lets scrolling start the next
                        // load, including after a failure.
                        disposables[1] = null;
                        if (rankInfo != null && rankInfo.data != null) {
                            boolean clear = false;
                            // Leading users are moved from the page into the empty slots. With
                            // loadedCount 1 and 100 results, two are removed into slots 1 and 2,
                            // loadedCount becomes 3, and 98 remain for the adapter.
                            if (loadedCount < topSlots.length) {
                                int count = rankInfo.data.size();
                                if (count > 0) {
                                    while (loadedCount < topSlots.length && count > 0) {
                                        topSlots[loadedCount].user = rankInfo.data.remove(0);
                                        count--;
                                        loadedCount++;
                                    }
                                    if (loadedCount < topSlots.length) {
                                        // 没加载完: draw the slots filled so far, since a short
                                        // ranking's follow-up page may add none.
                                        refreshTopSlots();
                                        // The next request starts at the number of filled slots.
                                        // Returning here skips the hasMore update and the adapter
                                        // fill for this response.
                                        loadNextPage();
                                        return;
                                    }
                                    // The response that completes the top three replaces the
                                    // adapter's rows, so a refresh does not keep the old list.
                                    clear = true;
                                    refreshTopSlots();
                                }
                            }
                            hasMore = rankInfo.hasMore;
                            if (clear) {
                                rankAdapter.replaceAll(rankInfo.data);
                            } else {
                                rankAdapter.addAll(rankInfo.data);
                            }
                            if (emptyOverlay != null) {
                                hideEmptyOverlay();
                            }
                        } else if (offset == 0) {
                            // 没有数据
                            if (emptyOverlay != null) {
                                // Only a failed or empty first page shows the retry control. Later
                                // pages that fail leave the list as it is.
                                emptyOverlay.setRetryShown(true);
                            }
                        }
                    }
                });
    }

    private void refreshTopSlots() {
        for (TopUserSlot slot : topSlots) {
            slot.render();
        }
    }

    /**
     * Clears the rows and slots, then draws the empty slots and loads. With everything cleared,
     * getLoadOffset returns 0.
     */
    private void resetRanking() {
        rankAdapter.replaceAll(null);
        for (TopUserSlot slot : topSlots) {
            slot.user = null;
        }
        // This needs topView, which exists because the picker is opened only from a click in the
        // view.
        showEmptyOverlay((View) topView.getParent());
        refreshTopSlots();
        loadNextPage();
        hasMore = true;
        loadedCount = 0;
    }

    private void showGamePicker() {
        final FragmentActivity activity = getActivity();
        final Dialog dialog = DialogUtils.createDialog(activity, R.layout.rank_game_list, Gravity.TOP);
        final RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.game_list);
        // Picking the already selected game only closes the dialog. A different game stores its id
        // and restarts the ranking.
        gameAdapter = new GamePickerAdapter(new ResultCallback() {
            @Override
            public void onResult(int what, int arg1, Object obj) {
                dialog.dismiss();
                if (obj instanceof GameInfo) {
                    GameInfo info = (GameInfo) obj;
                    if (info.id != selectedGameId) {
                        selectedGameId = info.id;
                        resetRanking();
                    }
                }
            }
        }, R.layout.rank_game_item);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // This is filled right away before API 26.
            populateGames(gameAdapter);
        } else {
            // API 26+: fill the list on the next frame
            rv.post(new Runnable() {
                @Override
                public void run() {
                    populateGames(gameAdapter);
                }
            });
        }
        rv.setAdapter(gameAdapter);
        // Shows the games in a grid of 4 columns.
        rv.setLayoutManager(new GridLayoutManager(activity, 4));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Clearing the field stops later game-list events from filling a closed picker.
            public void onDismiss(DialogInterface dialog) {
                gameAdapter = null;
            }
        });
        dialog.show();
    }

    private void populateGames(@NonNull GameItemAdapter gameAdapter) {
        // The default entry comes first, followed by the repository's games. GameItemHolder draws
        // the id 0 entry with its own name and icon.
        gameAdapter.add(new GameInfo()); // 默认的综合排行，id为0
        gameAdapter.addAll(GameRepository.games);
    }

    /**
     * Holds one top-three position. The views are null between onDestroyView and onViewCreated,
     * while the user persists.
     */
    private static class TopUserSlot {
        ImageView avatarView;
        TextView nicknameView;
        UserProfile user;

        void render() {
            // With no views bound this does nothing. A null user clears the avatar image (resource
            // 0) and the nickname.
            if (avatarView != null) {
                if (user != null) {
                    ImageLoader.loadAvatar(avatarView, user.avatar, user.gender);
                    nicknameView.setText(user.nickname);
                } else {
                    avatarView.setImageResource(0);
                    nicknameView.setText("");
                }
            }
        }

        /**
         * Matches by userId, so an empty slot never matches. Returns true when the slot took the
         * update, which stops the search in updateUser.
         */
        boolean updateIfSame(UserProfile userInfo) {
            if (user != null && user.userId.equals(userInfo.userId)) {
                user = userInfo;
                render();
                return true;
            }
            return false;
        }
    }

    /**
     * Builds GameItemHolder rows, which add the selection mask, from the given item layout.
     */
    private class GamePickerAdapter extends GameItemAdapter {
        public GamePickerAdapter(@NonNull ResultCallback listener, int itemRes) {
            super(listener, itemRes);
        }

        @Override
        protected ItemHolder<GameInfo> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            return new GameItemHolder(inflater.inflate(layoutRes, parent, false), listener);
        }
    }

    /**
     * A non-static class, so each row can compare its game with selectedGameId.
     */
    private class GameItemHolder extends GameItemAdapter.ItemViewHolder {
        public final View maskView;

        public GameItemHolder(View itemView, ResultCallback cb) {
            super(itemView, cb);
            maskView = itemView.findViewById(R.id.mask);
        }

        @Override
        public void setData(GameInfo gameInfo) {
            if (gameInfo.id == 0) {
                // 默认的综合排行
                nameView.setText(R.string.rank_total);
                icon.setImageResource(R.mipmap.rank_total);
                // super.setData is skipped for this entry, so the holder stores the data itself.
                data = gameInfo;
            } else {
                super.setData(gameInfo);
            }
            // Only the selected game's row shows the mask. INVISIBLE keeps the mask's space in the
            // layout on the other rows.
            maskView.setVisibility(selectedGameId == gameInfo.id ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
