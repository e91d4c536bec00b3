/*
 * Adapts the platform WebView to BaseWebView: settings calls go straight to getSettings(), and
 * loadUrl, onPause, destroy and the other lifecycle methods are met by WebView's own public
 * methods. setBaseWebViewClient installs a WebViewClient that routes each request through the
 * BaseWebViewClient and a WebChromeClient that forwards alerts, prompts and console messages. The
 * inner client is also the ResourceResponseFactory handed to the delegate, so the responses it
 * builds are platform WebResourceResponses that getWebViewResponse can unwrap.
 */
package com.brivanix.game.webview;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SysWebView extends WebView implements BaseWebView {

    private class WebViewInterceptClient extends WebViewClient implements ResourceResponseFactory {
        BaseWebViewClient delegate;

        public WebViewInterceptClient(BaseWebViewClient client) {
            super();
            this.delegate = client;
        }

        @Override  // com.brivanix.game.webview.ResourceResponseFactory
        public WebResponseHolder createResponse(String mimeType, String encoding, InputStream data, Map<String, String> responseHeaders) {
            WebResourceResponse wResp = new WebResourceResponse(mimeType, encoding, data);
            // setResponseHeaders exists only from Lollipop on, so older versions drop the headers;
            // null headers are skipped on any version.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && responseHeaders != null) {
                wResp.setResponseHeaders(responseHeaders);
            }

            return new WebResponseHolder(wResp);
        }

        @Override  // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every navigation in this view itself and returns true so the platform does not
            // handle it.
            view.loadUrl(url);
            return true;
        }

        @Override  // android.webkit.WebViewClient
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The URL-only callback carries no method or headers, so the request is described as a
            // GET with empty headers. From Lollipop on the platform calls the WebResourceRequest
            // overload below instead, because it is overridden.
            WebResponseHolder holder = this.delegate.interceptRequest(new WebRequest(url, new HashMap(), "GET"), this);
            if(holder == null) {
                return null;
            }
            else {
                return holder.getWebViewResponse();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override  // android.webkit.WebViewClient
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Passes on the request's real method and headers.
            WebResponseHolder holder = this.delegate.interceptRequest(new WebRequest(request.getUrl().toString(), request.getRequestHeaders(), request.getMethod()), this);
            if(holder == null) {
                return null;
            }
            else {
                return holder.getWebViewResponse();
            }
        }
    }

    @Override  // android.webkit.WebView
    public boolean canGoBack() {
        // Always false, so callers that check history treat this view as having none to go back
        // through.
        return false;
    }

    public SysWebView(Context context) {
        super(context);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDefaultZoom(WebSettings.ZoomDensity zoomDensity) {
        this.getSettings().setDefaultZoom(zoomDensity);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setJavaScriptEnabled(boolean v) {
        this.getSettings().setJavaScriptEnabled(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDomStorageEnabled(boolean v) {
        this.getSettings().setDomStorageEnabled(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDatabaseEnabled(boolean v) {
        this.getSettings().setDatabaseEnabled(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setUseWideViewPort(boolean v) {
        this.getSettings().setUseWideViewPort(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setLoadWithOverviewMode(boolean v) {
        this.getSettings().setLoadWithOverviewMode(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setSupportZoom(boolean v) {
        this.getSettings().setSupportZoom(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setBuiltInZoomControls(boolean v) {
        this.getSettings().setBuiltInZoomControls(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDisplayZoomControls(boolean v) {
        this.getSettings().setDisplayZoomControls(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setAllowUniversalAccessFromFileURLs(boolean v) {
        this.getSettings().setAllowUniversalAccessFromFileURLs(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setBaseWebViewClient(BaseWebViewClient client) {
        this.setWebViewClient(new WebViewInterceptClient(client));
        this.setWebChromeClient(new WebChromeClient() {
            @Override  // android.webkit.WebChromeClient
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is confirmed before the client is notified, the reverse of
                // CrossWalkView; either way the page's alert() does not wait for the user.
                result.confirm();
                client.showAlert(message);
                return true;
            }

            @Override  // android.webkit.WebChromeClient
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                client.handlePrompt(url, message, defaultValue);
                // confirm() is called without a value, so nothing from handlePrompt goes back to
                // the page's prompt() call.
                result.confirm();
                return true;
            }

            @Override  // android.webkit.WebChromeClient
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only the message text is forwarded; returning true marks the message as handled.
                client.logConsoleMessage(consoleMessage.message());
                return true;
            }
        });

    }
}
