/*
 * XWalkView fills it from each intercepted platform request.
 */
package org.xwalk.core;

import android.net.Uri;

import java.util.Map;

/** Stand-in for Crosswalk's view of a page's request. */
public class XWalkWebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers;
    private final String method;

    XWalkWebResourceRequest(Uri url, Map<String, String> headers, String method) {
        this.url = url;
        this.headers = headers;
        this.method = method;
    }

    public Uri getUrl() {
        return url;
    }

    public Map<String, String> getRequestHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }
}
