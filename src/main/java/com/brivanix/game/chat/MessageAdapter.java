/*
 * Renders one chat's messages and picks a layout for each message from its first item. The layouts
 * are a date divider, or text, game invitation or image, each with a sent-by-me form and a
 * received form. BaseMessageHolder loads the sender's avatar and passes actions on a message to
 * the hosting activity when that activity implements ResultCallback: when an unread message is
 * shown, when deletion is confirmed and when an invitation is answered or expires.
 * GameMessageHolder also runs a countdown of one tick per second on pending invitations. The peer
 * profile given to the constructor is shared by every holder.
 */
package com.brivanix.game.chat;

import android.annotation.SuppressLint;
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
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.IMMessage;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.im.data.IMTimeItem;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.DialogUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MessageAdapter extends BaseListAdapter<IMMessage> {
    /**
     * Each peer type is its user type plus one, and getItemViewType depends on that pairing, so
     * new kinds need adjacent values.
     */
    public static final int VIEW_DATE = 0;
    public static final int VIEW_USER_TEXT = 1;
    public static final int VIEW_PEER_TEXT = 2;
    public static final int VIEW_USER_GAME = 3;
    public static final int VIEW_PEER_GAME = 4;
    public static final int VIEW_USER_IMAGE = 5;
    public static final int VIEW_PEER_IMAGE = 6;

    /**
     * Used for the avatar of every message not sent by the current user.
     */
    private final UserProfile peerProfile;

    public MessageAdapter(UserProfile profile) {
        peerProfile = profile;
    }

    @Override
    protected ItemHolder<IMMessage> inflateHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // viewType must be one of the values getItemViewType returns; any other value throws.
        switch (viewType) {
            case VIEW_DATE:
                return new TimelineHolder(inflater.inflate(R.layout.message_timeline, parent, false));
            case VIEW_USER_TEXT:
                return new TextMessageHolder(inflater.inflate(R.layout.message_user_text, parent, false), peerProfile);
            case VIEW_PEER_TEXT:
                return new TextMessageHolder(inflater.inflate(R.layout.message_peer_text, parent, false), peerProfile);
            case VIEW_USER_GAME:
                return new GameMessageHolder(inflater.inflate(R.layout.message_user_game, parent, false), peerProfile);
            case VIEW_PEER_GAME:
                return new GameMessageHolder(inflater.inflate(R.layout.message_peer_game, parent, false), peerProfile);
            case VIEW_USER_IMAGE:
                return new ImageMessageHolder(inflater.inflate(R.layout.message_user_image, parent, false), peerProfile);
            case VIEW_PEER_IMAGE:
                return new ImageMessageHolder(inflater.inflate(R.layout.message_peer_image, parent, false), peerProfile);
            default:
                throw new IllegalArgumentException("view type is not supported (" + viewType + ")");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first item decides the layout. For example, a received image message starts at
        // VIEW_USER_IMAGE (5), is not self and so becomes VIEW_PEER_IMAGE (6). Anything that is
        // not a time, game or image item falls back to text.
        IMMessage message = items.get(position);
        IMBaseItem item = message.getItem(0);
        if (item instanceof IMTimeItem) {
            return VIEW_DATE;
        } else {
            int type;
            if (item instanceof IMGameItem) {
                type = VIEW_USER_GAME;
            } else if (item instanceof IMImageItem) {
                type = VIEW_USER_IMAGE;
            } else {
                type = VIEW_USER_TEXT;
            }
            // the peer variant of each layout follows the user's one
            if (!message.isSelf()) {
                type++;
            }
            return type;
        }
    }

    public static class GameMessageHolder extends MessageAdapter.BaseMessageHolder {
        public final TextView messageView;
        public final TextView promptView;

        public final View acceptButton;
        public final View cancelButton;
        public final View dividerView;

        public final ImageView gameIconView;
        public final TextView gameNameView;

        public final TextView statusView;

        /**
         * Set on each bind from the message's game item.
         */
        public GameInfo gameInfo;
        /**
         * The invitation state last bound, taken from the second item when the message has one.
         */
        public int status;

        /**
         * The running countdown, if any. It is disposed on rebind, so an old timer cannot write
         * into a holder that now shows another message.
         */
        public Disposable countdownDisposable;

        public GameMessageHolder(View itemView, UserProfile profile) {
            super(itemView, profile);

            messageView = (TextView) itemView.findViewById(R.id.message);
            promptView = (TextView) itemView.findViewById(R.id.prompt);

            acceptButton = itemView.findViewById(R.id.accept);
            cancelButton = itemView.findViewById(R.id.cancel);
            dividerView = itemView.findViewById(R.id.divider);

            gameIconView = (ImageView) itemView.findViewById(R.id.game_icon);
            gameNameView = (TextView) itemView.findViewById(R.id.game_name);

            statusView = (TextView) itemView.findViewById(R.id.status);
            // Long-pressing the status text opens the same delete dialog as the whole row.
            statusView.setOnLongClickListener(this);

            acceptButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }

        @Override
        public void setData(IMMessage message) {
            super.setData(message);

            // Stops any countdown left from the message this reused holder showed before.
            if (countdownDisposable != null) {
                countdownDisposable.dispose();
            }

            int itemCount = message.getItemCount();
            if (itemCount > 0) {
                IMBaseItem baseItem = message.getItem(0);
                if (baseItem instanceof IMGameItem) {
                    IMGameItem item = (IMGameItem) baseItem;
                    gameInfo = item.info;
                    gameNameView.setText(gameInfo.name);
                    ImageLoader.loadWithPlaceholder(gameIconView, gameInfo.thumb, R.mipmap.game_icon_default);

                    // The sender sees only the message text, and the receiver sees the accept and
                    // cancel buttons. INVISIBLE keeps the row's size unchanged.
                    if (UserInfo.MINE.imid.equals(message.getSender())) {
                        acceptButton.setVisibility(View.INVISIBLE);
                        cancelButton.setVisibility(View.INVISIBLE);
                        dividerView.setVisibility(View.INVISIBLE);
                        messageView.setVisibility(View.VISIBLE);
                    } else {
                        acceptButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        dividerView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.INVISIBLE);
                    }

                    // a second item carries the answer to the invitation
                    status = item.status;
                    // For example, an invitation item in STATE_INVITING followed by a reply item
                    // in STATE_ACCEPTED is shown as accepted.
                    if (itemCount > 1) {
                        status = ((IMGameItem) message.getItem(1)).status;
                    }
                    // Only STATE_INVITING starts a timer; the other listed states show fixed text.
                    // A value that matches no case changes neither the prompt nor the status view.
                    switch (status) {
                        case IMGameItem.STATE_INVITING:
                            startCountdown();
                            break;
                        case IMGameItem.STATE_ACCEPTED:
                            showStatusText(R.string.accepted);
                            break;
                        case IMGameItem.STATE_REJECTED:
                            showStatusText(R.string.rejected);
                            break;
                        case IMGameItem.STATE_EXPIRED:
                            showStatusText(R.string.expired);
                            break;
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Views are told apart by identity; clicks on any other view go to the base holder.
            if (v == acceptButton) {
                respond(IMGameItem.STATE_ACCEPTED, R.string.accepted);
            } else if (v == cancelButton) {
                respond(IMGameItem.STATE_REJECTED, R.string.rejected);
            } else {
                super.onClick(v);
            }
        }

        /**
         * Any countdown is stopped first, so its next tick cannot overwrite the final status.
         */
        private void showStatusText(int resId) {
            if (countdownDisposable != null) {
                countdownDisposable.dispose();
                countdownDisposable = null;
            }
            promptView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(resId);
        }

        /**
         * Reports the new state to the activity and then shows it. Accepting, rejecting and expiry
         * all take this path.
         */
        private void respond(int status, int resId) {
            sendAction(0, status);
            showStatusText(resId);
        }

        // invitations expire 60 seconds after their timestamp
        private void startCountdown() {
            // Seconds left of the 60-second window, using integer division. For example, a
            // timestamp 15.5 s in the past gives -15500 / 1000 = -15, and -15 + 60 = 45. A
            // timestamp in the future gives more than 60, which is capped below.
            long time = (data.getTimestamp() - System.currentTimeMillis()) / 1000 + 60;
            // An invitation that has already expired is reported at bind time, without starting a
            // timer.
            if (time <= 0) {
                respond(IMGameItem.STATE_EXPIRED, R.string.expired);
            } else {
                final long totalSeconds = time > 60 ? 60 : time;
                statusView.setVisibility(View.INVISIBLE);
                promptView.setVisibility(View.VISIBLE);
                // interval emits 0, 1, 2 and so on, once a second, starting immediately on a
                // background scheduler. observeOn moves each tick to the main thread, where the
                // views may be touched.
                countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onNext(Object o) {
                        // A holder whose view has been detached from the list stops its own timer.
                        if (itemView.getParent() != null) {
                            long n = (Long) o;
                            // With totalSeconds 45, the prompt reads 45s at tick 0 and 1s at tick
                            // 44; tick 45 reports expiry.
                            if (n < totalSeconds) {
                                promptView.setText(totalSeconds - n + "s");
                            } else {
                                respond(IMGameItem.STATE_EXPIRED, R.string.expired);
                                dispose();
                            }
                        } else {
                            dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        }
    }

    public static class ImageMessageHolder extends MessageAdapter.BaseMessageHolder {
        public final ImageView imageView;

        public ImageMessageHolder(View view, UserProfile profile) {
            super(view, profile);
            imageView = (ImageView) view.findViewById(R.id.image);
        }

        @Override
        public void setData(IMMessage message) {
            super.setData(message);

            if (message.getItemCount() > 0) {
                IMBaseItem baseItem = message.getItem(0);
                if (baseItem instanceof IMImageItem) {
                    IMImageItem item = (IMImageItem) baseItem;
                    String url = item.path;
                    // own images are shown from the local file while it still exists
                    if (message.isSelf() && new File(url).exists() || item.urls.size() <= 0) {
                        ImageLoader.loadWithPlaceholder(imageView, url, R.mipmap.game_icon_default);
                    } else {
                        url = item.urls.get(1);
                        ImageLoader.loadWithoutCache(imageView, url, R.mipmap.game_icon_default);
                    }
                }
            }
        }
    }

    public static class TextMessageHolder extends MessageAdapter.BaseMessageHolder {
        public final TextView textView;

        public TextMessageHolder(View view, UserProfile profile) {
            super(view, profile);
            textView = (TextView) view.findViewById(R.id.message);
        }

        @Override
        public void setData(IMMessage message) {
            super.setData(message);

            if (message.getItemCount() > 0) {
                IMBaseItem baseItem = message.getItem(0);
                if (baseItem instanceof IMTextItem) {
                    IMTextItem item = (IMTextItem) baseItem;
                    textView.setText(item.text);
                }
            }
        }
    }

    public static class TimelineHolder extends ItemHolder<IMMessage> {
        public TimelineHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setData(IMMessage message) {
            super.setData(message);
            // The cast relies on getItemViewType choosing this holder only for messages whose
            // first item is an IMTimeItem. The timeline layout's root view is itself the TextView.
            IMTimeItem timeItem = (IMTimeItem) message.getItem(0);
            ((TextView) itemView).setText(DateUtils.formatTimelineTime(timeItem.timestamp));
        }
    }

    public static class BaseMessageHolder extends ItemHolder<IMMessage> implements View.OnLongClickListener {
        public final ImageView avatarView;

        /**
         * Profile of the other participant, used for every message whose sender is not the current
         * user.
         */
        public final UserProfile peerProfile;

        public BaseMessageHolder(View itemView, UserProfile profile) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            peerProfile = profile;
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void setData(IMMessage message) {
            super.setData(message);
            UserProfile profile;
            // The sender id is compared with the current user's IM id to choose whose avatar to
            // show.
            if (UserInfo.MINE.imid.equals(message.getSender())) {
                profile = UserInfo.MINE.profile;
            } else {
                profile = peerProfile;
            }
            ImageLoader.loadAvatar(avatarView, profile.avatar, profile.gender);
            // Each bind of a message that is still unread reports it to the activity again with
            // action 1.
            if (!message.isRead()) {
                sendAction(1, 0);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Context context = v.getContext();
            if (context instanceof Activity) {
                DialogUtils.showDeleteDialog((Activity) context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Action 2 is sent only after the user confirms in the dialog.
                        sendAction(2, 0);
                    }
                });
            }
            return true;
        }

        // forwards the action on this message to the hosting activity
        protected void sendAction(int event, int param) {
            // When the context is not a ResultCallback, the action is dropped. The message passed
            // on is data, the one bound last.
            if (itemView.getContext() instanceof ResultCallback) {
                ((ResultCallback) itemView.getContext()).onResult(event, param, data);
            }
        }
    }
}
