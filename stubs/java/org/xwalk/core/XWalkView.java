/*
 * Wraps one platform WebView that fills this frame and forwards loading, cache, timer and
 * script-bridge calls to it. Each callback reads resourceClient or uiClient when it fires, so a
 * client set after construction still applies. With no client, callbacks answer false or null,
 * leaving the WebView's own handling. Both intercept overloads go through intercept, the URL-only
 * one as a GET with no headers.
 */
package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Stand-in for the Crosswalk web view: shows pages through the platform WebView it holds and hands
 * that view's requests, alerts, prompts and console messages to the clients set on it.
 */
public class XWalkView extends android.widget.FrameLayout {
    private final WebView webView;
    private final XWalkSettings settings;
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;

    public XWalkView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        settings = new XWalkSettings(webView.getSettings());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient != null && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return intercept(new XWalkWebResourceRequest(Uri.parse(url), new HashMap<String, String>(), "GET"));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return intercept(new XWalkWebResourceRequest(request.getUrl(), request.getRequestHeaders(), request.getMethod()));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return uiClient != null && uiClient.onJsAlert(XWalkView.this, url, message, new XWalkJavascriptResult(result));
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return uiClient != null && uiClient.onJsPrompt(XWalkView.this, url, message, defaultValue, new XWalkJavascriptResult(result));
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                return uiClient != null && uiClient.onConsoleMessage(XWalkView.this, m.message(), m.lineNumber(), m.sourceId(),
                        XWalkUIClient.ConsoleMessageType.of(m.messageLevel()));
            }
        });
    }

    private WebResourceResponse intercept(XWalkWebResourceRequest request) {
        XWalkWebResourceResponse response = resourceClient == null ? null : resourceClient.shouldInterceptLoadRequest(this, request);
        return response == null ? null : response.response;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onDestroy() {
        removeView(webView);
        webView.destroy();
    }
}
