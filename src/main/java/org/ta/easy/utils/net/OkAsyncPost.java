/*
 * Builds a POST from the url, the headers and the text body gathered by the setters. It runs the
 * POST on the shared okhttp client with a 60-second timeout and posts the outcome to the main
 * thread through OkAsyncQuery.runOnMain. The setters must come before doRequest, which reads them
 * when it is called. Each request ends in one call to onSucess or onFailure, and a malformed url
 * fails this way without reaching the network.
 */
package org.ta.easy.utils.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous POST of a text body (the JSON commands of the taxi server). The answer is delivered
 * on the main thread: onSucess with its text for a code from 200 to 299, onFailure otherwise.
 */
public class OkAsyncPost {

    private static final String TAG = "OkAsyncPost";
    private static final String JSON = "application/json; charset=utf-8";

    public interface CustomCallback {
        void onSucess(String response);

        void onFailure(String error);
    }

    private final String mUrl;
    /**
     * Headers accumulate: add appends, so a name added twice is sent twice, and nothing clears
     * them between requests.
     */
    private final Headers.Builder mHeaders = new Headers.Builder();
    /**
     * Stays empty until addBodyString is called, so a request without it posts an empty body.
     */
    private String mBody = "";

    public OkAsyncPost(String url) {
        mUrl = url;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(name, value);
    }

    public void addBodyString(String body) {
        // Replaces any earlier body rather than appending to it.
        mBody = body;
    }

    /**
     * Sends the body with the LONG timeout, since orders are created through this request too.
     */
    public void doRequest(final CustomCallback callback) {
        Headers headers = mHeaders.build();
        // The body's type is the Content-Type header when one was added, JSON otherwise.
        String type = headers.get("Content-Type");
        // MediaType.parse gives null for a value it cannot read, and the body then goes without a
        // type.
        MediaType mediaType = MediaType.parse(type != null ? type : JSON);
        final Request request;
        // Request.Builder.url throws IllegalArgumentException for a malformed or non-http url.
        // That failure is reported on the main thread like a network error, and nothing is sent.
        try {
            request = new Request.Builder()
                    .url(mUrl)
                    .headers(headers)
                    .post(RequestBody.create(mBody, mediaType))
                    .build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad url " + mUrl, e);
            deliverFailure(callback, e.toString());
            return;
        }
        // The derived client shares the connection pool and threads of the shared one and changes
        // only its timeouts.
        new Config(Config.Timeout.LONG).apply(OkAsyncQuery.getClient().newBuilder()).build()
                .newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Post failed " + mUrl + ": " + e);
                        deliverFailure(callback, e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // try-with-resources closes the body on every path, error codes included,
                        // so the connection is released.
                        try (ResponseBody body = response.body()) {
                            // Codes outside 200 to 299 become a failure text such as "HTTP 500
                            // Internal Server Error".
                            if (!response.isSuccessful()) {
                                deliverFailure(callback, "HTTP " + response.code() + " " + response.message());
                                return;
                            }
                            // The body is read here on okhttp's thread, before it closes. An
                            // answer without a body counts as success with an empty string.
                            final String result = body != null ? body.string() : "";
                            OkAsyncQuery.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSucess(result);
                                }
                            });
                        } catch (IOException e) {
                            Log.e(TAG, "Reading the answer failed " + mUrl + ": " + e);
                            deliverFailure(callback, e.toString());
                        }
                    }
                });
    }

    private void deliverFailure(final CustomCallback callback, final String error) {
        OkAsyncQuery.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
