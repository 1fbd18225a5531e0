/*
 * Collects card details and runs one of three paths, chosen by the extras onCreate reads into
 * mGateway, mChargeToken, mRivhit and mIdOrder. sendCard validates and masks the number. With a
 * charge token it charges once and returns a result. Otherwise it charges the gateway and passes
 * the reference to saveCard, which posts "add_card" and, when an order was passed with mRivhit,
 * chains payOrder. The screen finishes only after a result is set; a validation failure or a
 * decline in save mode keeps the form open.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.stubs.PaymentGateway;

/**
 * Card entry: number, expiry, CVV and holder. The card goes to the payment gateway (a billing
 * stand-in here). Opened to save a card (Rivhit, request 777, with THIS_IS_OUR_RIVHIT_REQ; the
 * card-add wrapper, request 7771, with EXTRA_GATEWAY), an accepted card is saved on the taxi server
 * ("add_card") and the screen returns OK with WFPayCardActivityResult = WebPaySuccess; a declined one
 * is told and the form stays. A Rivhit card saved for an order (EXTRA_ORDER) then pays the order, as
 * a card on file pays ("pay_order"), before the screen returns OK; a declined payment cancels. Opened
 * to pay once (EXTRA_CHARGE_TOKEN, request 888), it returns OK with the gateway's reference when
 * accepted, and cancels when declined.
 */
public class ViewPayCard extends BaseActivity {

    private static final String TAG = "ViewPayCard";

    public static final String EXTRA_RIVHIT = "THIS_IS_OUR_RIVHIT_REQ";
    public static final String EXTRA_GATEWAY = "THIS_IS_OUR_GATEWAY";
    public static final String EXTRA_HOLDER = "THIS_IS_OUR_CARD_HOLDER";
    public static final String EXTRA_CHARGE_TOKEN = "THIS_IS_OUR_CHARGE_TOKEN";
    public static final String EXTRA_ORDER = "THIS_IS_OUR_ORDER";
    public static final String RESULT_CARD = "WFPayCardActivityResult";
    public static final String RESULT_REFERENCE = "THIS_IS_OUR_GATEWAY_REFERENCE";

    private EditText mNumber;
    private EditText mExpiry;
    private EditText mCvv;
    private EditText mHolder;
    private Button mSave;

    private String mGateway;
    private String mChargeToken;
    private RivhitCustomParameter mRivhit;
    private int mIdOrder;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_view_pay_card;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = findViewById(R.id.card_number);
        mExpiry = findViewById(R.id.card_expiry);
        mCvv = findViewById(R.id.card_cvv);
        mHolder = findViewById(R.id.card_holder);
        mSave = findViewById(R.id.btn_card_save);

        Intent intent = getIntent();
        // Without EXTRA_GATEWAY the gateway is "wayforpay". An EXTRA_RIVHIT extra below overrides
        // it, whatever EXTRA_GATEWAY said.
        mGateway = intent.hasExtra(EXTRA_GATEWAY) ? intent.getStringExtra(EXTRA_GATEWAY) : "wayforpay";
        mChargeToken = intent.getStringExtra(EXTRA_CHARGE_TOKEN);
        // With no order passed the id is 0, and saveCard chains payOrder only when mIdOrder is
        // above 0.
        mIdOrder = intent.getIntExtra(EXTRA_ORDER, 0);
        // If the extra is present but holds null, mGateway still becomes "rivhit" while mRivhit
        // stays null. The holder then falls back to EXTRA_HOLDER, and no order is paid.
        if (intent.hasExtra(EXTRA_RIVHIT)) {
            mRivhit = intent.getParcelableExtra(EXTRA_RIVHIT);
            mGateway = "rivhit";
        }
        if (mRivhit != null) {
            mHolder.setText(mRivhit.getName());
        } else if (intent.hasExtra(EXTRA_HOLDER)) {
            mHolder.setText(intent.getStringExtra(EXTRA_HOLDER));
        }
        // With a charge token the button reads pay, and sendCard takes the one-time charge path.
        if (mChargeToken != null) {
            mSave.setText(R.string.pay);
        }
        set_buttons(mSave, TaxiService.getInstance().getBrandColor());
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCard();
            }
        });
    }

    private void sendCard() {
        // Spaces and dashes are removed before the check, so "1234 5678-9012 3456" is tested as 16
        // digits.
        String number = mNumber.getText().toString().replaceAll("[\\s-]", "");
        String expiry = mExpiry.getText().toString().trim();
        String cvv = mCvv.getText().toString().trim();
        // The number must have 12 to 19 digits, the expiry must be MM/YY with a month from 01 to
        // 12, and the CVV must have 3 or 4 digits. The expiry is checked only for its shape, not
        // against the current date.
        if (!number.matches("\\d{12,19}") || !expiry.matches("(0[1-9]|1[0-2])/\\d{2}") || !cvv.matches("\\d{3,4}")) {
            Toasty.error(this, R.string.card_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeps the first six and last four digits and stars the middle: 1234567890123456 becomes
        // 123456******3456. The 12-digit minimum keeps the two ends from overlapping; a 12-digit
        // number gets two stars.
        String masked = number.substring(0, 6) + number.substring(6, number.length() - 4).replaceAll("\\d", "*")
                + number.substring(number.length() - 4);

        if (mChargeToken != null) {
            // The token and the masked number go to the gateway as one space-separated string. A
            // null reference means declined, which cancels; any reference is returned to the
            // caller.
            String reference = PaymentGateway.charge(mGateway, mChargeToken + " " + masked);
            if (reference == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_REFERENCE, reference));
            }
            finish();
            return;
        }

        String reference = PaymentGateway.charge(mGateway,
                mRivhit != null ? masked + " " + mRivhit.toString() : masked);
        if (reference == null) {
            Toasty.error(this, R.string.card_declined, Toast.LENGTH_LONG).show();
            return;
        }
        // Only an accepted card is saved, together with the reference the gateway returned for it.
        saveCard(masked, expiry, reference);
    }

    private void saveCard(String masked, String expiry, String reference) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("card", masked);
            fields.put("expiry", expiry);
            fields.put("holder", mHolder.getText().toString().trim());
            fields.put("gateway", mGateway);
            fields.put("reference", reference);
        } catch (JSONException e) {
            // If building the fields fails, nothing is sent and the button stays enabled, so the
            // user can try again.
            Log.e(TAG, e.toString());
            return;
        }
        // Disabling the button stops a second tap from posting the card twice. onFail enables it
        // again, while onAnswer finishes the screen or hands off to payOrder.
        mSave.setEnabled(false);
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "add_card", fields,
                new CommandQuery.OnAnswerListener() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // Only a card saved with mRivhit and a positive order id goes on to pay;
                        // the screen then waits for PayOrder before returning.
                        if (mRivhit != null && mIdOrder > 0) {
                            payOrder();
                            return;
                        }
                        setResult(RESULT_OK, new Intent().putExtra(RESULT_CARD, "WebPaySuccess"));
                        finish();
                    }

                    @Override
                    public void onFail(CommandQuery.Fail fail) {
                        mSave.setEnabled(true);
                        Toasty.error(getApplicationContext(), fail.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void payOrder() {
        new PayOrder(mIdOrder, null, new PayOrder.OnPayListener() {
            @Override
            public void onSuccess(boolean isOnline) {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_CARD, "WebPaySuccess"));
                finish();
            }

            @Override
            public void onError(ServerFails error) {
                // A failed payment cancels the screen even though "add_card" has already saved the
                // card.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onWeb(String url) {
                // A payment that asks for a web page is not opened here; it is treated as a server
                // error and so cancels.
                onError(ServerFails.SERVER_ERROR);
            }
        });
    }
}
