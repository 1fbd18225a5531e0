/*
 * Drives one Paystack charge for an order. initPay opens the card-entry screen with the token, and
 * the activity passes the result back through onActivityResult, which confirms it to the taxi
 * server with PayOrder.confirm. initPay stores the order id and listener that onActivityResult
 * reads, so initPay must come first; without it, results are ignored.
 */
package org.ta.easy.queries.payment.paystack;

import android.app.Activity;
import android.content.Intent;

import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.queries.payment.PayOrder;

/**
 * Pays an order through Paystack (payment system 4) with the access token from the taxi server:
 * initPay opens the card entry for one charge (request 888); the activity hands that result to
 * onActivityResult, and an accepted charge is confirmed to the taxi server.
 */
public class PaystackHelper {

    public static final int REQUEST_CHARGE = 888;

    public interface OnPaystackListener {
        void onComplete();

        void onProgress();

        void onPaymentFailed();
    }

    private final Activity mActivity;
    private final String mToken;
    /**
     * Set by initPay, and stays 0 until then, just as mListener stays null.
     */
    private int mIdOrder;
    private OnPaystackListener mListener;

    public PaystackHelper(Activity activity, String token) {
        mActivity = activity;
        mToken = token;
    }

    public void initPay(int idOrder, OnPaystackListener listener) {
        mIdOrder = idOrder;
        mListener = listener;
        // Called before the screen opens, so the listener can show progress while the card is
        // entered.
        listener.onProgress();
        mActivity.startActivityForResult(new Intent(mActivity, ViewPayCard.class)
                .putExtra(ViewPayCard.EXTRA_GATEWAY, "paystack")
                .putExtra(ViewPayCard.EXTRA_CHARGE_TOKEN, mToken), REQUEST_CHARGE);
    }

    /**
     * Takes the OK result of the card entry: its gateway reference is confirmed to the server.
     */
    public void onActivityResult(int requestCode, Intent data) {
        // Results of other requests, and any result that arrives before initPay, are ignored.
        if (requestCode != REQUEST_CHARGE || mListener == null) {
            return;
        }
        // Copied so the confirm callback reports to this payment's listener even if a later
        // initPay replaces mListener.
        final OnPaystackListener listener = mListener;
        // Only the reference decides the outcome; no result code is read. A null intent and a
        // missing reference both count as a failed payment, and nothing is confirmed.
        String reference = data == null ? null : data.getStringExtra(ViewPayCard.RESULT_REFERENCE);
        if (reference == null) {
            listener.onPaymentFailed();
            return;
        }
        // Success waits for the server: onComplete comes only when confirm_pay succeeds, and any
        // failure there is also a failed payment.
        PayOrder.confirm(String.valueOf(mIdOrder), "paystack", reference, new PayOrder.OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (confirmed) {
                    listener.onComplete();
                } else {
                    listener.onPaymentFailed();
                }
            }
        });
    }
}
