/*
 * Extends the game adapter so a click downloads a game that is not yet on disk and launches it
 * once ready. Holders also show a play count, a single or double badge and a progress ring bound
 * through GameRepository's trackers. The most recently clicked game is kept in pendingGame, and a
 * download-finished event launches a game only when it equals that one. The event subscriber is
 * created when the adapter attaches to a RecyclerView and disposed when it detaches.
 */
package com.brivanix.game.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.game.MyApplication;
import com.brivanix.game.R;
import com.brivanix.game.backend.EventHelper;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadManager;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.view.CircleLoadingView;

import io.reactivex.disposables.Disposable;

public class GameListAdapter extends GameItemAdapter {
    /**
     * Set by every ListViewHolder click; only a finished download of this game passes the launch
     * check.
     */
    protected GameInfo pendingGame;
    /**
     * Null means no subscriber exists; the null check keeps a second attach from creating a
     * duplicate.
     */
    protected Disposable progressDisposable;

    public GameListAdapter(@NonNull ResultCallback listener, int layoutRes) {
        super(listener, layoutRes);
    }

    @Override
    protected ItemHolder<GameInfo> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Builds the richer ListViewHolder in place of the base holder, with the same layout and
        // listener.
        return new ListViewHolder(inflater.inflate(layoutRes, parent, false), listener);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (progressDisposable == null) {
            progressDisposable = new EventSubscriber<Event>() {
                @Override
                public void onNext(Event event) {
                    handleEvent(event);
                }

                public void handleEvent(Event event) {
                    // 512: a game download has finished
                    if (event.what == 512) {
                        GameInfo game = (GameInfo) event.obj;
                        // Matching by id (GameRepository may hand out another instance) means an
                        // older download finishing does not launch its game once another game has
                        // been clicked.
                        if (game.equals(pendingGame)) {
                            listener.onResult(0, 0, game);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (progressDisposable != null) {
            progressDisposable.dispose();
            // Resetting to null lets a later attach create a fresh subscriber.
            progressDisposable = null;
        }
    }

    public class ListViewHolder extends ItemViewHolder {
        /**
         * These three views may be absent from the layout; setData checks each one, and
         * bindProgress accepts a null ring.
         */
        private final TextView playedView;
        private final TextView fightView;
        private final CircleLoadingView progressView;

        public ListViewHolder(View itemView, ResultCallback listener) {
            super(itemView, listener);
            playedView = itemView.findViewById(R.id.played);
            fightView = itemView.findViewById(R.id.fight);
            progressView = itemView.findViewById(R.id.progress);
        }

        @Override
        public void setData(GameInfo item) {
            super.setData(item);
            if (playedView != null) {
                // The user count fills the format argument of the played string.
                playedView.setText(playedView.getContext().getString(R.string.played, item.users));
            }
            if (fightView != null) {
                if (item.fight) {
                    fightView.setText(R.string.game_double);
                    fightView.setBackgroundResource(R.mipmap.game_double);
                } else { // single
                    fightView.setText(R.string.game_single);
                    fightView.setBackgroundResource(R.mipmap.game_single);
                }
            }
            if (progressView != null) {
                // Tags the ring with the game id so a tracker can tell whether this recycled view
                // still shows its game before drawing progress.
                progressView.setTag(item.id);
                // Rebinds a running download to this ring, or hides the ring when the game has no
                // tracker.
                GameRepository.hideUntrackedProgress(progressView, item);
            }
        }

        @Override
        public void onClick(View view) {
            EventHelper.trackNamedEvent(MyApplication.getAppContext(), "zg-1-0004", ""+data.id, data.name);
            // Recorded before the file check, so the download started below is the one whose
            // finish event launches the game.
            pendingGame = data;
            // A null path or a file that is not ready starts or rejoins a download instead of
            // launching.
            if (data.gameFilePath == null || !DownloadManager.isFileReady(data.gameFilePath)) {
                GameRepository.bindProgress(progressView, data);
            } else {
                listener.onResult(0, 0, data);
            }
        }
    }
}
