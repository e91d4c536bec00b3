/*
 * Binds ranked users to rows of the rank list. RankAdapter only supplies the holder.
 * RankViewHolder looks up its views once and then fills them on each setData call: avatar,
 * nickname with a gender icon, rank number, and rank name with its color and medal.
 */
package com.brivanix.game.rank;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.ui.UserInfoActivity;

public class RankAdapter extends BaseListAdapter<UserProfile> {
    @Override
    protected ItemHolder<UserProfile> inflateHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType) {
        return new RankViewHolder(layoutInflater.inflate(R.layout.rank_list_item, parent, false));
    }

    /**
     * Caches the row's views so that setData does no lookups when a row is rebound.
     */
    public static class RankViewHolder extends ItemHolder<UserProfile> {
        public final ImageView avatarView;
        public final TextView nicknameView;
        public final TextView rankNumber;
        public final TextView rankName;

        public RankViewHolder(View itemView) {
            super(itemView);
            rankNumber = (TextView) itemView.findViewById(R.id.rank_no);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            rankName = (TextView) itemView.findViewById(R.id.rank_name);
            nicknameView = (TextView) itemView.findViewById(R.id.nickname);
        }

        @Override
        public void setData(UserProfile data) {
            super.setData(data);
            ImageLoader.loadAvatar(avatarView, data.avatar, data.gender);
            nicknameView.setText(data.nickname);
            // Gender 0 gets the male icon and any other value gets the female icon. The icon sits
            // at the end of the nickname, and the other three sides have none.
            nicknameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, data.gender == 0 ? R.mipmap.male
                    : R.mipmap.female, 0);
            // The numbering is offset by 4, so row 0 shows 4 and row 1 shows 5. The list continues
            // after the three users that RankListFragment shows in its top slots.
            rankNumber.setText(Integer.toString(getAdapterPosition() + 4));
            rankName.setTextColor(UserAuth.getRankColor(data.rank));
            rankName.setText(UserAuth.getRankName(itemView.getContext(), data.rank));
            rankName.setCompoundDrawablesWithIntrinsicBounds(UserAuth.getMedalIcon(data.rank), 0, 0, 0);
        }

        @Override
        public void onClick(View v) {
            // Opens the profile screen for the user that setData last stored in the holder.
            UserInfoActivity.start(itemView.getContext(), data);
        }
    }
}
