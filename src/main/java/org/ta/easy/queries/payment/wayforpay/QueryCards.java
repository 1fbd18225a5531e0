/*
 * Turns the "get_cards" answer into a list of Cards, one for each JSON object in the answer's
 * "cards" array. A failure is passed on as the CommandQuery.Fail itself.
 */
package org.ta.easy.queries.payment.wayforpay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ta.easy.instances.Cards;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.CommandQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the taxi server for the customer's saved cards ("get_cards") as soon as it is created.
 */
public class QueryCards {

    public interface OnWfpCardsListener {
        void onSuccess(List<Cards> cards);

        void onError(Exception error);
    }

    public QueryCards(Options options, final OnWfpCardsListener listener) {
        // The command is sent with no extra fields (null).
        CommandQuery.send(options, "get_cards", null, new CommandQuery.OnAnswerListener() {
            @Override
            public void onAnswer(JSONObject answer) {
                List<Cards> cards = new ArrayList<>();
                // A missing "cards" key gives null here and an empty list below, so callers see no
                // cards rather than an error.
                JSONArray array = answer.optJSONArray("cards");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject card = array.optJSONObject(i);
                        // Entries that are not JSON objects are skipped; for example, an array of
                        // an object, the number 5 and another object yields two cards.
                        if (card != null) {
                            cards.add(new Cards(card));
                        }
                    }
                }
                listener.onSuccess(cards);
            }

            @Override
            public void onFail(CommandQuery.Fail fail) {
                // Callers such as CardAvailable cast this error back to CommandQuery.Fail.
                listener.onError(fail);
            }
        });
    }
}
