package com.brivanix.game.backend;

import okhttp3.OkHttpClient;

/**
 * The plain client for the job queue's uploads; callers add the headers themselves.
 */
public class HttpClientHolder {
    public static final OkHttpClient client = new OkHttpClient();
}
