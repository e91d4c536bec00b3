/*
 * Hosts an HTML game from a local archive inside a web view, with optional voice chat for
 * two-player "fight" games. onCreate reads the game, peer and user from the intent, sets the
 * orientation and shows a loading cover. After a short delay it builds the web view and loads the
 * archive's index URL, and the web client answers requests from the archive where it can. A
 * "hideGame" prompt from the page opens the game-over screen, whose result either reloads the game
 * with a possibly new peer or closes the activity. For fight games a VoiceServiceClient drives the
 * mic button through its callbacks.
 */
package com.brivanix.game.play;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.archive.GameArchive;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.MatchInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.im.VoiceManager;
import com.brivanix.game.im.VoiceServiceClient;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.log.Logger;
import com.brivanix.game.ui.AppDialog;
import com.brivanix.game.ui.VolumeDialog;
import com.brivanix.game.webview.BaseWebView;
import com.brivanix.game.webview.BaseWebViewClient;
import com.brivanix.game.webview.CrossWalkView;
import com.brivanix.game.webview.ResourceResponseFactory;
import com.brivanix.game.webview.SysWebView;
import com.brivanix.game.webview.WebRequest;
import com.brivanix.game.webview.WebResponseHolder;
import com.brivanix.game.webview.XWalkCoreLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 游戏播放界面
 */
public class GamePlayActivity extends BaseActivity implements VoiceServiceClient.VoiceCallback {

    /**
     * Main-thread handler for all delayed work here; onDestroy clears its queue so none of those
     * tasks run after teardown.
     */
    private Handler handler;

    private View loadingView;
    private ImageView thumbView;
    private TextView nameView;

    private View audioButton;

    /**
     * Either a CrossWalkView or a SysWebView. It stays null until initWebView runs from the
     * delayed task in onCreate, which is why the lifecycle methods check it.
     */
    private BaseWebView webView;
    private GameInfo gameInfo;
    /**
     * Created in loadGame; until then the request interceptor supplies no responses.
     */
    private GameArchive resourceLoader;
    private MatchInfo peerInfo;
    private UserProfile userProfile;

    /**
     * Voice mode from the intent: "disable" hides the mic button, and "open" joins the voice room
     * automatically when recording is permitted.
     */
    private String voipMode;
    /**
     * When true, onDestroy unbinds from the voice service without leaving the room.
     */
    private boolean fromChat;
    /**
     * Time of the last back press that only showed the exit hint; it starts at 0, so the first
     * press never exits.
     */
    private long lastBackPressTime;

    private VolumeDialog volumeDialog;
    private Dialog exitDialog;

    /**
     * Created only in onCreate, and only for fight games.
     */
    private VoiceServiceClient voiceClient;

    private void initWebView() {
        // CrossWalk is tried only on legacy devices where its core is available. A failure while
        // constructing it is swallowed, so the code below falls back to the system web view.
        if (XWalkCoreLoader.isLegacyDevice() && XWalkCoreLoader.isAvailable(getApplicationContext())) {
            XWalkCoreLoader.initialize(getApplicationContext());
            try {
                webView = new CrossWalkView(this);
            } catch (Exception e) {
                //ignore
            }
        }
        if (webView == null) {
            webView = new SysWebView(this);
        }
        RelativeLayout webLayout = (RelativeLayout) findViewById(R.id.web_view);
        webLayout.addView((View) webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((View) webView).requestFocus(View.FOCUS_DOWN);
        ((View) webView).setBackgroundColor(Color.TRANSPARENT);

        // Maps screen density to the default zoom: low density gets CLOSE, medium gets MEDIUM and
        // high gets FAR. Any other density, such as 320 dpi, keeps MEDIUM.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity defaultZoom = WebSettings.ZoomDensity.MEDIUM;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                defaultZoom = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                defaultZoom = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                defaultZoom = WebSettings.ZoomDensity.FAR;
                break;
            default:
                break;
        }

        webView.setDefaultZoom(defaultZoom);
        webView.setJavaScriptEnabled(true);
        webView.setDomStorageEnabled(true);
        webView.setDatabaseEnabled(true);
        //適應螢幕
        webView.setUseWideViewPort(true);
        webView.setLoadWithOverviewMode(true);
        webView.setSupportZoom(true);
        webView.setBuiltInZoomControls(true);
        webView.setDisplayZoomControls(false);
        // Exposes JsBridge to page scripts under the name TzAndroid.
        webView.addJavascriptInterface(new JsBridge(), "TzAndroid");
        webView.clearCache(true);
        webView.setBaseWebViewClient(new BaseWebViewClient() {
            @Override
            public void logConsoleMessage(String msg) {
                Logger.error("gq", msg);
            }

            @Override
            public void handlePrompt(String url, String message, final String defaultValue) {
                // Only the "hideGame" message acts. defaultValue picks the game-over result: "1"
                // or "true" in any case gives 0, "3" gives 2 and anything else gives 1, so "TRUE"
                // gives 0 and "2" gives 1. Any open exit dialog is dismissed first. The screen
                // opens 2500 ms later with request code 100, which onActivityResult handles.
                if (TextUtils.equals(message, "hideGame")) {
                    if (exitDialog != null) {
                        exitDialog.dismiss();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GameOverActivity.start(GamePlayActivity.this, gameInfo.id,
                                    peerInfo,
                                    "1".equals(defaultValue) || "true".equalsIgnoreCase(defaultValue) ? 0 :
                                            ("3".equals(defaultValue) ? 2 : 1),
                                    gameInfo.fight, 100);
                            GamePlayActivity.this.overridePendingTransition(0, 0);
                        }
                    }, 2500);
                }
            }

            // Looks the URL up in the game archive and wraps the stream with a MIME type guessed
            // from the URL's extension, for example "js" for a script path. It returns null when
            // no archive is open yet or the archive has no entry. It also returns null when
            // opening fails with an IOException, which is logged.
            private WebResponseHolder loadResource(String url, ResourceResponseFactory f) {

                if (resourceLoader != null) {
                    try {
                        InputStream inputStream = resourceLoader.openStream(url);
                        if (inputStream == null) {
                            return null;
                        }
                        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                        return f.createResponse(mimeType, "", inputStream, null);
                    } catch (IOException e) {
                        Logger.error("gq", e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            public WebResponseHolder interceptRequest(WebRequest request, ResourceResponseFactory f) {
                String url = request.getUrl();
                return loadResource(url, f);
            }

            // Alerts from the page are dropped.
            @Override
            public void showAlert(String msg) {
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole game session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_game_play);
        Intent intent = getIntent();
        gameInfo = (GameInfo) intent.getSerializableExtra("game_info");
        voipMode = getIntent().getStringExtra("voip");
        fromChat = intent.getBooleanExtra("fromChat", false);
        // Only the two orientation flags force a sensor-based orientation; any other value leaves
        // the default.
        if (gameInfo.getOrientation() == GameInfo.FLAG_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (gameInfo.getOrientation() == GameInfo.FLAG_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        peerInfo = (MatchInfo) intent.getSerializableExtra("game_peer");
        userProfile = (UserProfile) intent.getSerializableExtra("game_user");
        handler = new Handler();
        initViews();
        // Web view creation and game loading run 100 ms later, after the layout and loading cover
        // are set up. Until then webView is null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWebView();
                loadGame();
            }
        }, 100);

        // Fight games need both the peer and user extras, since their ids are read here to create
        // the voice client.
        if (gameInfo.fight) {
            voiceClient = new VoiceServiceClient(this, peerInfo.profile.userId, userProfile.userId);
            voiceClient.bind(this);
        }
    }

    private void initViews() {
        loadingView = findViewById(R.id.v_loading);
        thumbView = (ImageView) findViewById(R.id.iv_thumb);
        nameView = (TextView) findViewById(R.id.tv_name);
        audioButton = findViewById(R.id.audio);
        View backButton = findViewById(R.id.back);
        showLoading(gameInfo.thumb);

        // Without record permission the tap only asks for it, and onRequestPermissionsResult
        // repeats the toggle. With permission, outside the room the mic is opened and the room
        // joined; inside the room the mic state is flipped.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VoiceManager.hasRecordPermission(GamePlayActivity.this)) {
                    VoiceManager.requestRecordPermission(GamePlayActivity.this);
                    return;
                }
                if (!voiceClient.isInRoom()) {
                    voiceClient.openMic();
                    voiceClient.joinRoom();
                } else if (voiceClient.isMicOpen()) {
                    voiceClient.closeMic();
                } else {
                    voiceClient.openMic();
                }
                refreshAudioButton();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the dialog is up does nothing. The dismiss listener clears
                // exitDialog so the next tap builds a fresh dialog.
                if (exitDialog != null && exitDialog.isShowing()) {
                    return;
                }
                AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(GamePlayActivity.this);
                builder.setMessage(getString(R.string.exit_game));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GamePlayActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitDialog = null;
                    }
                });
                exitDialog = builder.create();
                exitDialog.show();
            }
        });
    }

    private void loadGame() {
        // Without a game file path there is nothing to load, so the activity closes.
        if (TextUtils.isEmpty(gameInfo.gameFilePath)) {
            finish();
            return;
        }
        resourceLoader = new GameArchive(gameInfo.gameFilePath);
        // Universal access from file URLs is granted before the index page loads.
        webView.setAllowUniversalAccessFromFileURLs(true);
        webView.loadUrl(buildGameUrl());
    }

    /**
     * Shows the cover with the game's thumbnail and name. JsBridge.startLoading also posts
     * hideLoadingTask after 100 ms, so the cover goes away at whichever comes first.
     */
    private void showLoading(String thumbUrl) {
        loadingView.setVisibility(View.VISIBLE);
        ImageLoader.loadImage(thumbView, thumbUrl);
        nameView.setText(gameInfo.name);
        // the loading view will show for 5 seconds at most.
        handler.postDelayed(hideLoadingTask, 5000);
    }

    /**
     * Only hides the cover, so running it a second time changes nothing.
     */
    private Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            loadingView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending web view setup, game-over launch or cover hiding so they cannot touch
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // The web view is stopped, its cache cleared and its zoom controls turned off before
        // destroy. The field is then nulled so the pause and resume guards skip it.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.setBuiltInZoomControls(false);
            webView.destroy();
            webView = null;
        }
        if (gameInfo.fight) {
            // A game started from chat leaves the voice room as it is; in both cases the service
            // is unbound.
            if (!fromChat) {
                voiceClient.leaveRoom();
            }
            voiceClient.unbind(this);
        }
        // Ends the whole process once cleanup is done.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        long currTimeMills = System.currentTimeMillis();
        // Exiting needs two presses within 2000 ms. A press at 10000 ms shows the hint and stores
        // the time, and a press at 11500 ms (1500 ms later) exits. A press at 12500 ms would
        // instead show the hint again.
        if ((currTimeMills - lastBackPressTime) < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = currTimeMills;
            Toast.makeText(this, R.string.prompt_exit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing from any path plays no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Volume keys open at most one VolumeDialog, which is cleared on dismiss. The keys are
            // consumed here and in onKeyUp, so the default volume key handling does not run.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeDialog == null) {
                    volumeDialog = new VolumeDialog(this);
                    volumeDialog.setCanceledOnTouchOutside(true);
                    volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            volumeDialog = null;
                        }
                    });
                    volumeDialog.show();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the game-over screen. OK reloads the game URL, using the returned
        // peer if one came back; any other result closes the activity.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    MatchInfo peerInfo = (MatchInfo) data.getSerializableExtra("game_peer");
                    if (peerInfo != null) {
                        this.peerInfo = peerInfo;
                    }
                }
                webView.loadUrl(buildGameUrl());
            } else {
                finish();
            }
        }
    }

    /**
     * Builds the index URL. Fight games with a known peer get query parameters for the user id,
     * peer rid and game id, plus the UTF-8 encoded nickname (empty when unset) and an encoded
     * avatar URL. Without an avatar, gender 0 selects one default image and any other value the
     * other. Otherwise, or if encoding fails, the bare index URL is returned.
     */
    private String buildGameUrl() {
        String indexUrl = null;
        if (gameInfo.fight && peerInfo != null) {
            try {
                String avatarUrl = userProfile.avatar;
                if (TextUtils.isEmpty(avatarUrl)) {
                    if (userProfile.gender == 0) {
                        avatarUrl = "http://avatar.cdn.example/nan.png";
                    } else {
                        avatarUrl = "http://avatar.cdn.example/nv.png";
                    }
                }
                indexUrl = resourceLoader.getIndexUrl() +
                        "?uid=" + userProfile.userId +
                        "&rid=" + peerInfo.rid +
                        "&gid=" + gameInfo.id +
                        "&nickname=" + (TextUtils.isEmpty(userProfile.nickname) ? "" : URLEncoder.encode(userProfile.nickname, "utf-8")) +
                        "&iconUrl=" + URLEncoder.encode(avatarUrl, "utf-8");
                if (peerInfo.server != null) {
                    // Only a server string with exactly one colon adds host and port: "host1:9000"
                    // appends host=host1&port=9000. "host1" alone, or a string with more colons,
                    // adds nothing.
                    String[] hostAndPort = peerInfo.server.split(":");
                    if (hostAndPort.length == 2) {
                        indexUrl += "&host=" + hostAndPort[0] +
                                "&port=" + hostAndPort[1];
                    }
                }
            } catch (UnsupportedEncodingException e) {
                indexUrl = resourceLoader.getIndexUrl();
            }
        } else {
            indexUrl = resourceLoader.getIndexUrl();
        }
        return indexUrl;
    }

    private void refreshAudioButton() {
        // The button shows as selected only while the mic is open and the client is in the room.
        if (voiceClient.isMicOpen() && voiceClient.isInRoom()) {
            audioButton.setSelected(true);
        } else {
            audioButton.setSelected(false);
        }
    }

    @Override
    public void onInRoomChanged(boolean currentState) {
        // A toast is shown whenever the in-room state turns false.
        if (!currentState) {
            Toast.makeText(this, R.string.voice_join_room_fail, Toast.LENGTH_SHORT).show();
        }
        refreshAudioButton();
    }

    @Override
    public void onStatusChanged() {
        refreshAudioButton();
    }

    @Override
    public void onStateSynced() {
        boolean hasPermission = VoiceManager.hasRecordPermission(this);
        // Runs once the voice client's state is known. "open" mode joins the room but does not
        // open the mic.
        if (TextUtils.equals(voipMode, "disable")) {
            audioButton.setVisibility(View.GONE);
        } else {
            if (TextUtils.equals(voipMode, "open") && hasPermission) {
                voiceClient.joinRoom();
            }
            refreshAudioButton();
            audioButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every entry must be granted, and an empty result array counts as granted. The branch
        // then runs the same toggle as the audio button.
        if (requestCode == 9999) {
            boolean result = true;
            for (int granted : grantResults) {
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
            if (result) { // have permissions, initiate immediately
                if (!voiceClient.isInRoom()) {
                    voiceClient.openMic();
                    voiceClient.joinRoom();
                } else if (voiceClient.isMicOpen()) {
                    voiceClient.closeMic();
                } else {
                    voiceClient.openMic();
                }
                refreshAudioButton();
            } else {
                Toast.makeText(this, R.string.no_record_perm, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Methods called by page scripts. They do not run on the main thread, so view work is posted
     * to the handler.
     */
    private final class JsBridge {

        @JavascriptInterface
        public void startLoading() {
            // Lets the page hide the loading cover 100 ms after it starts loading, sooner than the
            // 5 second fallback.
            handler.postDelayed(hideLoadingTask, 100);
        }

        @JavascriptInterface
        public void userCard(String uid) {
            Logger.error("gq", "" + uid);
        }
    }
}
