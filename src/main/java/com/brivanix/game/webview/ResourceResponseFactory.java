/*
 * Lets a BaseWebViewClient build a response for whichever engine is active without knowing which
 * one it is.
 */
package com.brivanix.game.webview;

import java.io.InputStream;
import java.util.Map;

public interface ResourceResponseFactory {
    WebResponseHolder createResponse(String mimeType, String encoding, InputStream data, Map<String, String> responseHeaders);
}
