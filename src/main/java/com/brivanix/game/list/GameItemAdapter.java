/*
 * List adapter whose holders show a game's name and thumbnail and, on click, log a named tracking
 * event and hand the game to the ResultCallback given at construction.
 */
package com.brivanix.game.list;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.MyApplication;
import com.brivanix.game.R;
import com.brivanix.game.backend.EventHelper;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.image.ImageLoader;

public class GameItemAdapter extends BaseListAdapter<GameInfo> {
    /**
     * Receives each clicked game as onResult(0, 0, game); subclass holders use it the same way.
     */
    protected final ResultCallback listener;
    /**
     * Inflated for every row; the holder looks up icon and name without null checks, so the layout
     * must contain both ids.
     */
    protected final int layoutRes;

    public GameItemAdapter(@NonNull ResultCallback listener, @LayoutRes int layoutRes) {
        this.listener = listener;
        this.layoutRes = layoutRes;
    }

    @Override
    protected ItemHolder<GameInfo> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(layoutRes, parent, false), listener);
    }

    public static class ItemViewHolder extends ItemHolder<GameInfo> {
        public final ImageView icon;
        public final TextView nameView;
        public final ResultCallback listener;

        public ItemViewHolder(View view, ResultCallback listener) {
            super(view);
            icon = view.findViewById(R.id.icon);
            nameView = view.findViewById(R.id.name);
            this.listener = listener;
        }

        @Override
        public void setData(GameInfo item) {
            // The base setData runs first; onClick later reads data rather than this argument.
            super.setData(item);
            nameView.setText(item.name);
            ImageLoader.loadWithPlaceholder(icon, item.thumb, R.mipmap.game_icon_default);
        }

        @Override
        public void onClick(View view) {
            // The game id is sent as a string, so id 42 becomes "42", followed by the game name.
            EventHelper.trackNamedEvent(MyApplication.getAppContext(), "zg-1-0004", ""+data.id, data.name);
            // Both int arguments are 0; GameListFragment's onResult ignores them and checks only
            // the result's type.
            listener.onResult(0, 0, data);
        }
    }
}
