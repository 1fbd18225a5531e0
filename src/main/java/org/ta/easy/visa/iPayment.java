/*
 * Two interfaces, with no code, form the contract between the payment screen and its presenter.
 * The presenter fills the view with date, time, addresses, times, distance and total price, mostly
 * as Spanned text, and shows or hides its progress dialog. The view gives the presenter an Order
 * to show and to start on, and exposes its Activity, which the Braintree setup takes together with
 * a token.
 */
package org.ta.easy.visa;

import android.app.Activity;
import android.text.Spanned;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

import java.util.List;

/**
 * The payment screen: what its presenter shows on it and what the screen asks of the presenter.
 */
public interface iPayment {

    interface ActivityView {
        void fillDateTime(String date, String time);

        void addressList(List<AddressPush> addressList);

        /**
         * Ride time first, then waiting time.
         */
        void time(Spanned... value);

        void lengthArrival(Spanned text);

        void showProgressDialog();

        void hideProgressDialog();

        void totalPrice(Spanned text);

        /**
         * The order is paid: the screen stops the presenter's checker.
         */
        void paySuccessNotice();

        void showEvaluateDriver(int id);

        Activity getActivity();
    }

    interface Presenter {
        /**
         * Shows what the order itself knows (its addresses).
         */
        void doUpdateParams(Order order);

        /**
         * Asks the server for the trip's summary and keeps checking whether the order is paid.
         */
        void doStart(Order order);

        void doStopChecker();

        void doInitBraintreeFragment(Activity activity, String token);
    }
}
