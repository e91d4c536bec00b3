/*
 * Binds a list of user profiles to row views showing an avatar, a nickname with a gender icon and
 * a formatted time. Tapping a row opens that user's info screen.
 */
package com.brivanix.game.play;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.ui.UserInfoActivity;
import com.brivanix.game.util.DateUtils;

public class MatchedUserAdapter extends BaseListAdapter<UserProfile> {

    @Override
    protected ItemHolder inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return createViewHolder(inflater, parent, viewType);
    }

    /**
     * inflateHolder routes through this method, so a subclass can override it to supply a
     * different holder.
     */
    protected UserViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new UserViewHolder(inflater.inflate(R.layout.matched_list_item, parent,
                false));
    }

    public static class UserViewHolder extends ItemHolder<UserProfile> {


        public final ImageView avatarView;
        public final TextView nicknameView;
        public final TextView timeView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.nickname);
            timeView = (TextView) itemView.findViewById(R.id.time);
        }

        /**
         * Gender 0 shows the male icon left of the nickname; every other value shows the female
         * icon.
         */
        @Override
        public void setData(UserProfile data) {
            super.setData(data);
            ImageLoader.loadAvatar(avatarView, data.avatar, data.gender);
            nicknameView.setText(data.nickname);
            nicknameView.setCompoundDrawablesWithIntrinsicBounds(data.gender == 0? R.mipmap
                    .male : R.mipmap.female, 0, 0, 0);
            timeView.setText(DateUtils.formatTime(data.time));
        }

        /**
         * Opens the profile screen for the data last bound to this row.
         */
        @Override
        public void onClick(View v) {
            UserInfoActivity.start(v.getContext(), data);
        }
    }
}
