/*
 * Wraps the two payment commands, both sent through CommandQuery with the current TaxiService and
 * Customer singletons. The constructor sends pay_order for an order and maps the answer's status
 * to one OnPayListener call. confirm sends confirm_pay with a gateway's reference and reduces
 * every outcome to yes or no. PaystackHelper calls confirm after its card entry.
 */
package org.ta.easy.queries.payment;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

/**
 * Asks the taxi server to take the payment for a finished order ("pay_order") as soon as it is
 * created. The answer's status says how: 1 the saved card was charged, 0 nothing is left to pay
 * online, 2 the customer pays on the page under data.url; no status is an error.
 */
public class PayOrder {

    public interface OnPayListener {
        /**
         * @param isOnline true when the card was charged now, false when nothing was left to pay
         */
        void onSuccess(boolean isOnline);

        void onError(ServerFails error);

        /**
         * Receives the page to open when the status is 2.
         */
        void onWeb(String url);
    }

    /**
     * Called with the answer of confirm_pay, or with why it failed.
     */
    public interface OnConfirmListener {
        void onConfirm(boolean confirmed);
    }

    /**
     * @param card the card to charge, null for the customer's default card
     */
    public PayOrder(int idOrder, Cards card, final OnPayListener listener) {
        JSONObject fields = new JSONObject();
        try {
            // Ids are sent as strings, so order 42 goes out as "42".
            fields.put("id_order", String.valueOf(idOrder));
            // With a null card the id_card field is left out entirely.
            if (card != null) {
                fields.put("id_card", String.valueOf(card.getId()));
            }
        } catch (JSONException e) {
            // A put failure is reported to the listener at once, and nothing is sent.
            listener.onError(ServerFails.WRONG_DATA);
            return;
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "pay_order", fields,
                new CommandQuery.OnAnswerListener() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // optInt gives -1 for a missing or non-numeric status, and that value,
                        // like any other outside 0 to 2, ends in SERVER_ERROR.
                        switch (answer.optInt("status", -1)) {
                            case 0:
                                listener.onSuccess(false);
                                break;
                            case 1:
                                listener.onSuccess(true);
                                break;
                            case 2:
                                JSONObject data = answer.optJSONObject("data");
                                // Without data or url, onWeb still fires with a single space, so
                                // the listener is always called exactly once per answer.
                                listener.onWeb(data == null ? " " : data.optString("url", " "));
                                break;
                            default:
                                listener.onError(ServerFails.SERVER_ERROR);
                                break;
                        }
                    }

                    @Override
                    public void onFail(CommandQuery.Fail fail) {
                        // Only the fail's ServerFails is passed on; its message is dropped.
                        listener.onError(fail.getServerFail());
                    }
                });
    }

    /**
     * Tells the taxi server what the payment gateway answered for the order ("confirm_pay"), so the
     * order counts as paid there.
     *
     * @param reference the gateway's reference of the accepted payment
     */
    public static void confirm(String idOrder, String gateway, String reference, final OnConfirmListener listener) {
        // The order id arrives here already as a string, unlike the constructor's int.
        JSONObject fields = new JSONObject();
        try {
            fields.put("id_order", idOrder);
            fields.put("gateway", gateway);
            fields.put("reference", reference);
        } catch (JSONException e) {
            listener.onConfirm(false);
            return;
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "confirm_pay", fields,
                new CommandQuery.OnAnswerListener() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // Any answer that carries no non-zero error counts as confirmed; its
                        // content is not read.
                        listener.onConfirm(true);
                    }

                    @Override
                    public void onFail(CommandQuery.Fail fail) {
                        // Transport, parse and server errors all collapse to false, so the caller
                        // cannot tell them apart.
                        listener.onConfirm(false);
                    }
                });
    }
}
