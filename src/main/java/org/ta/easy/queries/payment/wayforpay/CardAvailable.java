/*
 * Runs the same card check as the Rivhit flow, but without customer fields. It builds Options from
 * the TaxiService and Customer singletons, runs QueryCards, and maps an empty list to onCardEmpty
 * and any card to onSuccess.
 */
package org.ta.easy.queries.payment.wayforpay;

import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.CommandQuery;

import java.util.List;

/**
 * Checks, as soon as it is created, whether the customer has a saved card for card payment: the
 * saved cards of the current service and customer are asked for (onCheck first), then onSuccess
 * when there is one, onCardEmpty when there is none.
 */
public class CardAvailable {

    public interface OnCardAvailableListener {
        void onCheck();

        void onSuccess();

        void onCardEmpty();

        void onError(org.ta.easy.queries.api.utils.ServerFails error);
    }

    /**
     * onCheck is called before the request is sent, so the caller is told the check has begun
     * before any answer arrives.
     */
    public CardAvailable(final OnCardAvailableListener listener) {
        listener.onCheck();
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                // Any number of cards counts as available; which card is the default is not
                // checked here.
                if (cards.isEmpty()) {
                    listener.onCardEmpty();
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                // QueryCards hands its listener only CommandQuery.Fail errors, which is what makes
                // this cast hold.
                listener.onError(((CommandQuery.Fail) error).getServerFail());
            }
        });
    }
}
