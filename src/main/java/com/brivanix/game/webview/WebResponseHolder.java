/*
 * Carries a resource response from either engine through the shared client API. Each getter
 * returns the wrapped object only when it has that engine's type and null otherwise, which both
 * views treat as not intercepted.
 */
package com.brivanix.game.webview;

import android.webkit.WebResourceResponse;

import org.xwalk.core.XWalkWebResourceResponse;

public class WebResponseHolder {
    private Object wrapped;

    public WebResponseHolder(XWalkWebResourceResponse resp) {
        super();
        this.wrapped = resp;
    }

    public WebResponseHolder(WebResourceResponse resp) {
        super();
        this.wrapped = resp;
    }

    public XWalkWebResourceResponse getXWalkResponse() {
        if(this.wrapped instanceof XWalkWebResourceResponse) {
            return ((XWalkWebResourceResponse)this.wrapped);
        }

        return null;
    }

    public WebResourceResponse getWebViewResponse() {
        if(this.wrapped instanceof WebResourceResponse) {
            return ((WebResourceResponse)this.wrapped);
        }

        return null;
    }
}
