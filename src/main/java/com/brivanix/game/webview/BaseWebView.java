/*
 * Common interface over the platform WebView and the Crosswalk view, so callers can configure
 * settings, load URLs, forward lifecycle calls and attach one BaseWebViewClient without knowing
 * which engine is behind it; an implementation may leave a setting as a no-op.
 */
package com.brivanix.game.webview;

import android.webkit.WebSettings;

public interface BaseWebView {
    void destroy();

    void setSupportZoom(boolean enabled);

    void stopLoading();

    void setUseWideViewPort(boolean enabled);

    void setLoadWithOverviewMode(boolean enabled);

    void setJavaScriptEnabled(boolean enabled);

    void setAllowUniversalAccessFromFileURLs(boolean enabled);

    void loadUrl(String url);

    void setDefaultZoom(WebSettings.ZoomDensity zoomDensity);

    void setDisplayZoomControls(boolean enabled);

    void setBuiltInZoomControls(boolean enabled);

    void setDatabaseEnabled(boolean enabled);

    void setDomStorageEnabled(boolean enabled);

    void addJavascriptInterface(Object object, String name);

    void clearCache(boolean includeDiskFiles);

    void onResume();

    void onPause();

    void setBaseWebViewClient(BaseWebViewClient client);
}
