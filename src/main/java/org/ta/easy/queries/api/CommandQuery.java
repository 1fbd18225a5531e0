/*
 * Sends one named command to the taxi server as a JSON POST and delivers either the command's
 * answer object or a Fail to an OnAnswerListener. send merges the identity fields from Options
 * with the caller's own fields, posts them to the service's host, and then unwraps the reply. The
 * object under the command's own key is the answer, and a non-zero error inside it becomes a Fail
 * carrying the matching ServerFails. PayOrder and PaymentsToken are built on this class.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncPost;

/**
 * One command to the taxi server, in the app's usual form: a JSON POST to
 * get_taxi_light.php with "command", id_taxi, phone and code; the answer is the object under the
 * command's name, and a non-zero "error" in it is a fail.
 */
public class CommandQuery {

    private static final String TAG = "CommandQuery";
    private static final String URL = "https://%s/taxi/client_app/get_taxi_light.php";

    /**
     * Called on the main thread with the command's answer object, or with why it failed.
     */
    public interface OnAnswerListener {
        void onAnswer(JSONObject answer);

        void onFail(Fail fail);
    }

    /**
     * A failed command: which ServerFails it is, the server's error_data (or the transport error)
     * as the message.
     */
    public static class Fail extends Exception {
        private final ServerFails mFail;

        Fail(ServerFails fail, String message) {
            super(message);
            mFail = fail;
        }

        public ServerFails getServerFail() {
            return mFail;
        }
    }

    /**
     * @param fields the command's own fields, put next to command, id_taxi, phone and code
     */
    public static void send(Options options, final String command, JSONObject fields, final OnAnswerListener listener) {
        final JSONObject body = new JSONObject();
        try {
            body.put("command", command);
            // id_taxi is sent as a JSON string, not as a number.
            body.put("id_taxi", String.valueOf(options.getService().getId()));
            body.put("phone", options.getClient().getPhone());
            body.put("code", options.getClient().getCode());
            // Caller fields are copied after the fixed ones, so a caller field with the same key,
            // such as phone, replaces the fixed value.
            if (fields != null) {
                for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    body.put(key, fields.get(key));
                }
            }
        } catch (JSONException e) {
            // A put failure is only logged. The request still goes out with whatever was put
            // before the failure.
            Log.e(TAG, e.toString());
        }

        OkAsyncPost post = new OkAsyncPost(String.format(URL, options.getService().getIp()));
        post.addHeader("Content-Type", "application/json");
        post.addBodyString(body.toString());
        post.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onSucess(String response) {
                JSONObject answer = null;
                try {
                    // The reply must wrap the answer under the command's name, for example
                    // {"pay_order": {...}} for pay_order. Text that is not JSON is logged and then
                    // falls through to the null check.
                    answer = new JSONObject(response).optJSONObject(command);
                } catch (JSONException e) {
                    Log.e(TAG, command + ": " + e);
                }
                // Unparseable text and a reply without the command's object both end here, with
                // the raw response kept in the message.
                if (answer == null) {
                    listener.onFail(new Fail(ServerFails.SERVER_ERROR, command + ": " + response));
                    return;
                }
                // A missing error field reads as 0, so an answer without one counts as a success.
                int error = answer.optInt("error", 0);
                if (error != 0) {
                    // The server's error_data becomes the message when present. For example, error
                    // 3 with no error_data gives ORDER_REFUSED with the message "pay_order: error
                    // 3".
                    listener.onFail(new Fail(ServerFails.getWhichOne(error),
                            answer.optString("error_data", command + ": error " + error)));
                    return;
                }
                listener.onAnswer(answer);
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, command + " failed: " + error);
                // Every transport failure is reported as HTTP_TIMEOUT, whatever its cause, and the
                // error text becomes the message.
                listener.onFail(new Fail(ServerFails.HTTP_TIMEOUT, error));
            }
        });
    }
}
