/*
 * Hosts a single WebView that loads the URL passed by the launching intent and mirrors each page
 * title into the title bar. The back button's click reaches the base activity's onClick, since
 * this class defines none.
 */
package com.brivanix.game.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;

/**
 * Shows the web page named by the extra "url", with its title in the title bar.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.page_back).setOnClickListener(this);
        final TextView titleView = (TextView) findViewById(R.id.page_title);
        webView = (WebView) findViewById(R.id.web_view);
        // Links open in this view.
        webView.setWebViewClient(new WebViewClient());
        // The chrome client reports titles as pages load, so the title bar follows navigation
        // inside the view.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        // The extra is read once at creation; a missing extra yields null here.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // The WebView holds resources beyond the activity's views, so it is destroyed before the
        // activity finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
