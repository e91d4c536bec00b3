/*
 * Holds a process-wide game catalogue and per-game download progress trackers, all in static
 * state. A static initializer registers a DownloadStore with DownloadManager whose update callback
 * is posted through a Handler, where it finds the tracker for the download's URL, feeds it
 * progress, and finishes or resets it. bindProgress creates a tracker, which starts the download,
 * or rebinds an existing one to a view. loadGames keeps requesting pages while a page is full or
 * flagged as having more, posting each batch as an event.
 */
package com.brivanix.game.list;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import com.brivanix.game.MyApplication;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.data.GameBean;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadInfo;
import com.brivanix.game.download.DownloadManager;
import com.brivanix.game.download.DownloadStore;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.view.CircleLoadingView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GameRepository {
    /**
     * Blocks a second loadGames chain while a request is in flight; it is cleared when each
     * response arrives, before the next page is requested.
     */
    private static boolean loading;
    /**
     * Gathers every loaded page in order; refresh starts loading only while it is empty.
     */
    public static final List<GameInfo> games = new ArrayList<>();
    /**
     * Keyed by game id, holding at most one tracker per game; a tracker is removed when its
     * download finishes or resets.
     */
    private static final SparseArray<ProgressTracker> trackers = new SparseArray<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so that thread must have one, and updates run on it.
     */
    private static final Handler mainHandler = new Handler();

    static {
        final DownloadStore downloadListener = new DownloadStore() {
            @Override
            public void add(DownloadInfo downloadInfo) {
            }

            @Override
            public void update(final DownloadInfo downloadInfo) {
                // Posted so the trackers array and the views are changed on the handler's thread
                // rather than on the caller's thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0, N = trackers.size(); i < N; i++) {
                            ProgressTracker tracker = trackers.valueAt(i);
                            // Trackers are matched by URL; only the first match is handled, then
                            // the loop exits.
                            if (tracker.game.url.equals(downloadInfo.url)) {
                                switch (downloadInfo.status) {
                                    case 0:
                                        // In the status 0 branch the tracker records the extract
                                        // path, is removed, the catalogue copy of the game gets
                                        // the same path, and event 512 is posted for
                                        // GameListAdapter.
                                        tracker.onDownloadFinished(downloadInfo.extractPath);
                                        // remove tracker
                                        trackers.remove(tracker.game.id);
                                        // update downloadPath for game
                                        int pos = games.indexOf(tracker.game);
                                        // indexOf relies on GameInfo.equals; with no match the
                                        // catalogue is left as it is.
                                        if (pos != -1) {
                                            games.get(pos).gameFilePath = downloadInfo.extractPath;
                                        }
                                        EventBus.post(new Event(512, tracker.game));
                                        break;
                                    case 19:
                                    case 20:
                                        // Statuses 19 and 20 only update the percentage and keep
                                        // the tracker.
                                        tracker.onDownloadProgress(downloadInfo.getProgress());
                                        break;
                                    // Any other status sets progress to -1, hides the ring and
                                    // drops the tracker, so a later click submits a new download.
                                    default:
                                        // remove tracker
                                        tracker.onDownloadReset();
                                        trackers.remove(tracker.game.id);
                                        break;
                                }
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void clear() {
            }

            @Override
            public void removeByIds(int[] ids) {
            }
        };
        DownloadManager manager = DownloadManager.getInstance();
        manager.addStore(downloadListener);
    }

    public static void refresh() {
        // Loads only while the catalogue is empty; this method never refetches a non-empty list.
        if (games.size() == 0) {
            loadGames(0);
        }
    }

    private static void loadGames(final int page) {
        if (loading) {
            return;
        }
        loading = true;
        MatchApi.api.getGames(page, 50, 2)
                .map(new Function<GameBean, GameBean>() {
                    @Override
                    public GameBean apply(GameBean data) throws Exception {
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        for (GameInfo item : data.gs) {
                            item.gameFilePath = downloadManager.getTaskPath(item.url);
                        }
                        return data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MatchObserver<GameBean>() {
                    @Override
                    public void onResult(int code, GameBean data) {
                        // Cleared before the recursive call so the next page is not rejected by
                        // the guard.
                        loading = false;
                        // A failed or empty response ends the chain while leaving loading false,
                        // so refresh can try again if nothing was loaded.
                        if (data == null || data.gs == null) {
                            return;
                        }
                        int size = data.gs.size();
                        if (size > 0) {
                            games.addAll(data.gs);
                            EventBus.post(new Event(513, data.gs));
                            // A page of 50 fetches the next page even without the flag; a page of
                            // 20 continues only when hasMore is set.
                            if (size >= 50 || data.hasMore) {
                                loadGames(page + 1);
                            }
                        }
                    }
                });
    }

    public static void resolveFilePath(GameInfo item) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        item.gameFilePath = downloadManager.getTaskPath(item.url);
    }

    public static boolean isDownloaded(GameInfo item) {
        // Needs both a recorded path and a ready file; a known path whose file is not ready counts
        // as not downloaded.
        return item.gameFilePath != null && DownloadManager.isFileReady(item.gameFilePath);
    }

    public static void bindProgress(@Nullable CircleLoadingView view, GameInfo game) {
        // Reusing an existing tracker means repeated clicks during a download do not submit it
        // again.
        ProgressTracker tracker = trackers.get(game.id);
        if (tracker != null) {
            tracker.attachView(view);
        } else {
            // The constructor starts the download when the game's progress is negative.
            tracker = new ProgressTracker(game);
            tracker.attachView(view);
            trackers.append(game.id, tracker);
        }
    }

    public static void hideUntrackedProgress(@Nullable CircleLoadingView view, GameInfo bean) {
        if (bean == null) {
            return;
        }
        // A tracker for this game means a download is in progress, so the ring is rebound and
        // redrawn rather than hidden.
        ProgressTracker tracker = trackers.get(bean.id);
        if (tracker != null) {
            tracker.attachView(view);
        } else if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static class ProgressTracker {
        final GameInfo game;
        /**
         * Weak so that a tracked download does not keep a recycled or destroyed view alive;
         * refreshView nulls it once the view's tag shows another game.
         */
        WeakReference<CircleLoadingView> viewRef;

        ProgressTracker(GameInfo game) {
            this.game = game;
            // Each new tracker submits a download unless the game's progress is already 0 or more.
            startDownload();
        }

        void onDownloadFinished(String extractPath) {
            game.downloadProgress = 100;
            game.gameFilePath = extractPath;
            refreshView();
        }

        void onDownloadProgress(int progress) {
            game.downloadProgress = progress;
            refreshView();
        }

        void onDownloadReset() {
            game.downloadProgress = -1;
            if (viewRef != null) {
                CircleLoadingView view = viewRef.get();
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        void attachView(CircleLoadingView view) {
            this.viewRef = new WeakReference<>(view);
            refreshView();
        }

        void refreshView() {
            if (viewRef != null) {
                CircleLoadingView view = viewRef.get();
                if (view != null) {
                    Object tag = view.getTag();
                    // the view may have been recycled for another game
                    if (tag instanceof Integer && ((Integer) tag) == game.id) {
                        if (view.getVisibility() != View.VISIBLE)
                            view.setVisibility(View.VISIBLE);
                        view.setPercent(game.downloadProgress);
                    } else {
                        viewRef = null;
                    }
                }
            }
            // Resetting 100 to -1 after drawing lets a later tracker pass startDownload's negative
            // check and download again.
            if (game.downloadProgress == 100) {
                game.downloadProgress = -1;
            }
        }

        void startDownload() {
            // A negative value means no download is running; setting it to 0 first keeps a second
            // call from submitting twice.
            if (game.downloadProgress < 0) {
                game.downloadProgress = 0;
                DownloadInfo downloadInfo = new DownloadInfo(game.url, game.thumb, game.name, true);
                downloadInfo.setNetType(1);
                GameStorage storage = GameStorage.getInstance(MyApplication.getAppContext());
                // Saved in the games directory as the game id plus .zip, so id 42 becomes 42.zip.
                downloadInfo.setPath(storage.getGamesDir(), game.id + ".zip");
                DownloadManager manager = DownloadManager.getInstance();
                manager.submit(downloadInfo, true, null);
            }
        }
    }
}
