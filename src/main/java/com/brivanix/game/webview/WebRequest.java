package com.brivanix.game.webview;

import java.util.Map;

/**
 * A resource request of a web view, handed to BaseWebViewClient.interceptRequest.
 */
public class WebRequest {
    private final String url;
    private final Map<String, String> headers;
    private final String method;

    public WebRequest(String url, Map<String, String> headers, String method) {
        this.url = url;
        this.headers = headers;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }
}
