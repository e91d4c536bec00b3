/*
 * XWalkView builds it from its inner WebView's settings; other packages reach it through
 * getSettings.
 */
package org.xwalk.core;

import android.webkit.WebSettings;

/** Stand-in for Crosswalk's settings: passes each one to the platform WebView's settings. */
public class XWalkSettings {
    private final WebSettings settings;

    XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setSupportZoom(boolean v) {
        settings.setSupportZoom(v);
    }

    public void setUseWideViewPort(boolean v) {
        settings.setUseWideViewPort(v);
    }

    public void setLoadWithOverviewMode(boolean v) {
        settings.setLoadWithOverviewMode(v);
    }

    public void setJavaScriptEnabled(boolean v) {
        settings.setJavaScriptEnabled(v);
    }

    public void setAllowUniversalAccessFromFileURLs(boolean v) {
        settings.setAllowUniversalAccessFromFileURLs(v);
    }

    public void setBuiltInZoomControls(boolean v) {
        settings.setBuiltInZoomControls(v);
    }

    public void setDatabaseEnabled(boolean v) {
        settings.setDatabaseEnabled(v);
    }

    public void setDomStorageEnabled(boolean v) {
        settings.setDomStorageEnabled(v);
    }
}
