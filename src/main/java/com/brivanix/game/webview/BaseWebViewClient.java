/*
 * Callbacks an embedder supplies to intercept resource requests and to receive JavaScript alerts,
 * prompts and console output from either engine.
 */
package com.brivanix.game.webview;

public interface BaseWebViewClient {
    WebResponseHolder interceptRequest(WebRequest request, ResourceResponseFactory factory);

    void logConsoleMessage(String message);

    void handlePrompt(String url, String message, String defaultValue);

    void showAlert(String message);
}
