/* Stand-in for the chat SDK (com.tencent.imsdk): one size of an image element, served by the file server. */
package com.tencent.imsdk;

public class TIMImage {
    private final String url;

    TIMImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
