/*
 * Base for GET requests. A subclass calls one of the getQuery overloads, which derives a client
 * from the shared one with the wanted timeouts and redirect rule, builds the request with the
 * headers collected so far and enqueues it. okhttp answers on its own threads and the body is read
 * there. The outcome is posted through a main-thread Handler to onParse or onError, followed in
 * both cases by the OnFinallyQuery listener. The shared client and handler are static and created
 * lazily, and OkAsyncPost uses both too.
 */
package org.ta.easy.utils.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous GET query. The request runs on okhttp's threads; onParse and onError are called on
 * the main thread, so subclasses and their listeners may touch views.
 * <p>onParse gets every answer with a code from 200 to 299. Any other code and any network failure
 * go to onError with the HTTP code, 0 when no answer came.</p>
 */
public abstract class OkAsyncQuery {

    /**
     * Called once the query is over, after onParse or onError.
     */
    public interface OnFinallyQuery {
        void onFinish();
    }

    /**
     * Named after the concrete subclass, so log lines show which query failed.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Created once, under the class lock, by getClient; every query and OkAsyncPost derive their
     * clients from it.
     */
    private static OkHttpClient sClient;
    /**
     * Bound to the main looper, so runnables run there in the order they were posted.
     */
    private static Handler sMainHandler;

    private final Headers.Builder mHeaders = new Headers.Builder();
    /**
     * Read when a query ends, not when it starts, so a listener set after getQuery still gets that
     * query's onFinish; several queries on one object share it.
     */
    private OnFinallyQuery mFinallyQuery;

    public OkAsyncQuery() {
    }

    /**
     * One client for every query, so connections and threads are shared; each query derives its
     * own timeouts from it.
     */
    static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    static synchronized void runOnMain(Runnable runnable) {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        sMainHandler.post(runnable);
    }

    /**
     * Adds headers to the next query.
     */
    protected void addHeaders(Headers.Builder headers) {
        // Appends to the earlier headers. Nothing clears them, so every later query of this object
        // sends them too.
        mHeaders.addAll(headers.build());
    }

    protected void setOnFinallyQuery(@Nullable OnFinallyQuery query) {
        mFinallyQuery = query;
    }

    protected void getQuery(String url) {
        // NORMAL gives 15 seconds each for connecting, reading and writing.
        getQuery(url, new Config(Config.Timeout.NORMAL));
    }

    protected void getQuery(Uri uri) {
        getQuery(uri.toString());
    }

    protected void getQuery(String url, Config config) {
        execute(config.apply(getClient().newBuilder()).build(), url);
    }

    /**
     * @param followRedirects whether a redirect is followed or handed over as the answer
     * @param timeout seconds allowed for connecting and for the answer
     */
    protected void getQuery(Uri uri, boolean followRedirects, int timeout) {
        // Bypasses Config, so any number of seconds may be given; the redirect choice also covers
        // redirects between http and https.
        OkHttpClient client = getClient().newBuilder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
        execute(client, uri.toString());
    }

    /**
     * @param body the answer's body, already read into result and closed
     * @param result the answer's text, null when it had no body
     * @param request the requested url
     * @param code the HTTP code
     */
    protected abstract void onParse(ResponseBody body, @Nullable String result, String request, int code);

    /**
     * @param e what went wrong
     * @param code the HTTP code, 0 when no answer came
     */
    protected abstract void onError(IOException e, int code);

    private void execute(OkHttpClient client, final String url) {
        final Request request;
        try {
            // An unparsable url throws here and is reported as an IOException with code 0, on the
            // main thread, without contacting the network.
            request = new Request.Builder().url(url).headers(mHeaders.build()).get().build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad url " + url, e);
            deliverError(new IOException(e), 0);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Query failed " + url + ": " + e);
                // No answer arrived, so the code is 0.
                deliverError(e, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Taken before the body is read, so a read failure below still reports the
                // answer's code, e.g. 200.
                final int code = response.code();
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        deliverError(new IOException("HTTP " + code + " " + response.message()), code);
                        return;
                    }
                    // An answer without a body reaches onParse with a null result, unlike
                    // OkAsyncPost, which passes an empty string.
                    final String result = body != null ? body.string() : null;
                    // The body closes when this block ends, so onParse must work from result and
                    // not read body again.
                    deliverResult(body, result, url, code);
                } catch (IOException e) {
                    Log.e(TAG, "Reading the answer failed " + url + ": " + e);
                    deliverError(e, code);
                }
            }
        });
    }

    private void deliverResult(final ResponseBody body, final String result, final String url, final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // finish runs even when onParse throws, so the finally listener is called once per
                // query.
                try {
                    onParse(body, result, url, code);
                } finally {
                    finish();
                }
            }
        });
    }

    private void deliverError(final IOException e, final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Errors keep the same order: onError first, then the finish listener.
                try {
                    onError(e, code);
                } finally {
                    finish();
                }
            }
        });
    }

    private void finish() {
        if (mFinallyQuery != null) {
            mFinallyQuery.onFinish();
        }
    }
}
