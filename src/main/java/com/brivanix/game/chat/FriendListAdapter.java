/*
 * Lists friend profiles with avatar and nickname. New entries are kept in order by inserting them
 * through FriendListManager.insertSorted, and tapping a row opens ChatActivity with that profile.
 */
package com.brivanix.game.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.image.ImageLoader;

public class FriendListAdapter extends BaseListAdapter<UserProfile> {
    @Override
    protected ItemHolder<UserProfile> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new FriendViewHolder(inflater.inflate(R.layout.friend_list_item, parent, false));
    }

    @Override
    public void add(UserProfile profile) {
        // insertSorted puts the profile into the adapter's own items list and returns the index
        // where it went, so only that row is announced as inserted instead of redrawing the whole
        // list.
        int position = FriendListManager.insertSorted(items, profile);
        notifyItemInserted(position);
    }

    public static class FriendViewHolder extends ItemHolder<UserProfile> {
        public final TextView nicknameView;
        public final ImageView avatarView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.nickname);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
        }

        @Override
        public void setData(UserProfile profile) {
            super.setData(profile);

            ImageLoader.loadAvatar(avatarView, profile.avatar, profile.gender);
            nicknameView.setText(profile.nickname);
        }

        @Override
        public void onClick(View v) {
            // Unlike the conversation rows, no super.onClick call is made here; the bound profile
            // is passed straight on.
            ChatActivity.start(v.getContext(), data);
        }
    }
}
