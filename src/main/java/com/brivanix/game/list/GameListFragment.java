/*
 * Shows the game catalogue in a three-column grid, requesting pages from MatchApi and asking for
 * the next page when scrolling reaches the last item. Each game's local download path is filled in
 * before it reaches the adapter. Clicks arrive through onResult and open either the match screen
 * or the start screen; a launching flag drops further clicks until that screen returns with
 * request code 100. An EmptyView with a retry button covers the content while the first page is
 * missing.
 */
package com.brivanix.game.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.game.R;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.base.BaseFragment;
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.data.GameBean;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadManager;
import com.brivanix.game.play.GameMatchActivity;
import com.brivanix.game.play.GameStartActivity;
import com.brivanix.game.util.EmptyView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

public class GameListFragment extends BaseFragment implements ResultCallback {
    private RecyclerView recyclerView;
    /**
     * Kept across view recreation so loaded items survive; onViewCreated builds it only when
     * absent.
     */
    private GameListAdapter adapter;
    private EmptyView emptyView;
    /**
     * True from starting a game screen until the result for request 100 returns; while true,
     * clicks are dropped.
     */
    private boolean launching;
    /**
     * Index of the next page to request; it advances only after a successful response.
     */
    private int page;
    /**
     * False until the first page arrives and after any empty page, which stops scroll-triggered
     * loads.
     */
    private boolean hasMore;
    /**
     * Non-null while a request is in flight; the scroll listener and onViewCreated check it to
     * avoid overlapping requests.
     */
    private Disposable loadDisposable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.game_list);
        FragmentActivity activity = getActivity();
        if (adapter == null) {
            adapter = new GameListAdapter(this, R.layout.game_list_item);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (hasMore && loadDisposable == null) {
                    // Upward scrolls are ignored; a dy of 0 still runs the check.
                    if (dy >= 0) {
                        int lastItem = ((GridLayoutManager) GameListFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        // With 30 items loaded, seeing position 29 requests the next page.
                        if (lastItem == adapter.getItemCount() - 1) {
                            loadPage();
                        }
                    }
                }
            }
        });
        // Starts over from page 0, unless an earlier view's first request is still in flight. The
        // retry handler hides the retry button before loading again.
        if (adapter.getItemCount() == 0) {
            page = 0;
            // The overlay is attached to the activity's content root rather than this fragment's
            // view, so hideEmptyView must destroy it when the view goes away.
            emptyView = new EmptyView((ViewGroup) activity.findViewById(android.R.id.content), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emptyView.setRetryShown(false);
                    loadPage();
                }
            });
            if (loadDisposable == null) {
                loadPage();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (emptyView != null) {
            // Hides the overlay while this fragment is not the visible page, since it sits over
            // the whole activity content.
            emptyView.setVisibility(isVisibleToUser ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the retained adapter triggers its onDetachedFromRecyclerView, which disposes
        // the download-event subscriber.
        recyclerView.setAdapter(null);
        recyclerView = null;
        hideEmptyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Disposed here rather than in onDestroyView, so a request started under one view can
        // still fill the retained adapter for the next view.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code passed in onResult; results for any other code leave the flag
        // set.
        if (requestCode == 100) {
            launching = false;
        }
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.destroy();
            emptyView = null;
        }
    }

    private void loadPage() {
        // The map step copies each game's download task path onto the item before the observer
        // adds it, so a holder's click can tell whether the file is already there.
        loadDisposable = MatchApi.applySchedulers(MatchApi.api.getGames(page, 30, 0)
                .map(new Function<GameBean, GameBean>() {
                    @Override
                    public GameBean apply(GameBean data) throws Exception {
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        for (GameInfo item : data.gs) {
                            item.gameFilePath = downloadManager.getTaskPath(item.url);
                        }
                        return data;
                    }
                }))
                .subscribeWith(new MatchObserver<GameBean>() {
                    @Override
                    public void onResult(int code, GameBean data) {
                        // Cleared first, so after a failure both the retry button and the next
                        // scroll can load again.
                        loadDisposable = null;
                        if (data == null || data.gs == null) {
                            // Only a failed first page shows retry; a failed later page waits for
                            // the next scroll past the end.
                            if (page == 0 && emptyView != null) {
                                emptyView.setRetryShown(true);
                            }
                            return;
                        }
                        if (emptyView != null) {
                            hideEmptyView();
                        }
                        // The page advances only on success, so a retry asks for the same page
                        // again.
                        page++;
                        adapter.addAll(data.gs);
                        // An empty page ends paging; any non-empty page, however short, allows
                        // another request.
                        hasMore = data.gs.size() > 0;
                    }
                });
    }

    @Override
    public void onResult(int what, int arg, Object result) {
        // Drops clicks while a game screen opened earlier has not yet returned.
        if (launching) {
            return;
        }
        if (result instanceof GameInfo) {
            GameInfo game = (GameInfo) result;
            // Games with fight set open the match screen; all others open the start screen.
            Class cls = game.fight ? GameMatchActivity.class : GameStartActivity.class;
            startActivityForResult(new Intent(getActivity(), cls).putExtra("game_info", game), 100);
            launching = true;
        }
    }
}
