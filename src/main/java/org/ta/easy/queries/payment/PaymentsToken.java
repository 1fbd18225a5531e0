/*
 * Fetches the token that the service's payment system needs by sending get_payment_token through
 * CommandQuery with the service's payment system id. The request goes out from the constructor.
 * The answer's token field is passed to onSuccess, and every failure, including a missing token,
 * goes to onError.
 */
package org.ta.easy.queries.payment;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

/**
 * Asks the taxi server, as soon as it is created, for the token that the service's payment system
 * (Braintree client token, Paystack access code) needs ("get_payment_token").
 */
public class PaymentsToken {

    public interface OnPaymentTokenListener {
        void onSuccess(String token);

        void onError(ServerFails error);
    }

    public PaymentsToken(final OnPaymentTokenListener listener) {
        // One service instance supplies both the payment system id and the query's identity, so
        // the two always match.
        TaxiService service = TaxiService.getInstance();
        JSONObject fields = new JSONObject();
        try {
            // The id is sent as a string, so 3 goes out as "3".
            fields.put("id_pay_sys", String.valueOf(service.getSettings().getIdPaymentSys()));
        } catch (JSONException e) {
            // A put failure is reported at once, and the command is not sent.
            listener.onError(ServerFails.WRONG_DATA);
            return;
        }
        CommandQuery.send(new Options(service, Customer.getInstance()), "get_payment_token", fields,
                new CommandQuery.OnAnswerListener() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // A missing token and an empty one are both treated as a server error, so
                        // onSuccess never receives an empty string.
                        String token = answer.optString("token", "");
                        if (token.isEmpty()) {
                            listener.onError(ServerFails.SERVER_ERROR);
                        } else {
                            listener.onSuccess(token);
                        }
                    }

                    @Override
                    public void onFail(CommandQuery.Fail fail) {
                        // Only the fail's ServerFails reaches the listener; its message is
                        // dropped.
                        listener.onError(fail.getServerFail());
                    }
                });
    }
}
