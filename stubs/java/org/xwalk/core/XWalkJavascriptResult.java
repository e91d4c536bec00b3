package org.xwalk.core;

import android.webkit.JsResult;

/** Stand-in for Crosswalk's answer to a JS dialog: passed on to the platform WebView's result. */
public class XWalkJavascriptResult {
    private final JsResult result;

    XWalkJavascriptResult(JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }
}
