/*
 * Names every way a server query can fail, each with a numeric code and a string resource for the
 * user. The non-negative codes mirror the server's error field and are looked up with getWhichOne.
 * The negative codes are set only by the app's own queries, for transport and parse failures. show
 * turns a fail into an error toast.
 */
package org.ta.easy.queries.api.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;

/**
 * Why a server query failed: the transport cases found by the app itself, and the codes the
 * server sends in the "error" field of its answer.
 */
public enum ServerFails {
    /** The server refused without a reason. */
    NONE(0, R.string.server_fails_none),
    /** error 1: the phone and code were not accepted. */
    AUTHORIZATION(1, R.string.server_fails_authorization),
    /** error 2: the request's data were wrong or incomplete. */
    WRONG_DATA(2, R.string.server_fails_wrong_data),
    /** error 3: the order was refused. */
    ORDER_REFUSED(3, R.string.server_fails_order_refused),
    /** The answer could not be read, or its error code is unknown. */
    SERVER_ERROR(-1, R.string.server_fails_server_error),
    /** No answer came in time, or the connection failed. */
    HTTP_TIMEOUT(-2, R.string.server_fails_http_timeout),
    /** The server answered with an HTTP error. */
    HTTP_OTHER(-3, R.string.server_fails_http_other);

    /**
     * Matched against the server's error field for the non-negative values only.
     */
    private final int mCode;
    @StringRes
    private final int mMessage;

    ServerFails(int code, @StringRes int message) {
        mCode = code;
        mMessage = message;
    }

    /**
     * @param error the "error" field of the server's answer
     * @return the matching fail, SERVER_ERROR for a code the app does not know
     */
    public static ServerFails getWhichOne(int error) {
        for (ServerFails fail : values()) {
            // Only non-negative codes can match, so the app's negative codes never come from a
            // server value. getWhichOne(2) gives WRONG_DATA, while getWhichOne(-2) and
            // getWhichOne(7) both give SERVER_ERROR.
            if (fail.mCode >= 0 && fail.mCode == error) {
                return fail;
            }
        }
        return SERVER_ERROR;
    }

    /**
     * Tells the user what went wrong, in an error toast shown on the main thread.
     */
    public void show(final Context context) {
        // The text is resolved on the calling thread and only the toast is posted to the main
        // looper. The context must still be usable when the post runs.
        final String message = context.getString(mMessage);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toasty.error(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
