/*
 * Opens an HttpURLConnection for a URL string with caching off and 10-second connect and read
 * timeouts, leaving method setup and connecting to the caller.
 */
package com.brivanix.game.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector {

    public static HttpURLConnection openConnection(final String requestURL) throws IOException {
        URL url = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

}
