/*
 * Drives the payment screen by polling the taxi server for an order's payment info. doStart begins
 * a round and asks at once. Each answer fills the trip summary and, unless the order is paid,
 * posts the next question CHECK_PERIOD later on the main thread, so the questions form a chain
 * rather than a fixed timer. doStopChecker ends the chain, and every step first checks that the
 * screen's activity is still alive. doInitBraintreeFragment charges a token and confirms the
 * payment to the server, leaving the success to be noticed by the next status answer.
 */
package org.ta.easy.visa;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.CommandQuery;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.stubs.PaymentGateway;

import java.util.Locale;

/**
 * Presenter of the payment screen. Shows the trip of the unpaid order: its first and last
 * address, and from the taxi server ("order_pay_info") the date, time, ride and waiting time,
 * length and total price. The same question is asked again every few seconds while the screen
 * waits for the payment; once the server says the order is paid, the screen is told
 * (paySuccessNotice, then showEvaluateDriver).
 */
public class PresenterPaymentActivity implements iPayment.Presenter {

    private static final String TAG = "PresenterPayment";
    /**
     * Pause between an answer and the next question, in milliseconds.
     */
    private static final long CHECK_PERIOD = 5000;

    private final iPayment.ActivityView mView;
    /**
     * Main-looper handler, so the delayed questions start on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by doUpdateParams or doStart; requestInfo reads its id on every question.
     */
    private Order mOrder;
    /**
     * True while polling should go on; requestInfo clears it once the screen is gone.
     */
    private boolean mChecking = false;
    /**
     * Whether the progress dialog has been hidden once, by the first summary or the first failure;
     * after that, failures stay silent.
     */
    private boolean mFilled = false;
    // Each start or stop begins a new round; answers of an older round are dropped, so a restart
    // while a question is on its way does not run two checkers.
    private int mRound = 0;

    private final Runnable mChecker = new Runnable() {
        @Override
        public void run() {
            requestInfo();
        }
    };

    public PresenterPaymentActivity(iPayment.ActivityView view) {
        mView = view;
    }

    @Override
    public void doUpdateParams(Order order) {
        mOrder = order;
        // Only the route is shown here; the summary waits for doStart.
        if (order != null) {
            mView.addressList(order.getRoad());
        }
    }

    @Override
    public void doStart(Order order) {
        mOrder = order;
        // A missing order, or an id of 0 or less, is logged and nothing starts; mChecking keeps
        // its previous value.
        if (order == null || order.getIdOrder() <= 0) {
            Log.e(TAG, "no unpaid order to show");
            return;
        }
        mChecking = true;
        // The new round comes first, so an answer still on its way from an earlier start is
        // ignored and its chain does not run beside the new one.
        mRound++;
        // Drops a question already queued, so only the immediate one below runs.
        mHandler.removeCallbacks(mChecker);
        requestInfo();
    }

    @Override
    public void doStopChecker() {
        mChecking = false;
        // Bumping the round also silences an answer that is already on its way.
        mRound++;
        mHandler.removeCallbacks(mChecker);
    }

    @Override
    public void doInitBraintreeFragment(final Activity activity, String token) {
        String reference = PaymentGateway.charge("braintree", token);
        // The server is told of the payment, as the payment page does; the status check then sees
        // the order paid. A declined or untold payment is a failed one.
        PayOrder.OnConfirmListener told = new PayOrder.OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (!confirmed) {
                    Toasty.error(activity, R.string.payment_false, Toast.LENGTH_SHORT).show();
                    mView.hideProgressDialog();
                }
            }
        };
        if (reference == null) {
            // No reference means the charge did not go through, which is handled as a declined
            // confirmation.
            told.onConfirm(false);
        } else {
            // A confirmed payment does nothing here; the polling answer with paid set to 1 moves
            // the screen on.
            PayOrder.confirm(String.valueOf(mOrder.getIdOrder()), "braintree", reference, told);
        }
    }

    private boolean isViewGone() {
        Activity activity = mView.getActivity();
        // A null, finishing or destroyed activity all count as gone, which ends the chain.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private void requestInfo() {
        // Clearing the flag here means a new doStart is needed to resume once the screen has gone.
        if (!mChecking || isViewGone()) {
            mChecking = false;
            return;
        }
        final int idOrder = mOrder.getIdOrder();
        // The round is captured now and compared when the answer arrives.
        final int round = mRound;
        JSONObject fields = new JSONObject();
        try {
            fields.put("id_order", String.valueOf(idOrder));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // A failed put ends the chain without posting another question.
            return;
        }
        CommandQuery.send(new Options(TaxiService.getInstance(), Customer.getInstance()), "order_pay_info", fields,
                new CommandQuery.OnAnswerListener() {
                    @Override
                    public void onAnswer(JSONObject answer) {
                        // A stale answer is dropped without reposting, so the old round's chain
                        // ends here.
                        if (round != mRound || isViewGone()) {
                            return;
                        }
                        fillTrip(answer);
                        // Worked: an answer with "paid":1 shows the success notice, opens the
                        // driver rating for the order and posts no further question. Any other
                        // value, or none, schedules the next check.
                        if (answer.optInt("paid", 0) == 1) {
                            mView.paySuccessNotice();
                            mView.showEvaluateDriver(idOrder);
                            return;
                        }
                        mHandler.postDelayed(mChecker, CHECK_PERIOD);
                    }

                    @Override
                    public void onFail(CommandQuery.Fail fail) {
                        if (round != mRound || isViewGone()) {
                            return;
                        }
                        // Only a failure that comes before any summary hides the progress dialog
                        // and shows the server error; later failures retry quietly every
                        // CHECK_PERIOD.
                        if (!mFilled) {
                            mFilled = true;
                            mView.hideProgressDialog();
                            fail.getServerFail().show(mView.getActivity());
                        }
                        mHandler.postDelayed(mChecker, CHECK_PERIOD);
                    }
                });
    }

    private void fillTrip(JSONObject answer) {
        Activity activity = mView.getActivity();
        // Missing fields show as empty text or 0.
        mView.fillDateTime(answer.optString("date", ""), answer.optString("time", ""));
        String minutes = activity.getString(R.string.pay_minutes);
        mView.time(bold(String.valueOf(answer.optInt("ride_time", 0)), minutes),
                bold(String.valueOf(answer.optInt("waiting_time", 0)), minutes));
        // Worked: a length of 12.345 prints as 12.3 followed by the measure unit; the US locale
        // keeps a dot as the decimal mark whatever the device language.
        mView.lengthArrival(bold(String.format(Locale.US, "%.1f", answer.optDouble("length", 0)),
                TaxiService.getInstance().getMeasure(activity)));
        String currency = TaxiService.getInstance().getCurrency();
        // Worked: a price of 250 prints as 250.00, and a null currency prints no unit.
        mView.totalPrice(bold(String.format(Locale.US, "%.2f", answer.optDouble("price", 0)),
                currency == null ? "" : currency));
        // The first summary ends the "updating data" wait of the screen.
        if (!mFilled) {
            mFilled = true;
            mView.hideProgressDialog();
        }
    }

    private static Spanned bold(String value, String unit) {
        // Worked: bold("15", "x") gives 15 in bold, then a space and x in plain text.
        return HtmlCompat.fromHtml("<b>" + value + "</b> " + unit, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
