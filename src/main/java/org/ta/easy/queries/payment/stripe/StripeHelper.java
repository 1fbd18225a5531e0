/*
 * Keeps the activity, listener, token and order id for one payment between onInit and onDestroy.
 * onSaveInstanceState stores the token together with its order id, so that after the activity is
 * recreated onInit reuses the saved token only for that same order. Once onDestroy has cleared the
 * activity and listener, onActivityResult ignores every result.
 */
package org.ta.easy.queries.payment.stripe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.ta.easy.R;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.stubs.PaymentGateway;

/**
 * Stripe payment of an order: onInit sets up the gateway's client with the server's token (a
 * billing stand-in here) and says whether it is ready; the payment page's result (request 314)
 * comes to onActivityResult, and a page that did not pay is reported as an error.
 */
public class StripeHelper {

    private static final String TAG = "StripeHelper";
    private static final String KEY_TOKEN = "stripe_token";
    private static final String KEY_ORDER = "stripe_order";
    private static final int REQUEST_PAGE = 314;

    public interface OnStripeListener {
        void onInitialize();

        void onError(Exception error);
    }

    private Activity mActivity;
    private OnStripeListener mListener;
    private String mToken;
    private int mIdOrder;

    public StripeHelper onInit(Activity activity, String token, int idOrder, Bundle savedInstanceState, OnStripeListener listener) {
        mActivity = activity;
        mListener = listener;
        mToken = token;
        mIdOrder = idOrder;
        // A saved token is reused only when it was saved for this order. For example, a bundle
        // holding order 12 is ignored when onInit gets order 13, and the token passed in is kept.
        if (savedInstanceState != null && savedInstanceState.getInt(KEY_ORDER, 0) == idOrder) {
            mToken = savedInstanceState.getString(KEY_TOKEN, token);
        }
        // Whether the listener hears onInitialize or a card_declined error depends only on whether
        // PaymentGateway.charge returns non-null for the chosen token.
        if (PaymentGateway.charge("stripe", mToken) != null) {
            listener.onInitialize();
        } else {
            listener.onError(new Exception(activity.getString(R.string.card_declined)));
        }
        return this;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TOKEN, mToken);
        outState.putInt(KEY_ORDER, mIdOrder);
    }

    public void onDestroy() {
        mActivity = null;
        mListener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other screens, and a helper cleared by onDestroy has no
        // listener to tell.
        if (requestCode != REQUEST_PAGE || mListener == null || mActivity == null) {
            return;
        }
        // Paid needs all three: RESULT_OK, an Intent, and the RESULT_PAID extra equal to 1. A
        // result that comes without data counts as unpaid.
        boolean paid = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(Cr_WebActivity.RESULT_PAID, 0) == 1;
        if (paid) {
            // A paid page is only logged; the listener hears nothing in this case.
            Log.i(TAG, "order " + mIdOrder + " paid on the page");
        } else {
            mListener.onError(new Exception(mActivity.getString(R.string.payment_false)));
        }
    }
}
