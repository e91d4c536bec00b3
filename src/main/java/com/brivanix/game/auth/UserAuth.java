/*
 * Keeps the signed-in user's session and wraps the social SDK for third-party login and sharing.
 * restoreSession reads the JSON user that saveUser writes under "user_info" in "pref_app", then
 * starts chat and contacts for non-guests. authorize and the share picker both call initShareSdk
 * first, which the static sdkInitialized flag limits to one successful run. Login results reach an
 * AuthCallback as an error code plus account, and share results reach the user as toasts.
 * setCurrentUser and logout change UserInfo.MINE and persist it, and rank, medal and color helpers
 * map a rank number to display resources.
 */
package com.brivanix.game.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.brivanix.game.R;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.data.GameTimeParam;
import com.brivanix.game.data.IEventInfo;
import com.brivanix.game.data.PointsInfo;
import com.brivanix.game.data.ShareInfo;
import com.brivanix.game.data.user.ThirdAccount;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchErrorObserver;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.util.PrefUtils;
import com.brivanix.game.util.DialogUtils;
import com.google.gson.Gson;
import com.mob.MobSDK;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UserAuth {
    /**
     * Becomes true only once MobSDK init and the WeChat dev info both finish without throwing, so
     * a failed attempt is retried on the next call; it is not synchronized.
     */
    public static boolean sdkInitialized;

    /**
     * 恢复用户之前登录状态，并启动后台服务
     */
    public static void restoreSession(Context context) {
        // A null default means nothing is restored when no user has been saved yet.
        String userJson = PrefUtils.getString(context, "pref_app", "user_info", null);
        try {
            if (!TextUtils.isEmpty(userJson)) {
                UserInfo userInfo = new Gson().fromJson(userJson, UserInfo.class);
                // A saved guest record is not applied, so MINE keeps whatever value it already
                // had.
                if (userInfo != null && !userInfo.isGuest()) {
                    UserInfo.updateMine(userInfo);
                }
            }
        } catch (Exception e) {
            // Parse failures are only printed, so chat setup below still runs with the current
            // MINE.
            e.printStackTrace();
        }
        // 启动聊天服务
        ChatManager.init(context);
        // Checked after the restore above, so a user just restored as non-guest gets chat login
        // and a contact load in the same call.
        if (!UserInfo.MINE.isGuest()) {
            ChatManager.loginIfNeeded();
            FriendListManager.loadContacts();
        }
    }

    /**
     * Unknown types and a missing QQ or WeChat client are reported synchronously, before any login
     * UI appears; all other outcomes arrive later through the platform listener.
     */
    public static void authorize(final Context context, int type, final AuthCallback callback) {
        initShareSdk(context);

        Platform platform;
        switch (type) {
            case UserInfo.TYPE_WEIBO:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                break;
            case UserInfo.TYPE_FACEBOOK:
                platform = ShareSDK.getPlatform(Facebook.NAME);
                break;
            case UserInfo.TYPE_QQ:
                platform = ShareSDK.getPlatform(QQ.NAME);
                // Only QQ and WeChat check for an installed client; Weibo and Facebook go straight
                // to authorization.
                if (!platform.isClientValid()) {
                    callback.onResult(-4, null);
                    return;
                }
                break;
            case UserInfo.TYPE_WEIXIN:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                if (!platform.isClientValid()) {
                    callback.onResult(-4, null);
                    return;
                }
                break;
            default:
                // 未知第三方登录类型，不处理
                callback.onResult(-2, null);
                return;
        }

        // Clearing a still-valid stored authorization makes showUser ask the user again instead of
        // silently reusing the earlier account.
        if (platform.isAuthValid()) {
            platform.removeAccount(true);
        }
        // Held weakly so the listener left on the long-lived Platform does not keep the caller
        // alive; if the callback has been collected, the result is dropped without notice.
        final WeakReference<AuthCallback> current = new WeakReference<>(callback);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                AuthCallback callback = current.get();
                if (callback != null) {
                    try {
                        PlatformDb db = platform.getDb();
                        ThirdAccount account = new ThirdAccount();
                        account.type = type;
                        account.openId = db.getUserId();
                        account.token = db.getToken();
                        account.expireIn = db.getExpiresIn();
                        account.nickname = db.getUserName();
                        account.avatar = db.getUserIcon();
                        // Only "m" maps to 0 (male). Any other value, including null, gives 1.
                        if ("m".equals(db.getUserGender())) {
                            account.gender = 0;    // 男性
                        } else {
                            account.gender = 1;
                        }
                        callback.onResult(0, account);
                    } catch (Exception e) {
                        callback.onResult(-3, null);
                    }
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                AuthCallback callback = current.get();
                if (callback != null) {
                    callback.onResult(-3, null);
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                AuthCallback callback = current.get();
                if (callback != null) {
                    callback.onResult(-1, null);
                }
            }
        });
        // Requests the authorized user's own profile, which starts authorization; completion,
        // error or cancel then reaches the listener above.
        platform.showUser(null);
    }

    public static void shareRecommend(final Activity activity) {
        // The four string resources are passed in constructor order: title, content, link, thumb.
        final ShareInfo info = new ShareInfo(
                activity.getString(R.string.recommend_title),
                activity.getString(R.string.recommend_content),
                activity.getString(R.string.recommend_link),
                activity.getString(R.string.recommend_thumb)
        );
        showShareDialog(activity, info);
    }

    /**
     * Each picker click builds its own Observable whose emitter sends a string resource id to a
     * toast; cancel emits nothing, and any error is ignored.
     */
    public static void showShareDialog(final Activity activity, final ShareInfo info) {
        DialogUtils.showSharePicker(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int itemId) {
                // Only the toast step reads the Activity through this weak reference, and it skips
                // the toast once the Activity is gone.
                final WeakReference<Activity> current = new WeakReference<>(activity);
                MatchApi.applySchedulers(Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Integer> e) throws Exception {
                        // Uses the application context inside, so the SDK singleton does not hold
                        // this Activity.
                        initShareSdk(activity);
                        // The long-lived platform drops this listener once the share ends, so it
                        // no longer holds the Activity.
                        PlatformActionListener listener = new PlatformActionListener() {
                            @Override
                            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                platform.setPlatformActionListener(null);
                                // 直接把结果提示通过 e 传出
                                e.onNext(R.string.share_success);
                            }

                            @Override
                            public void onError(Platform platform, int i, Throwable throwable) {
                                platform.setPlatformActionListener(null);
                                e.onNext(R.string.share_failed);
                            }

                            @Override
                            public void onCancel(Platform platform, int i) {
                                platform.setPlatformActionListener(null);
                            }
                        };
                        Platform platform = null;
                        // itemId is the id of the picker item. An id not listed leaves platform null,
                        // so nothing is shared and nothing is emitted.
                        switch (itemId) {
                            case R.id.weixin:
                                platform = ShareSDK.getPlatform(Wechat.NAME);
                                // WeChat, Moments, QQ and QZone need their client app; when it is
                                // missing, a not-installed message is emitted and no analytics
                                // event or share happens.
                                if (!platform.isClientValid()) {
                                    e.onNext(R.string.wechat_not_installed);
                                    return;
                                }
                                // The event is logged once a target is chosen, before the share
                                // runs, so cancelled or failed shares are counted too.
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "weixin"));
                                break;
                            case R.id.wx_circle:
                                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                                if (!platform.isClientValid()) {
                                    e.onNext(R.string.wechat_not_installed);
                                    return;
                                }
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "wx_circle"));
                                break;
                            case R.id.weibo:
                                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "weibo"));
                                break;
                            case R.id.qq:
                                platform = ShareSDK.getPlatform(QQ.NAME);
                                if (!platform.isClientValid()) {
                                    e.onNext(R.string.qq_not_installed);
                                    return;
                                }
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "qq"));
                                break;
                            case R.id.qzone:
                                platform = ShareSDK.getPlatform(QZone.NAME);
                                if (!platform.isClientValid()) {
                                    e.onNext(R.string.qq_not_installed);
                                    return;
                                }
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "qzone"));
                                break;
                            case R.id.facebook:
                                platform = ShareSDK.getPlatform(Facebook.NAME);
                                EventFlow.trackEventWithLabel(activity, "zg-1-0006", EventFlow.toJsonParams("type", "facebook"));
                                break;
                        }
                        // The listener is attached just before share so this click's emitter
                        // receives the outcome.
                        if (platform != null) {
                            platform.setPlatformActionListener(listener);
                            platform.share(buildShareParams(info));
                        }
                    }
                })).subscribe(new DisposableObserver() {
                    @Override
                    public void onNext(Object o) {
                        // Only Integer resource ids are emitted above, so the cast holds.
                        showResult((Integer) o);
                    }

                    private void showResult(Integer result) {
                        Activity activity = current.get();
                        // A finishing Activity gets no toast.
                        if (activity != null && !activity.isFinishing()) {
                            // 通过 Toast 进行结果提示
                            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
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
        });
    }

    /**
     * The same link goes into the title URL, site URL and page URL, and SHARE_WEBPAGE makes the
     * target show a link card with title, summary and image.
     */
    private static Platform.ShareParams buildShareParams(ShareInfo info) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(info.title);
        sp.setText(info.summary);
        sp.setTitleUrl(info.url); // 标题的超链接
        sp.setSiteUrl(info.url);
        sp.setImageUrl(info.image);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(info.url);
        return sp;
    }

    // 退出登录
    public static void logout(Context context) {
        // Only the type changes; the rest of MINE, including userId, stays. After saving,
        // restoreSession will skip this record, and the next setCurrentUser treats the old id as
        // null.
        UserInfo.MINE.type = UserInfo.TYPE_GUEST;
        saveUser(context, UserInfo.MINE);

        // 退出聊天
        ChatManager.logout();
    }

    /**
     * Replaces and saves MINE. Chat login, event 1 and a contact reload happen only when the
     * userId changes or the previous user had logged out (guest).
     */
    public static void setCurrentUser(Context context, UserInfo newMine) {
        // A guest counts as no previous user, so logging out and back in as the same id still runs
        // chat login, the event and the contact reload. Example: old MINE userId "A" marked guest,
        // new "A" gives oldUserId null and the steps run; old non-guest "A" and new "A" only
        // updates and saves.
        String oldUserId = UserInfo.MINE.isGuest() ? null : UserInfo.MINE.userId;
        UserInfo.updateMine(newMine);
        saveUser(context, newMine);
        // Compares against MINE as it stands after updateMine, so the check uses the new user's
        // id.
        if (!UserInfo.MINE.userId.equals(oldUserId)) {
            ChatManager.loginIfNeeded();
            EventBus.post(new Event(IEventInfo.USER_LOGIN));
            FriendListManager.loadContacts();
        }
    }

    public static void saveUser(Context context, UserInfo userInfo) {
        // Writes the same preference file and key that restoreSession reads.
        PrefUtils.putString(context, "pref_app", "user_info", new Gson().toJson(userInfo));
    }

    private static void initShareSdk(Context context) {
        // 初始化分享
        if (!sdkInitialized) {
            try {
                // The application context keeps the SDK from retaining an Activity.
                MobSDK.init(context.getApplicationContext());
                HashMap<String, Object> devInfo = new HashMap<String, Object>();
                devInfo.put("AppId", "YOUR_WECHAT_APP_ID");
                devInfo.put("AppSecret", "YOUR_WECHAT_APP_SECRET");
                ShareSDK.setPlatformDevInfo(Wechat.NAME, devInfo);
                sdkInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getRankName(Context context, int rank) {
        int[] names = {
                R.string.rank1,
                R.string.rank2,
                R.string.rank3,
                R.string.rank4,
                R.string.rank5,
                R.string.rank6,
                R.string.rank7,
                R.string.rank8
        };
        String[] numbers = new String[]{
                " I",
                " II",
                " III",
                " IV",
                " V"
        };
        if (rank < 0) {
            rank = 0;
        }
        int tier = rank / numbers.length;
        int step = rank % numbers.length;
        if (tier >= names.length) {
            tier = names.length - 1;
            step = numbers.length - 1;
        }
        return context.getString(names[tier]) + numbers[step];
    }

    /**
     * Uses the same five ranks per medal as the name tiers: rank 12 gives index 2, medal_icon_03.
     * Java division truncates, so -7 gives -1, which is clamped to 0, and ranks of 40 or more all
     * get medal_icon_08.
     */
    public static int getMedalIcon(int rank) {
        int[] medalIcons = {
                R.mipmap.medal_icon_01,
                R.mipmap.medal_icon_02,
                R.mipmap.medal_icon_03,
                R.mipmap.medal_icon_04,
                R.mipmap.medal_icon_05,
                R.mipmap.medal_icon_06,
                R.mipmap.medal_icon_07,
                R.mipmap.medal_icon_08};
        int index = rank / 5;
        if (index < 0) {
            index = 0;
        } else if (index >= medalIcons.length) {
            index = medalIcons.length - 1;
        }
        return medalIcons[index];
    }

    public static void reportPlayTime(Context context, int gameId, long durationMillSecond) {
        final Context appContext = context.getApplicationContext();
        // Truncates to whole seconds, and only sessions of at least 120 seconds are reported:
        // 119999 ms gives 119 and sends nothing.
        int duration = (int) (durationMillSecond / 1000L);
        if (duration >= 2 * 60) {
            GameTimeParam request = new GameTimeParam(gameId, duration);
            // On a non-null response, the rank is replaced by result.d, result.s is added to
            // points, and MINE is saved with the application context so no Activity is kept.
            MatchApi.api.reportPlayTime(request).subscribeOn(Schedulers.io()).subscribe(new MatchErrorObserver<PointsInfo>() {
                @Override
                public void onResult(int code, PointsInfo result) {
                    if (result != null) {
                        UserInfo.MINE.profile.rank = result.d;
                        UserInfo.MINE.profile.points += result.s;
                        UserAuth.saveUser(appContext, UserInfo.MINE);
                    }
                }
            });
        }
    }

    /**
     * Codes used by authorize: 0 success with account, -1 cancelled, -2 unknown type, -3 platform
     * error or failure reading its data, -4 QQ or WeChat client not installed. Every nonzero code
     * comes with a null account.
     */
    public interface AuthCallback {
        void onResult(int errorCode, ThirdAccount result);
    }

    public static int getRankColor(int rank) {
        // The thresholds 15 and 30 match the start of the fourth and seventh name tiers, so rank
        // 14 gets the first color, 15 to 29 the second, and 30 or more the third; negatives get
        // the first.
        return rank < 15 ? 0xffbb5536 : (rank < 30 ? 0xfffeb21c : 0xff823bb8);
    }
}
