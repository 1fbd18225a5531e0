/*
 * Carries a per-query timeout choice and copies it onto an okhttp client builder before the client
 * is built; the same number of seconds bounds connecting, reading and writing.
 */
package org.ta.easy.utils.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Settings of one query: for now only how long the connection, the upload and the answer may take.
 */
public class Config {

    /**
     * NORMAL suits the short look-ups (places, cars, addresses); LONG is for the requests the server
     * works on for a while, such as creating an order.
     */
    public enum Timeout {
        NORMAL(15),
        LONG(60);

        private final int mSeconds;

        Timeout(int seconds) {
            mSeconds = seconds;
        }
    }

    private final Timeout mTimeout;

    public Config(Timeout timeout) {
        mTimeout = timeout;
    }

    /**
     * Puts the timeouts on the builder of the client that runs the query.
     */
    OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        // Example: LONG sets 60 s on all three. Callers pass newBuilder() of the shared client, so
        // the shared client keeps its own settings.
        return builder
                .connectTimeout(mTimeout.mSeconds, TimeUnit.SECONDS)
                .readTimeout(mTimeout.mSeconds, TimeUnit.SECONDS)
                .writeTimeout(mTimeout.mSeconds, TimeUnit.SECONDS);
    }
}
