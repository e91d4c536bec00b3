package com.bumptech.glide.integration.a;

import com.bumptech.glide.load.b.g;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Stand-in for Glide's OkHttpUrlLoader (OkHttp 3 integration, obfuscated name): fetches a URL model's bytes. */
public class c {
    private final OkHttpClient client;

    c(OkHttpClient client) {
        this.client = client;
    }

    public byte[] load(g url) throws IOException {
        Request.Builder request = new Request.Builder().url(url.toStringUrl());
        for (Map.Entry<String, String> header : url.getHeaders().getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().bytes();
        }
    }

    /** Stand-in for OkHttpUrlLoader.Factory: every factory made with the no-argument constructor shares one client. */
    public static class a_2 {
        private static OkHttpClient shared;
        private final OkHttpClient client;

        public a_2() {
            synchronized (a_2.class) {
                if (shared == null) {
                    shared = new OkHttpClient();
                }
                client = shared;
            }
        }

        public c build() {
            return new c(client);
        }
    }
}
