/*
 * One counter, shared by all gateway names, numbers accepted answers; declines skip it, so
 * accepted calls for A then B answer A-1, then B-2.
 */
package org.ta.easy.stubs;

import android.util.Log;

/**
 * BILLING STAND-IN, not a payment gateway. The card payment gateways (WayForPay, Stripe, Paystack,
 * Rivhit, Braintree) are billing services and are not rebuilt here. The app's own payment wrappers
 * call this class where they would call a gateway's SDK or page, and it answers every request
 * declined (unpaid), so no run of the app can ever count a trip as paid by itself.
 * Only a test's own call to setAccepting(true) makes it accept; nothing in src/main calls that setter.
 */
public final class PaymentGateway {

    private static final String TAG = "PaymentGateway";

    private static volatile boolean sAccepting = false;
    private static int sCounter = 0;

    private PaymentGateway() {
    }

    /**
     * For tests only: true makes the stand-in accept every request, false (the default) declines.
     */
    public static void setAccepting(boolean accepting) {
        sAccepting = accepting;
    }

    /**
     * One gateway request (a card to save, a page or a token to pay).
     *
     * @param gateway   which gateway the app would have called, for the log
     * @param reference what was sent to it (masked card, page url, token)
     * @return the gateway's reference of the accepted request, null when it is declined
     */
    public static synchronized String charge(String gateway, String reference) {
        if (!sAccepting) {
            Log.i(TAG, gateway + " declined: " + reference);
            return null;
        }
        sCounter++;
        String answer = gateway + "-" + sCounter;
        Log.i(TAG, gateway + " accepted: " + reference + " -> " + answer);
        return answer;
    }
}
