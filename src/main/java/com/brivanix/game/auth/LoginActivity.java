/*
 * Shows a login screen whose buttons depend on RegionUtils: when not overseas, QQ, WeChat and a
 * tappable agreement line; otherwise Facebook; in both cases a skip button that logs in with the
 * device id. A platform login runs as one Rx chain: UserAuth.authorize returns a third-party
 * account, which is turned into a LoginInfo and sent to the server login call. The skip login
 * sends its LoginInfo directly. Both paths share the progressDialog and disposable fields:
 * cancelling the dialog disposes the request, and each result handler clears both. On success the
 * server user becomes the current user and the activity finishes with RESULT_OK.
 */
package com.brivanix.game.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.data.user.LoginInfo;
import com.brivanix.game.data.user.ThirdAccount;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchErrorObserver;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.DeviceIdUtil;
import com.brivanix.game.util.DialogUtils;
import com.brivanix.game.util.RegionUtils;
import com.brivanix.game.ui.WebViewActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These codes go unchanged to UserAuth.authorize and into LoginInfo.type; onClick maps each
     * button to one of them.
     */
    private static final int SHARE_SDK_PLATFORM_QQ = 7;
    private static final int SHARE_SDK_PLATFORM_WECHAT = 8;
    private static final int SHARE_SDK_PLATFORM_FACEBOOK = 10;

    /**
     * Only these two UserAuth error codes produce a toast; with any other auth error the dialog
     * just closes.
     */
    private static final int SHARE_SDK_RESULT_FAIL = -3;
    private static final int SHARE_SDK_RESULT_CLIENT_NOT_EXIST = -4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        setContentView(R.layout.activity_login);

        // The region layout is attached to the activity's content frame, so it sits on top of
        // activity_login rather than replacing it.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        if (!RegionUtils.isOverseas()) {
            getLayoutInflater().inflate(R.layout.login_china, contentView, true);
            findViewById(R.id.platform_qq).setOnClickListener(this);
            findViewById(R.id.platform_weixin).setOnClickListener(this);

            TextView eulaText = (TextView) findViewById(R.id.eula);
            eulaText.setVisibility(View.VISIBLE);
            eulaText.setOnClickListener(this);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getString(R.string.agree_tips));
            // With 10 tips characters, the first span covers 0–10 and the second runs from 10,
            // the space, to the end.
            int tipsEnd = builder.length();
            builder.setSpan(new ForegroundColorSpan(0x99010713), 0, tipsEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(' ');
            builder.append(getString(R.string.agree_eula));
            builder.setSpan(new ForegroundColorSpan(0xff2c15c4), tipsEnd, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            eulaText.setText(builder);
        } else {
            getLayoutInflater().inflate(R.layout.login_oversea, contentView, true);
            findViewById(R.id.platform_facebook).setOnClickListener(this);
        }
        findViewById(R.id.skip).setOnClickListener(this);
    }

    /**
     * The create block emits at most one LoginInfo, built from the account's openId and this
     * platform, or an AuthException. flatMap then turns that LoginInfo into the server login call.
     * Auth failures arrive in onError. A server result with null data is shown in onResult as a
     * network or general error.
     */
    public void loginWithPlatform(final int platform) {
        progressDialog = DialogUtils.showProgressDialog(this, R.string.prompt_login);
        // Disposing here stops both observer callbacks, and the emitter's isDisposed check drops
        // an authorize callback that arrives after the cancel.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (disposable != null) {
                    disposable.dispose();
                    disposable = null;
                }
            }
        });

        // Any platform code other than QQ or WeChat is labelled facebook.
        EventFlow.trackEventWithLabel(this, "zg-1-0002", EventFlow.toJsonParams("type", platform == SHARE_SDK_PLATFORM_QQ ? "qq" : platform == SHARE_SDK_PLATFORM_WECHAT ? "weixin" : "facebook"));

        disposable = MatchApi.applySchedulers(Observable.create(new ObservableOnSubscribe<LoginInfo>() {
            @Override
            public void subscribe(final ObservableEmitter<LoginInfo> emitter) throws Exception {
                // The callback is stored in authListener as well as passed to authorize, so the
                // activity keeps its own reference for the rest of its life.
                authListener = new UserAuth.AuthCallback() {
                    @Override
                    public void onResult(int errorCode, ThirdAccount account) {
                        if (!emitter.isDisposed()) {
                            if (account != null) {
                                // This is set before onNext, because onResult reads it for the
                                // login type, the openId and the profile defaults once the server
                                // answers.
                                thirdAccount = account;
                                LoginInfo info = new LoginInfo();
                                info.code = account.openId;
                                info.type = platform;
                                emitter.onNext(info);
                            } else {
                                // A null account is how authorize reports failure; wrapping the
                                // code in AuthException lets onError tell it apart from server
                                // errors.
                                emitter.onError(new AuthException(errorCode));
                            }
                        }
                    }
                };
                UserAuth.authorize(LoginActivity.this, platform, authListener);
            }
        }).flatMap(new Function<LoginInfo, ObservableSource<UserInfo>>() {
            @Override
            public ObservableSource<UserInfo> apply(@NonNull LoginInfo info) throws Exception {
                return MatchApi.api.login(info);
            }
        })).subscribeWith(new MatchObserver<UserInfo>() {
            @Override
            public void onError(Throwable e) {
                // The AuthException branch does its own cleanup, because super.onError is not
                // called for it; every other error is left to MatchObserver's handling.
                if (e instanceof AuthException) {
                    disposable = null;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    switch (((AuthException) e).errorCode) {
                        case SHARE_SDK_RESULT_FAIL:
                            Toast.makeText(LoginActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                            break;
                        case SHARE_SDK_RESULT_CLIENT_NOT_EXIST:
                            Toast.makeText(LoginActivity.this, platform == SHARE_SDK_PLATFORM_QQ ? R.string.qq_not_installed : R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    super.onError(e);
                }
            }

            @Override
            public void onResult(int errorCode, UserInfo data) {
                // Clearing disposable first lets dismissDialogRunnable and onDestroy treat the
                // request as finished.
                disposable = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (data != null) {
                    data.type = thirdAccount.type;
                    data.code = thirdAccount.openId;
                    // An empty birthday is treated as a first login. The profile is filled from
                    // the platform account, with today as the birthday. setCurrentUser runs before
                    // saveProfile, so the local user has the filled profile whatever the upload's
                    // outcome.
                    if (TextUtils.isEmpty(data.profile.birthday)) {
                        data.profile.gender = thirdAccount.gender;
                        data.profile.avatar = thirdAccount.avatar;
                        data.profile.nickname = thirdAccount.nickname;
                        data.profile.birthday = DateUtils.formatDate(System.currentTimeMillis());
                        UserAuth.setCurrentUser(LoginActivity.this, data);
                        saveProfile(data.profile);
                    } else {
                        UserAuth.setCurrentUser(LoginActivity.this, data);
                    }
                    Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    // setResult must precede finish for the starting activity to receive it.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Codes -1 and -2 get the network-error text; every other code gets the
                    // general login error.
                    switch (errorCode) {
                        case -2:
                        case -1:
                            Toast.makeText(LoginActivity.this, R.string.login_network_error, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * A single server call with no authorize step, so everything ends in onResult; the device id
     * is the login code.
     */
    private void loginWithImei() {
        LoginInfo info = new LoginInfo();
        info.code = DeviceIdUtil.getDeviceId(this);
        info.type = UserInfo.TYPE_IMEI;

        EventFlow.trackEventWithLabel(this, "zg-1-0002", EventFlow.toJsonParams("type", "imei"));

        progressDialog = DialogUtils.showProgressDialog(this, R.string.prompt_loading);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (disposable != null) {
                    disposable.dispose();
                    disposable = null;
                }
            }
        });

        disposable = MatchApi.applySchedulers(MatchApi.api.login(info)).subscribeWith(new MatchObserver<UserInfo>() {
            @Override
            public void onResult(int errorCode, UserInfo data) {
                disposable = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (data != null) {
                    data.type = UserInfo.TYPE_IMEI;
                    if (TextUtils.isEmpty(data.profile.birthday)) {
                        // A device account has no platform profile, so a first login defaults the
                        // nickname to the server's userId.
                        data.profile.nickname = data.userId;
                        data.profile.birthday = DateUtils.formatDate(System.currentTimeMillis());
                        UserAuth.setCurrentUser(LoginActivity.this, data);
                        saveProfile(data.profile);
                    } else {
                        UserAuth.setCurrentUser(LoginActivity.this, data);
                    }
                    // Unlike the platform path, success here shows no toast.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    switch (errorCode) {
                        case -2:
                        case -1:
                            Toast.makeText(LoginActivity.this, R.string.prompt_network_error, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(LoginActivity.this, R.string.prompt_load_error, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * The upload runs on the io scheduler and its subscription is not kept, so onDestroy does not
     * cancel it; MatchErrorObserver receives its outcome.
     */
    private void saveProfile(UserProfile profile) {
        MatchApi.api.updateProfile(profile).subscribeOn(Schedulers.io()).subscribeWith(new MatchErrorObserver<>());
    }

    /**
     * When the user returns (for example from a platform's auth screen) with a dialog still open,
     * a check runs one second later. It closes the dialog only if no request is held in disposable
     * by then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog != null) {
            if (handler == null) {
                // Created lazily on the main thread, so the runnable later runs on that thread
                // too.
                handler = new Handler();
            }
            handler.postDelayed(dismissDialogRunnable, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.platform_qq:
                loginWithPlatform(SHARE_SDK_PLATFORM_QQ);
                break;
            case R.id.platform_weixin:
                loginWithPlatform(SHARE_SDK_PLATFORM_WECHAT);
                break;
            case R.id.platform_facebook:
                loginWithPlatform(SHARE_SDK_PLATFORM_FACEBOOK);
                break;
            case R.id.skip:
                loginWithImei();
                break;
            case R.id.eula:
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", getString(R.string.eula_link)));
                break;
        }
    }

    /**
     * Cancels any pending dismiss check, closes the dialog and disposes an in-flight request, so
     * no callback touches this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Carries UserAuth's error code through the Rx error channel to onError.
     */
    private static class AuthException extends Exception {
        public AuthException(int errorCode) {
            this.errorCode = errorCode;
        }

        int errorCode;
    }

    /**
     * The handler exists only after the first onResume that found a dialog open.
     */
    private Handler handler;
    /**
     * Non-null from the start of a login until a result handler clears it.
     */
    private Dialog progressDialog;
    private ThirdAccount thirdAccount;
    /**
     * Non-null while a login request may still deliver a result; cleared by cancel and by the
     * result handlers.
     */
    private Disposable disposable;
    private UserAuth.AuthCallback authListener;
    /**
     * Checks both fields only when it runs, one second after onResume, so a result that arrived in
     * the meantime decides what happens.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && disposable == null) {
                progressDialog.dismiss();
            }
        }
    };
}
