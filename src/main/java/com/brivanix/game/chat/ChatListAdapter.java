/*
 * Binds each IMConversation to a list row that shows the peer's avatar and nickname, a one-line
 * summary of the last message, its time and an unread marker. The peer's profile comes from
 * ProfileCache, which can hand back a placeholder while the real profile loads; the event posted
 * when loading finishes makes ChatFragment redraw the row. A tap opens ChatActivity with that
 * peer. A long press asks for confirmation before calling ChatManager.deleteConversation.
 */
package com.brivanix.game.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseListAdapter;
import com.brivanix.game.base.ItemHolder;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.IMConversation;
import com.brivanix.game.im.IMMessage;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.DialogUtils;

public class ChatListAdapter extends BaseListAdapter<IMConversation> {
    @Override
    protected ItemHolder inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // createHolder is a separate protected method that returns the concrete holder type, so it
        // can be overridden on its own.
        return createHolder(inflater, parent, viewType);
    }

    protected ChatListViewHolder createHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new ChatListViewHolder(inflater.inflate(R.layout.chat_list_item, parent, false));
    }

    public static class ChatListViewHolder extends ItemHolder<IMConversation> implements View.OnLongClickListener {
        public final ImageView avatarView;
        public final TextView nicknameView;
        public final TextView messageView;
        public final TextView timeView;
        public final View indicatorView;

        public ChatListViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.nickname);
            messageView = (TextView) itemView.findViewById(R.id.message);
            timeView = (TextView) itemView.findViewById(R.id.time);
            indicatorView = itemView.findViewById(R.id.indicator);
            // The holder handles the long press on its whole row itself.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(IMConversation conversation) {
            super.setData(conversation);

            // On a cache miss this is a placeholder built from the peer id alone, so the nickname
            // and avatar may stay empty until the loaded profile triggers a redraw.
            UserProfile profile = ProfileCache.getProfile(conversation.getPeerId());
            ImageLoader.loadAvatar(avatarView, profile.avatar, profile.gender);

            nicknameView.setText(profile.nickname);

            IMMessage message = conversation.getLastMessage();
            if (message != null) {
                // Only the first item of the last message decides the summary. Text is shown as it
                // is, game and image items as fixed labels, and anything else as blank.
                IMBaseItem item = message.getItem(0);
                if (item instanceof IMTextItem) {
                    messageView.setText(((IMTextItem) item).text);
                } else if (item instanceof IMGameItem) {
                    messageView.setText(R.string.game);
                } else if (item instanceof IMImageItem) {
                    messageView.setText(R.string.image);
                } else {
                    messageView.setText("");
                }
                timeView.setText(DateUtils.formatListTime(message.getTimestamp()));
                // The unread marker appears only when the count is above zero and the conversation
                // has a last message.
                indicatorView.setVisibility(conversation.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            } else {
                // A conversation without messages clears every field, since the holder may be
                // reused from a row that had them.
                messageView.setText("");
                timeView.setText("");
                indicatorView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            // data is the conversation bound by the last setData call.
            ChatActivity.start(v.getContext(), ProfileCache.getProfile(data.getPeerId()));
        }

        @Override
        public boolean onLongClick(View v) {
            Context context = v.getContext();
            if (context instanceof Activity) {
                DialogUtils.showDeleteDialog((Activity) context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the delete request is made here; this holder does not change the
                        // row.
                        ChatManager.deleteConversation(data);
                    }
                });
            }
            // Returning true consumes the long press even when the context is not an Activity and
            // no dialog is shown.
            return true;
        }
    }
}
