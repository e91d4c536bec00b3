package com.bumptech.glide.load.b;

/** Stand-in for Glide's GlideUrl (obfuscated name): a URL plus the headers to send with it. */
public class g {
    private final String url;
    private final h headers;

    public g(String url, h headers) {
        this.url = url;
        this.headers = headers;
    }

    public String toStringUrl() {
        return url;
    }

    public h getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return url;
    }
}
