package org.xwalk.core;

import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

/** Stand-in for Crosswalk's answer to an intercepted request: a platform WebResourceResponse underneath. */
public class XWalkWebResourceResponse {
    final WebResourceResponse response;

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        response = new WebResourceResponse(mimeType, encoding, data);
    }

    /** Headers reach the platform WebView on API 21 and later only. */
    public void setResponseHeaders(Map<String, String> headers) {
        if (Build.VERSION.SDK_INT >= 21) {
            response.setResponseHeaders(headers);
        }
    }
}
