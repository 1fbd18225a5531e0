/*
 * Starts ViewPayCard for a result and passes it the gateway name and the customer's name as the
 * card holder. The constructor does all the work and keeps nothing.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.app.Activity;
import android.content.Intent;

import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.queries.api.utils.Options;

/**
 * Adds a payment card, as soon as it is created: opens the card entry for the WayForPay gateway
 * with request 7771. The screen's result (WFPayCardActivityResult = WebPaySuccess once the card
 * is saved) goes to the activity's onActivityResult.
 */
public class WfpSdkWrapper {

    /**
     * Public so the calling activity can match this code in onActivityResult.
     */
    public static final int REQUEST_ADD_CARD = 7771;

    public WfpSdkWrapper(Activity activity, Options options) {
        Intent intent = new Intent(activity, ViewPayCard.class)
                .putExtra(ViewPayCard.EXTRA_GATEWAY, "wayforpay")
                .putExtra(ViewPayCard.EXTRA_HOLDER, options.getClient().getName());
        activity.startActivityForResult(intent, REQUEST_ADD_CARD);
    }
}
