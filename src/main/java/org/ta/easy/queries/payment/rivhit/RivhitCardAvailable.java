/*
 * Checks for a saved card before a Rivhit payment by running QueryCards for the current
 * TaxiService and Customer singletons and turning its answer into one of the listener's calls. The
 * same service and customer objects supply the fields of the RivhitCustomParameter passed when no
 * card is saved.
 */
package org.ta.easy.queries.payment.rivhit;

import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.payment.wayforpay.QueryCards;

import java.util.List;

/**
 * Checks, as soon as it is created, whether the customer has a card saved for Rivhit payment
 * (payment system 2): onCheck first, then onSuccess when a card is saved, or onCardEmpty with the
 * customer's fields for saving one.
 */
public class RivhitCardAvailable {

    public interface OnCardAvailableListener {
        void onCheck();

        void onSuccess();

        void onCardEmpty(RivhitCustomParameter parameter);

        void onError(ServerFails error);
    }

    /**
     * Every listener call starts here. onCheck is called at once, before the request is sent, and
     * one of the other three follows from QueryCards' callback.
     */
    public RivhitCardAvailable(final OnCardAvailableListener listener) {
        listener.onCheck();
        final TaxiService service = TaxiService.getInstance();
        final Customer customer = Customer.getInstance();
        new QueryCards(new Options(service, customer), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                // QueryCards builds the list itself, so a missing "cards" array and an empty one
                // both arrive here as an empty list.
                if (cards.isEmpty()) {
                    listener.onCardEmpty(new RivhitCustomParameter(service.getId(), customer.getPhone(), customer.getName()));
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                // The cast holds for errors from QueryCards, which passes on only the
                // CommandQuery.Fail of a failed request.
                listener.onError(((CommandQuery.Fail) error).getServerFail());
            }
        });
    }
}
