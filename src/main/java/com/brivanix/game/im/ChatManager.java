/*
 * Connects the app user to the Tencent IM SDK and keeps a shared list of one-to-one conversations
 * in step with it. init configures the SDK and its listeners. loginIfNeeded then fetches new
 * credentials, logs in, or, when already logged in as the stored user, only reloads conversations.
 * New messages go from the SDK listener into handleGameMessage and then dispatchMessage, which
 * updates or creates a conversation and posts events. The conversation list and UnreadCounter are
 * shared state, and events 8192 to 8195 report creation, update, deletion and a full reload.
 */
package com.brivanix.game.im;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brivanix.game.AppConstants;
import com.brivanix.game.MyApplication;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.auth.KickUserActivity;
import com.brivanix.game.data.chat.IMTokenInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.util.PrefUtils;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendGenderType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static IM state. The conversations list is cleared and refilled on the main thread in
 * loadConversations and is also changed from SDK callbacks.
 */
public class ChatManager {

    public static final ArrayList<IMConversation> conversations = new ArrayList<>();

    public static void init(Context context) {
        // The listeners below capture this application context and outlive any Activity. For that
        // reason the forced-offline handler needs FLAG_ACTIVITY_NEW_TASK to start an Activity.
        final Context finalContext = context.getApplicationContext();
        TIMSdkConfig config = new TIMSdkConfig(AppConstants.appId)
                .enableCrashReport(false);
        config.setLogLevel(TIMLogLevel.OFF)
                .enableLogPrint(false);
        TIMManager timManager = TIMManager.getInstance();
        timManager.init(finalContext, config);
        TIMUserConfig timUserConfig = new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        finalContext.startActivity(new Intent(finalContext, KickUserActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                    @Override
                    public void onUserSigExpired() {
                        // An expired signature is handled by requesting new credentials from the
                        // server, and fetchToken logs in again when they arrive.
                        fetchToken();
                    }
                }).setRefreshListener(new TIMRefreshListener() {
                    @Override
                    public void onRefresh() {
                    }

                    @Override
                    public void onRefreshConversation(List<TIMConversation> list) {
                    }
                });
        timManager.setUserConfig(new TIMUserConfigMsgExt(timUserConfig)
                .enableStorage(true)
                .enableReadReceipt(true)
                .setMessageRevokedListener(new TIMMessageRevokedListener() {
                    @Override
                    public void onMessageRevoked(TIMMessageLocator timMessageLocator) {
                    }
                })
        );
        timManager.addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                // Each message is wrapped, and one with no convertible elements is deleted from
                // SDK storage. A game message consumed by handleGameMessage is not dispatched,
                // posted or counted. Every other message raises the unread count by one.
                for (TIMMessage timMessage : list) {
                    IMMessageWrapper imMessage = new IMMessageWrapper(timMessage);
                    if (imMessage.getItemCount() != 0) {
                        if (!handleGameMessage(imMessage)) {
                            dispatchMessage(imMessage);
                            EventBus.post(new Event(4096, imMessage));
                            UnreadCounter.unread++;
                        }
                    } else {
                        imMessage.removeFromSdk();
                    }
                }
                return true;
            }
        });
    }

    public static void loginIfNeeded() {
        // There are three cases. With no stored IM id, credentials must be fetched first. An id
        // that differs from the SDK login user means logging in with the stored signature. A match
        // means the session is up and only the list is reloaded.
        if (TextUtils.isEmpty(UserInfo.MINE.imid)) {
            fetchToken();
        } else if (!UserInfo.MINE.imid.equals(TIMManager.getInstance().getLoginUser())) {
            login(UserInfo.MINE.imid, UserInfo.MINE.imsig);
        } else {
            loadConversations();
        }
    }

    private static void fetchToken() {
        MatchApi.api.getImKey()
                .subscribeOn(Schedulers.io())
                .subscribe(new MatchObserver<IMTokenInfo>() {
                    @Override
                    public void onResult(int code, IMTokenInfo res) {
                        // A null result changes nothing. The new id and signature go into
                        // UserInfo.MINE before login, which reads that id to pick the SDK
                        // instance, and then the whole user info is saved as JSON.
                        if (res != null) {
                            UserInfo.MINE.imid = res.imid;
                            UserInfo.MINE.imsig = res.imsig;
                            login(res.imid, res.imsig);
                            PrefUtils.putString(MyApplication.getAppContext(), "pref_app",
                                    "user_info", new Gson().toJson(UserInfo.MINE));
                        }
                    }
                });
    }

    private static void login(final String id, String sig) {
        // The SDK instance is looked up by UserInfo.MINE.imid, not by the id argument; the two are
        // equal when the call comes from fetchToken. Login errors are only logged and not retried.
        TIMManager.getInstanceById(UserInfo.MINE.imid).login(id, sig, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.d("IMManager", "login onError code=" + i + "; desc=" + s);
            }

            @Override
            public void onSuccess() {
                TIMFriendshipManager.ModifyUserProfileParam param = new TIMFriendshipManager.ModifyUserProfileParam();
                param.setNickname(UserInfo.MINE.profile.nickname);
                param.setFaceUrl(UserInfo.MINE.profile.avatar);
                // Profile gender 0 maps to Male and every other value to Female. The profile
                // update result is ignored, and the conversation load does not wait for it.
                param.setGender(UserInfo.MINE.profile.gender == 0 ? TIMFriendGenderType.Male : TIMFriendGenderType.Female);
                TIMFriendshipManager.getInstance().modifyProfile(param, new TIMCallBack() {
                    @Override
                    public void onError(int i, String s) {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                loadConversations();
            }
        });
    }

    public static void logout() {
        TIMManager.getInstanceById(UserInfo.MINE.imid).logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Searches the list in order by app-side peer id. When nothing matches, a new conversation is
     * created, added and announced, so the result is never null.
     */
    public static IMConversation getConversation(String userId) {
        for (IMConversation conversation : conversations) {
            if (conversation.getPeerId().equals(userId)) {
                return conversation;
            }
        }
        return createConversation(userId);
    }

    private static void dispatchMessage(IMMessage message) {
        // The SDK sender id is mapped to the app-side peer id, the same mapping handleGameMessage
        // applies before getConversation.
        String peerId = UserInfo.getUserId(message.getSender());
        for (IMConversation conversation : conversations) {
            if (conversation.getPeerId().equals(peerId)) {
                conversation.setLastMessage(message);
                EventBus.post(new Event(8193, conversation));
                return;
            }
        }
        // A message from an unknown peer creates its conversation, but setLastMessage and event
        // 8193 are not applied to that conversation here.
        createConversation(peerId);
    }

    private static IMConversation createConversation(String peerId) {
        // The list is keyed by app-side peer ids, but the SDK conversation needs the IM id, so the
        // peer id is mapped first. The default TIMManager instance is used here.
        String imid = UserInfo.getImid(peerId);
        IMConversationWrapper conversation = new IMConversationWrapper(TIMManager.getInstance()
                .getConversation(TIMConversationType.C2C, imid), imid);
        conversations.add(conversation);
        EventBus.post(new Event(8192, conversation));
        return conversation;
    }

    /**
     * The list and unread count are cleared at once and refilled on the main thread, where SDK
     * callbacks change them too, from C2C conversations only. Event 8195 is posted after the fill.
     */
    public static void loadConversations() {
        // Clearing happens on the calling thread before the refill is scheduled, so a reader in
        // between sees an empty list and a zero count.
        conversations.clear();
        UnreadCounter.unread = 0;
        Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                List<TIMConversation> convList = TIMManagerExt.getInstanceById(UserInfo.MINE.imid).getConversationList();
                for (TIMConversation conv : convList) {
                    if (conv.getType() == TIMConversationType.C2C) {
                        IMConversationWrapper imConv = new IMConversationWrapper(conv);
                        // Example: C2C conversations with 2 and 3 unread messages plus a group
                        // conversation with 4 leave the counter at 5.
                        UnreadCounter.unread += imConv.getUnreadCount();
                        conversations.add(imConv);
                    }
                }
                EventBus.post(new Event(8195));
                return 0;
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    /**
     * The unread count is reduced first and clamped at zero. SDK deletion is keyed by getPeerImId.
     */
    public static void deleteConversation(IMConversation conv) {
        // Example: with unread at 3 and a conversation reporting 5, the counter ends at 0 instead
        // of -2.
        UnreadCounter.reduce(conv.getUnreadCount());
        TIMManagerExt.getInstanceById(UserInfo.MINE.imid)
                .deleteConversationAndLocalMsgs(TIMConversationType.C2C, conv.getPeerImId());
        // List.remove matches by the conversation's equals. Event 8194 is posted once the list no
        // longer holds the conversation.
        conversations.remove(conv);
        EventBus.post(new Event(8194, conv));
    }

    private static boolean handleGameMessage(IMMessageWrapper imMessage) {
        // Only the first item is examined. A message with no items yields the shared empty item,
        // which is not a game item.
        IMBaseItem item = imMessage.getItem(0);
        if (item instanceof IMGameItem) {
            IMGameItem dataItem = (IMGameItem) item;
            // getConversation may create and announce a new conversation here. The cast expects
            // every listed conversation to be an IMConversationWrapper.
            IMConversationWrapper conversation = (IMConversationWrapper) getConversation(UserInfo.getUserId(imMessage.getSender()));
            // A game item with a msgId resolves a pending entry: the message is deleted from the
            // SDK, event 4098 is posted, and true stops normal dispatch. Without a msgId the
            // message is stored as pending, and false lets it continue as a normal message.
            if (!TextUtils.isEmpty(dataItem.msgId)) {
                conversation.resolvePending(dataItem);
                imMessage.removeFromSdk();
                EventBus.post(new Event(4098, imMessage));
                return true;
            } else {
                conversation.addPending(imMessage);
            }
        }
        return false;
    }

}
