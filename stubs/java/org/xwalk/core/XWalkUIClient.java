/*
 * Console levels convert by enum name, except the platform's TIP level, which maps to INFO.
 */
package org.xwalk.core;

import android.webkit.ConsoleMessage;

/** Stand-in for Crosswalk's UI client: by default it handles nothing, so the WebView's own handling applies. */
public class XWalkUIClient {
    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING;

        static ConsoleMessageType of(ConsoleMessage.MessageLevel level) {
            return level == ConsoleMessage.MessageLevel.TIP ? INFO : valueOf(level.name());
        }
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return false;
    }

    public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        return false;
    }
}
