/*
 * Adapts a Crosswalk XWalkView to BaseWebView. Settings calls go to getSettings(), pause and
 * resume map to pausing and resuming timers, and destroy maps to onDestroy. setBaseWebViewClient
 * splits one BaseWebViewClient across two handlers: a resource client, which turns each Crosswalk
 * request into a WebRequest and passes itself in as the ResourceResponseFactory, and a UI client
 * for alerts, prompts and console messages. A static initializer runs once when the class loads,
 * before any instance exists.
 */
package com.brivanix.game.webview;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.brivanix.game.util.SystemPropertyReader;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class CrossWalkView extends XWalkView implements BaseWebView {
    static {
        // Below Lollipop, writes the ro.product.cpu.abi system property into Crosswalk's private
        // static sDeviceAbi through reflection; the field is static, so the set call takes null as
        // its target. Any failure, such as the internal class or field being absent, is swallowed
        // so class loading still succeeds.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Class delegateClass = Class.forName("org.xwalk.core.internal.XWalkViewDelegate");
                Field abiField = delegateClass.getDeclaredField("sDeviceAbi");
                abiField.setAccessible(true);
                abiField.set(null, SystemPropertyReader.get("ro.product.cpu.abi"));
            }
        }
        catch(Exception e) {
        }
    }

    public CrossWalkView(Context context) {
        super(context);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void onPause() {
        this.pauseTimers();
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void onResume() {
        this.resumeTimers();
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void destroy() {
        super.onDestroy();
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setBaseWebViewClient(BaseWebViewClient client) {
        // The resource client and the anonymous UI client below both capture the same client, so
        // requests, dialogs and console output all reach one BaseWebViewClient.
        this.setResourceClient(new ResourceInterceptClient(this, client));
        this.setUIClient(new XWalkUIClient(this) {
            @Override  // org.xwalk.core.XWalkUIClient
            public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
                client.showAlert(message);
                // The alert is confirmed right after the client is notified, so the page's alert()
                // does not wait for the user; returning true tells Crosswalk the dialog is
                // handled.
                result.confirm();
                return true;
            }

            @Override  // org.xwalk.core.XWalkUIClient
            public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
                // Only the text reaches the client; line number, source and message type are
                // dropped, and returning true marks the message consumed.
                client.logConsoleMessage(message);
                return true;
            }

            @Override  // org.xwalk.core.XWalkUIClient
            public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue, XWalkJavascriptResult result) {
                client.handlePrompt(url, message, defaultValue);
                // confirm() is called without a value, so nothing from handlePrompt, which returns
                // void, goes back to the page's prompt() call.
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key is not handled by the view
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setSupportZoom(boolean v) {
        this.getSettings().setSupportZoom(v);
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
    public void setJavaScriptEnabled(boolean v) {
        this.getSettings().setJavaScriptEnabled(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setAllowUniversalAccessFromFileURLs(boolean v) {
        this.getSettings().setAllowUniversalAccessFromFileURLs(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDefaultZoom(WebSettings.ZoomDensity zoomDensity) {
        // No Crosswalk setting is touched here, so this method and setDisplayZoomControls are
        // no-ops on this engine.
        return;
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDisplayZoomControls(boolean v) {
        return;
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setBuiltInZoomControls(boolean v) {
        this.getSettings().setBuiltInZoomControls(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDatabaseEnabled(boolean v) {
        this.getSettings().setDatabaseEnabled(v);
    }

    @Override  // com.brivanix.game.webview.BaseWebView
    public void setDomStorageEnabled(boolean v) {
        this.getSettings().setDomStorageEnabled(v);
    }

    /**
     * Bridges Crosswalk resource callbacks to the BaseWebViewClient and is also the factory handed
     * to it. Responses made through this factory wrap an XWalkWebResourceResponse, which
     * getXWalkResponse unwraps; a holder around a platform WebResourceResponse would unwrap to
     * null.
     */
    private class ResourceInterceptClient extends XWalkResourceClient implements ResourceResponseFactory {
        BaseWebViewClient delegate;

        public ResourceInterceptClient(XWalkView view, BaseWebViewClient client) {
            super(view);
            this.delegate = client;
        }

        @Override  // com.brivanix.game.webview.ResourceResponseFactory
        public WebResponseHolder createResponse(String mimeType, String encoding, InputStream data, Map<String, String> responseHeaders) {
            XWalkWebResourceResponse resp = this.createXWalkWebResourceResponse(mimeType, encoding, data);
            // Headers are optional; with null, none are set here.
            if(responseHeaders != null) {
                resp.setResponseHeaders(responseHeaders);
            }

            return new WebResponseHolder(resp);
        }

        @Override  // org.xwalk.core.XWalkResourceClient
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            // Every navigation is loaded in this same view and reported as handled, so Crosswalk
            // does not apply its own handling.
            view.loadUrl(url);
            return true;
        }

        @Override  // org.xwalk.core.XWalkResourceClient
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            WebResponseHolder holder = this.delegate.interceptRequest(new WebRequest(request.getUrl().toString(), request.getRequestHeaders(), request.getMethod()), this);
            // Returning null lets Crosswalk load the request normally.
            if(holder == null) {
                return null;
            }
            else {
                return holder.getXWalkResponse();
            }
        }
    }

}
