package com.bumptech.glide.load.b;

import java.util.Collections;
import java.util.Map;

/** Stand-in for Glide's Headers (obfuscated name): extra request headers of a URL model. */
public class h {
    /** The default: no extra headers. */
    public static final h a = new h(Collections.<String, String>emptyMap());

    private final Map<String, String> headers;

    h(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
