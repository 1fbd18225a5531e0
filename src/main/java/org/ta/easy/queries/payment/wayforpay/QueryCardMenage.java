/*
 * Sends one card command for one card id through CommandQuery. The Action decides the command
 * name, and the listener hears either success or the failure.
 */
package org.ta.easy.queries.payment.wayforpay;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.CommandQuery;

/**
 * Makes a saved card the default one ("set_default_card") or deletes it ("delete_card") as soon as
 * it is created.
 */
public class QueryCardMenage {

    /**
     * Each constant carries the server command it sends, read as mCommand when the request goes
     * out.
     */
    public enum Action {
        DEFAULT("set_default_card"),
        DELETE("delete_card");

        private final String mCommand;

        Action(String command) {
            mCommand = command;
        }
    }

    public interface OnWfpSetDefaultListener {
        void onSuccess();

        void onError(Exception error);
    }

    public QueryCardMenage(Options options, int idCard, Action action, final OnWfpSetDefaultListener listener) {
        JSONObject fields = new JSONObject();
        try {
            // The id goes to the server as a string; for example, card 15 is sent as "15".
            fields.put("id_card", String.valueOf(idCard));
        } catch (JSONException e) {
            // If the field can't be built, the error goes to the listener and no request is sent.
            listener.onError(e);
            return;
        }
        CommandQuery.send(options, action.mCommand, fields, new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                // Any answer counts as success; its content is not read.
                listener.onSuccess();
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                listener.onError(fail);
            }
        });
    }
}
