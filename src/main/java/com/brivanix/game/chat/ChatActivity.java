/*
 * Runs a one-to-one chat screen with a single peer. It shows the peer's stored messages in a
 * RecyclerView, sends text, image and game-card messages through an IMConversation, and joins a
 * voice room that both users share. An EventSubscriber feeds incoming messages, profile updates
 * and game-list changes into the adapters while the activity lives. A game card works as a
 * handshake: one side shares a game, the other answers by adding a status item to the same
 * message, and an acceptance leads to a match request whose result opens GameStartActivity.
 * Two-slot arrays hold the running disposables and the pending game messages, and the lifecycle
 * methods, the dialog cancel handler and the event handler all clear them.
 */
package com.brivanix.game.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.base.ResultCallback;
import com.brivanix.game.backend.OnlineParams;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.MatchBean;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.IMConversation;
import com.brivanix.game.im.IMMessage;
import com.brivanix.game.im.VoiceManager;
import com.brivanix.game.im.VoiceStatusReceiver;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.im.data.IMTimeItem;
import com.brivanix.game.list.GameItemAdapter;
import com.brivanix.game.list.GameListAdapter;
import com.brivanix.game.list.GameRepository;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.play.GameStartActivity;
import com.brivanix.game.ui.UserInfoActivity;
import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class ChatActivity extends BaseActivity implements ResultCallback, IMConversation.MessagesCallback {

    private TextView peerNickname;
    private RecyclerView messageList;
    private EditText editor;
    private MessageAdapter messageAdapter;
    private GamePagerAdapter gamePagerAdapter;
    private IMConversation conversation;
    private UserProfile peerProfile;
    private String peerImId;
    private GameInfo sharedGame;
    private Dialog progressDialog;
    /**
     * Slot 0 holds the event-bus subscription for the whole life of the activity. Slot 1 holds the
     * match request in flight; it is disposed when a new request starts, on stop, when the
     * progress dialog is cancelled, and on destroy.
     */
    private final Disposable[] matchDisposables = new Disposable[2];
    /**
     * Slot 0 is the last game card this side shared, which is expired when another is shared or
     * the activity stops. Slot 1 is an accepted card waiting for its game file. A card with
     * exactly one item has no answer yet.
     */
    private final IMMessage[] sharedGameMessages = new IMMessage[2];
    private View gamesLayout;
    /**
     * Set once a history page has arrived; a null page clears it, which stops the scroll listener
     * from loading more.
     */
    private boolean historyLoaded;
    /**
     * Set while a history page is being requested and cleared in onMessages, so the scroll
     * listener does not send more requests on top of it.
     */
    private boolean loading;
    private View gameButton;
    private View audioButton;
    private VoiceManager voiceManager;
    /**
     * Voice room name built from both user ids. It is compared with the VoiceManager's current
     * room to tell whether this chat's room is the joined one.
     */
    private String roomId;

    /**
     * The peer profile travels as a Serializable extra under "profile" and is read back in
     * onNewIntent.
     */
    public static void start(Context context, @NonNull UserProfile profile) {
        context.startActivity(new Intent(context, ChatActivity.class).putExtra("profile", profile));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The VoiceManager set up here is released in onDestroy.
        voiceManager = VoiceManager.getInstance();
        voiceManager.init();

        setContentView(R.layout.activity_chat);
        findViewById(R.id.page_back).setOnClickListener(this);
        peerNickname = (TextView) findViewById(R.id.peer_nickname);
        peerNickname.setOnClickListener(this);
        View sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        findViewById(R.id.gallery).setOnClickListener(this);
        gameButton = findViewById(R.id.game);
        gameButton.setOnClickListener(this);
        audioButton = findViewById(R.id.audio);
        audioButton.setOnClickListener(this);
        // Registered here and unregistered in onDestroy; its callbacks keep the audio button's
        // selected state in step with the mic and the room.
        voiceListener.register();

        editor = (EditText) findViewById(R.id.editor);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is only whitespace leaves the send button disabled, which matches the
                // trim applied when sending.
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch on the editor closes the game panel. Returning false still lets the
                    // editor handle the touch and bring up the keyboard.
                    hideGamePanel();
                }
                return false;
            }
        });

        messageList = (RecyclerView) findViewById(R.id.message_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loading more needs both a successful earlier page and no request in progress. A
                // downward scroll (dy > 0) never loads.
                if (historyLoaded && !loading) {
                    if(dy > 0) {
                        return;
                    }

                    // reached the top of the list: load older messages
                    if(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0) {
                        loadMessages(false);
                    }
                }
            }
        });
        messageList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // A tap anywhere on the list closes the keyboard and the game panel. Returning
                    // false leaves the touch to the list itself.
                    hideInputPanels();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // The subscriber is stored in slot 0 so that onDestroy disposes it.
        matchDisposables[0] = new EventSubscriber() {
            @Override
            public void onNext(Object o) {
                handleEvent((Event) o);
            }

            public void handleEvent(Event event) {
                int i;
                switch (event.what) {
                    // Events 256, 1027 and 1028 carry a UserProfile. updatePeerProfile ignores any
                    // profile other than the current peer's.
                    case 256:
                    case 1027:
                    case 1028:
                        updatePeerProfile((UserProfile) event.obj);
                        break;
                    case 4098:
                        IMMessage message = ((IMMessage) event.obj);
                        // Only events from the current peer, or an own card completed by its
                        // answer, are applied; others belong to a different conversation.
                        if (peerImId.equals(message.getSender()) || message.isSelf()) {
                            IMBaseItem item = message.getItem(0);
                            if (item instanceof IMGameItem) {
                                messageAdapter.update(message);
                                if (((IMGameItem) item).status == IMGameItem.STATE_ACCEPTED) {
                                    GameInfo game = ((IMGameItem) item).info;
                                    // A card for the game this side shared reuses that GameInfo.
                                    // Any other game first needs its local file path resolved
                                    // before the match starts.
                                    if(sharedGame != null && sharedGame.id == game.id) {
                                        requestMatch(sharedGame);
                                    } else {
                                        GameRepository.resolveFilePath(game);
                                        requestMatch(game);
                                    }
                                }
                            }
                        }
                        break;
                    // Event 4096 appends only messages from the current peer and scrolls down to
                    // show them.
                    case 4096:
                        message = (IMMessage) event.obj;
                        if (peerImId.equals(message.getSender())) {
                            messageAdapter.add(message);
                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                        }
                        break;
                    case 513:
                        // Page count and contents are read from GameRepository.games, so the pager
                        // is told to re-read them.
                        gamePagerAdapter.notifyDataSetChanged();
                        break;
                    case 512:
                        // Event 512 carries a GameInfo. It matters only while an accepted card is
                        // waiting in slot 1 for that game's file.
                        if (sharedGameMessages[1] == null) {
                            break;
                        }
                        if (sharedGameMessages[1].getItemCount() != 1) {
                            // A card with more than one item already has its answer, so the
                            // pending slot is dropped.
                            sharedGameMessages[1] = null;
                            break;
                        }

                        if (((IMGameItem) sharedGameMessages[1].getItem(0)).info.id == ((GameInfo) event.obj).id) {
                            // sendGameMessage clears the pending slot, so keep a reference for the refresh below
                            IMMessage pending = sharedGameMessages[1];
                            sendGameMessage(pending, (GameInfo) event.obj, IMGameItem.STATE_ACCEPTED);
                            // Each row that holds the same message object is refreshed; rows are
                            // matched by identity, searching from the bottom up.
                            for (i = messageAdapter.getItemCount() - 1; i >= 0; i--) {
                                if (messageAdapter.getItem(i) == pending) {
                                    messageAdapter.notifyItemChanged(i);
                                }
                            }
                            // With a null message, prepareGame sends no second acceptance, because
                            // one was just sent.
                            prepareGame((GameInfo) event.obj, null);
                        }
                        break;
                }
            }
        };

        gamesLayout = findViewById(R.id.games_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.game_pager);
        // The pager's pages report game picks back to this activity through onResult.
        viewPager.setAdapter(gamePagerAdapter = new GamePagerAdapter(this));
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // The launch intent goes through the same path as a later intent, which sets up the peer,
        // the conversation, the message adapter and the voice room.
        onNewIntent(getIntent());
        updateAudioButton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        UserProfile profile = (UserProfile) intent.getSerializableExtra("profile");
        // A repeat intent for the same peer keeps the current conversation and list; only a
        // different profile rebuilds them.
        if (peerProfile == null || !peerProfile.equals(profile)) {

            peerProfile = profile;
            peerImId = UserInfo.getImid(peerProfile.userId);
            peerNickname.setText(peerProfile.nickname);

            conversation = ChatManager.getConversation(peerProfile.userId);
            messageList.setAdapter(messageAdapter = new MessageAdapter(peerProfile));
            roomId = VoiceManager.buildRoomName(peerProfile.userId, UserInfo.MINE.userId);

            // With voice setting "open", the room is joined only if record permission is held.
            // "disable" also hides the audio button. Any other value just leaves the room.
            boolean hasPerm = VoiceManager.hasRecordPermission(this);
            String voipSetting = OnlineParams.getVoipSetting();
            if ("open".equals(voipSetting)) {
                if (hasPerm) {
                    voiceManager.joinRoom(roomId);
                } else {
                    voiceManager.leaveRoom();
                }
            } else if("disable".equals(voipSetting)) {
                audioButton.setVisibility(View.INVISIBLE);
                voiceManager.leaveRoom();
            } else {
                voiceManager.leaveRoom();
            }

            // true loads history from the start; later, older pages come from the scroll listener
            // with false.
            loadMessages(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game:
                // The button's selected state flips on every tap, while the panel is hidden if it
                // is showing and shown with the keyboard closed if it is not.
                v.setSelected(!v.isSelected());
                if (gamesLayout.getVisibility() == View.VISIBLE) {
                    gamesLayout.setVisibility(View.GONE);
                } else {
                    showGamePanel();
                    hideKeyboard();
                }
                break;
            case R.id.peer_nickname:
                UserInfoActivity.start(this, peerProfile);
                break;
            case R.id.audio:
                // Without record permission, the toggle waits for onRequestPermissionsResult. With
                // permission, a tap joins this chat's room with the mic open when no room or
                // another room is joined; otherwise it flips the mic.
                if (!VoiceManager.hasRecordPermission(this)) {
                    VoiceManager.requestRecordPermission(this);
                } else {
                    if (!TextUtils.equals(voiceManager.getRoomId(), roomId)) {
                        voiceManager.openMic();
                        voiceManager.joinRoom(roomId);
                    } else if (voiceManager.isMicOpen()) {
                        voiceManager.closeMic();
                    } else {
                        voiceManager.openMic();
                    }
                    updateAudioButton();
                }
                break;
            case R.id.send:
                // A time row goes in first when the bottom row is more than five minutes old.
                addTimeItemIfNeeded();
                // sendItem returns the sent message, which is appended to the list at once.
                messageAdapter.add(conversation.sendItem(new IMTextItem(editor.getText().toString().trim())));
                editor.getText().clear();
                hideInputPanels();
                messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                break;
            case R.id.gallery:
                new me.wangyi.imagepicker.a_2()
                        .a(1)
                        .c(100)
                        .a(this);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onStop() {
        // Stopping expires an unanswered shared card, drops any match request and pending card,
        // and closes the dialog, so no handshake carries on after the screen is left.
        updateSharedGameStatus();
        if (matchDisposables[1] != null) {
            matchDisposables[1].dispose();
            matchDisposables[1] = null;
        }
        sharedGameMessages[1] = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both slots are disposed: the event subscription and any match request still in flight.
        for (Disposable disposable : matchDisposables) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        voiceManager.release();
        voiceListener.unregister();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled only for request code 100 with RESULT_OK and data. Each picked image becomes its
        // own message, and at most one time row goes in before the batch.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            List<me.wangyi.imagepicker.b.b> images = data.getParcelableArrayListExtra("extra_image_list");
            if (images != null && images.size() > 0) {
                addTimeItemIfNeeded();
                for (me.wangyi.imagepicker.b.b image : images) {
                    messageAdapter.add(conversation.sendItem(new IMImageItem(image.a())));
                }
                messageList.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onMessages(@Nullable List<IMMessage> messages) {
        loading = false;
        if (messages != null) {
            final long INTERVAL = 5 * 60 * 1000;
            int pos = messageAdapter.getItemCount();
            // pivot starts at the top row's time (a time row's own stamp) or at the current time
            // when the list is empty.
            long pivot = pos > 0 ? rowTime(messageAdapter.getItem(0)) : System.currentTimeMillis();
            int count = 0;
            int offset = 0;
            // older messages are inserted at the top, with a time item whenever the gap exceeds the interval
            for (IMMessage message : messages) {
                long ts = message.getTimestamp();
                // Worked example on an empty list, with now at 10:00 and messages at 9:58 and then
                // 9:50. 9:58 is within five minutes, so it goes in at 0 (count 1). 9:50 is eight
                // minutes past the pivot, so a 10:00 time row is put on top (count 2), then a 9:50
                // time row on top (count 3), and the message goes at 1 (count 4). The result is
                // [9:50 row, 9:50 msg, 10:00 row, 9:58 msg].
                if (pivot - ts > INTERVAL) {
                    if (count > 0) {
                        if (pos == 0) {
                            if(offset == 0) {
                                messageAdapter.insert(conversation.createLocalMessage(new IMTimeItem(pivot)), 0);
                                count++;
                            }
                        }
                    }
                    pivot = ts;
                    messageAdapter.insert(conversation.createLocalMessage(new IMTimeItem(ts)), 0);
                    count++;
                    offset = 1;
                }
                // Each later message goes above the ones inserted before it (just under a fresh
                // time row when offset is 1), so a group reads oldest to newest only if messages
                // arrive newest first.
                messageAdapter.insert(message, offset);
                count++;
            }
            if (pos == 0) {
                // On a first load, count - 1 is the last row, so the list opens at the bottom.
                messageList.scrollToPosition(count - 1);
            }
            historyLoaded = true;
        } else {
            // A null page stops the scroll listener from asking for more.
            historyLoaded = false;
        }
    }

    // A time row's time is its IMTimeItem's, not that of the local message holding it.
    private static long rowTime(IMMessage row) {
        IMBaseItem item = row.getItem(0);
        return item instanceof IMTimeItem ? ((IMTimeItem) item).timestamp : row.getTimestamp();
    }

    private void addTimeItemIfNeeded() {
        // Compares now with the bottom row's time, and an empty list gets no time row. For
        // example, a last row at 12:00 and a current time of 12:06 adds a row stamped 12:06.
        int pos = messageAdapter.getItemCount();
        if (pos > 0) {
            long pivot = rowTime(messageAdapter.getItem(pos - 1));
            long now = System.currentTimeMillis();
            if (now - pivot > 5 * 60 * 1000) {
                messageAdapter.add(conversation.createLocalMessage(new IMTimeItem(now)));
            }
        }
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    private void hideGamePanel() {
        if (gamesLayout.getVisibility() == View.VISIBLE) {
            gamesLayout.setVisibility(View.GONE);
            gameButton.setSelected(false);
        }
    }

    private void showGamePanel() {
        // Slides the panel up from one full height below its place over 500 ms.
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(500);
        gamesLayout.startAnimation(anim);
        gamesLayout.setVisibility(View.VISIBLE);
    }

    private void hideInputPanels() {
        hideKeyboard();
        hideGamePanel();
    }

    private void updatePeerProfile(UserProfile profile) {
        // Fields are copied into the same peerProfile object that MessageAdapter was built with,
        // rather than replacing that object.
        if (profile.userId.equals(peerProfile.userId)) {
            peerProfile.nickname = profile.nickname;
            peerProfile.avatar = profile.avatar;
            peerProfile.gender = profile.gender;
            peerNickname.setText(profile.nickname);
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        if (data instanceof IMMessage) {
            IMMessage message = (IMMessage) data;
            // requestCode 0 carries a game-card answer in resultCode. Codes 0 and 1 end by marking
            // the message read, 2 deletes it, and any other code is ignored.
            switch (requestCode) {
                case 0:
                    IMBaseItem item = message.getItem(0);
                    // An INVITING result is not an answer, so nothing is sent. An acceptance goes
                    // through prepareGame, which sends it once the game file is present; any other
                    // status is added and sent at once.
                    if (resultCode != IMGameItem.STATE_INVITING
                            && item instanceof IMGameItem) {
                        IMGameItem gameItem = (IMGameItem) item;
                        if (resultCode == IMGameItem.STATE_ACCEPTED) {
                            prepareGame(gameItem.info, message);
                        } else {
                            sendGameMessage(message, gameItem.info, resultCode);
                        }
                    }
                    break;
                case 1:
                    break;
                // The message is deleted and dropped from the list without the markRead
                // call below.
                case 2:
                    conversation.deleteMessage(message);
                    messageAdapter.remove(message);
                    return;
                default:
                    return;
            }
            conversation.markRead(message);
        } else if (data instanceof GameInfo) {
            // A GameInfo picked in the game pager is remembered and shared as a new card.
            sharedGame = (GameInfo) data;
            shareGame();
        }
    }

    private void sendGameMessage(@NonNull IMMessage message, @NonNull GameInfo game, int status) {
        // The answer is stored on the original message as a further item carrying that message's
        // id, which is why getItemCount() == 1 means unanswered throughout this class.
        IMGameItem item = new IMGameItem(game, status, message.getMsgId());
        message.addItem(item);
        conversation.saveMessage(message);
        conversation.sendOnlineItem(item);
        sharedGameMessages[1] = null;
    }

    private void prepareGame(@NonNull final GameInfo game, final IMMessage message) {
        // Only one progress dialog exists at a time. Cancelling it disposes the match request and
        // forgets the pending card.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.preparing);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (matchDisposables[1] != null) {
                    matchDisposables[1].dispose();
                    matchDisposables[1] = null;
                }
                sharedGameMessages[1] = null;
            }
        });
        if(game.gameFilePath == null) {
            GameRepository.resolveFilePath(game);
        }
        // If the file is present, the match starts now and an incoming card is accepted at once.
        // Otherwise event 512 for this game finishes both.
        if (GameRepository.isDownloaded(game)) {
            requestMatch(game);
            if (message != null) {
                sendGameMessage(message, game, IMGameItem.STATE_ACCEPTED);
            }
        } else {
            // remember the message until the game download finishes
            sharedGameMessages[1] = message;
            GameRepository.bindProgress(null, game);
        }
    }

    private void requestMatch(final GameInfo game) {
        // Only one match request runs at a time; a new one disposes the previous one.
        if (matchDisposables[1] != null) {
            matchDisposables[1].dispose();
        }
        matchDisposables[1] = MatchApi.applySchedulers(MatchApi.api.requestMatch(new MatchBean(game.id, peerProfile.userId)))
                .subscribeWith(new MatchObserver<MatchInfo>() {
                    @Override
                    public void onResult(int code, @Nullable MatchInfo fullMatch) {
                        // The slot is cleared because this request has completed, so later
                        // disposal skips it.
                        matchDisposables[1] = null;
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // A match counts only when it comes with a peer profile; a null result or
                        // a null profile shows a failure toast.
                        if (fullMatch != null && fullMatch.profile != null) {
                            startActivity(new Intent(ChatActivity.this, GameStartActivity.class)
                                    .putExtra("game_info", game)
                                    .putExtra("game_peer", fullMatch)
                                    .putExtra("fromChat", true));
                            fullMatch.profile.time = System.currentTimeMillis();
                            EventBus.post(new Event(514, fullMatch.profile));
                        } else {
                            Toast.makeText(ChatActivity.this, R.string.game_start_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void loadMessages(boolean fromStart) {
        conversation.loadMessages(this, fromStart);
        loading = true;

        // An empty game list is refreshed along with every history load.
        if (GameRepository.games.size() == 0) {
            GameRepository.refresh();
        }
    }

    private void shareGame() {
        // Any earlier unanswered card is expired first, so slot 0 tracks at most one open card.
        updateSharedGameStatus();
        addTimeItemIfNeeded();
        messageAdapter.add(sharedGameMessages[0] = conversation.sendItem(new IMGameItem(sharedGame)));
        gamesLayout.setVisibility(View.GONE);
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    private void updateSharedGameStatus() {
        // A card with one item has no answer yet. It is marked EXPIRED and sent, and its row is
        // refreshed if it is still in the list.
        if (sharedGameMessages[0] != null && sharedGameMessages[0].getItemCount() == 1) {
            sendGameMessage(sharedGameMessages[0], ((IMGameItem) sharedGameMessages[0].getItem(0)).info, IMGameItem.STATE_EXPIRED);
            int pos = messageAdapter.indexOf(sharedGameMessages[0]);
            if (pos != -1) {
                messageAdapter.notifyItemChanged(pos);
            }
        }
    }

    private void updateAudioButton() {
        // Selected only when the mic is open in this chat's room; an open mic in another room
        // shows as unselected.
        if (voiceManager.isMicOpen() && TextUtils.equals(voiceManager.getRoomId(), roomId)) {
            audioButton.setSelected(true);
        } else {
            audioButton.setSelected(false);
        }
    }

    /**
     * Created along with the activity instance, so register() in onCreate already has it.
     */
    private VoiceStatusReceiver voiceListener = new VoiceStatusReceiver() {
        @Override
        public void onStatusChanged(String room, boolean mic, boolean speaker) {
            updateAudioButton();
        }

        @Override
        public void onJoinResult(String roomId, boolean joined) {
            updateAudioButton();
            if(!joined) {
                Toast.makeText(ChatActivity.this, R.string.voice_join_room_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9999: {
                boolean granted = grantResults.length > 0;
                // Any denied permission counts as a refusal, and so does an empty result array
                // (an interrupted request).
                for(int rv : grantResults) {
                    if(rv != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    // The same toggle as the audio button click, run once the permission has been
                    // granted.
                    if (!TextUtils.equals(voiceManager.getRoomId(), roomId)) {
                        voiceManager.openMic();
                        voiceManager.joinRoom(roomId);
                    } else if (voiceManager.isMicOpen()) {
                        voiceManager.closeMic();
                    } else {
                        voiceManager.openMic();
                    }
                    updateAudioButton();
                } else {
                    Toast.makeText(this, R.string.no_record_perm, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Splits GameRepository.games into pages of eight shown in a four-column grid. Each pick goes
     * to the host activity when that activity implements ResultCallback.
     */
    static class GamePagerAdapter extends PagerAdapter implements ResultCallback {

        private Activity activity;

        public GamePagerAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Ceiling division: 17 games give (17 + 7) / 8 = 3 pages, and no games give 0.
            return (GameRepository.games.size() + 8 - 1) / 8;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a new grid built on demand and returned as its own key, which
            // isViewFromObject checks by identity.
            RecyclerView rv = new RecyclerView(activity);
            rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rv.setLayoutManager(new GridLayoutManager(activity, 4));
            GameListAdapter adapter = new GameListAdapter(this, R.layout.chat_game_item);
            rv.setAdapter(adapter);
            fillPage(adapter, position);
            container.addView(rv);
            return rv;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        public void fillPage(GameItemAdapter adapter, int page) {
            // For page 2 of 17 games, end = 24 is capped at 17, so the page holds only index 16.
            int end = page * 8 + 8;
            int size = GameRepository.games.size();
            if (end > size) {
                end = size;
            }
            for (int i = page * 8; i < end; i++) {
                adapter.add(GameRepository.games.get(i));
            }
        }

        @Override
        public void onResult(int requestCode, int resultCode, Object data) {
            if (activity instanceof ResultCallback) {
                ((ResultCallback) activity).onResult(requestCode, resultCode, data);
            }
        }
    }
}
