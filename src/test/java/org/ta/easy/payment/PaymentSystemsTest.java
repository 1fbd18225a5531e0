package org.ta.easy.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentSystemsTest {

    @After
    public void unpaid() throws Exception {
        AppHost.settle();
        PaymentTest.accepting(false);
        // Restores system 3 for service id 1, because PaymentTest's first test asserts 3 as the
        // starting system.
        StandInServer.setSetting(1, "payment_system", 3);
        // the cards saved here are not left to the other tests
        List<Cards> left = new ArrayList<>();
        // One-element arrays let the anonymous listeners set flags that the method can read, since
        // captured locals must be effectively final.
        boolean[] read = {false};
        new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                left.addAll(cards);
                read[0] = true;
            }

            @Override
            public void onError(Exception error) {
                // An error also ends the wait, leaving the list empty, so no deletes follow.
                read[0] = true;
            }
        });
        // The result is ignored: if the list never arrives, cleanup just deletes nothing.
        AppHost.waitFor(() -> read[0], 5000);
        for (Cards card : left) {
            boolean[] done = {false};
            // Each delete is awaited before the next one starts. An error counts as done, so one
            // failing card does not hold the loop for more than its 5 seconds.
            new QueryCardMenage(new Options(TaxiService.getInstance(), Customer.getInstance()), card.getId(),
                    QueryCardMenage.Action.DELETE, new QueryCardMenage.OnWfpSetDefaultListener() {
                        @Override
                        public void onSuccess() {
                            done[0] = true;
                        }

                        @Override
                        public void onError(Exception error) {
                            done[0] = true;
                        }
                    });
            AppHost.waitFor(() -> done[0], 5000);
        }
    }

    /** The current service's payment system, on the server and in the settings the app holds. */
    private static void paymentSystem(Activity screen, int system) throws Exception {
        // Both sides must agree. The server setting is keyed by the current service's id, and the
        // app's settings are rebuilt from the JSON under the "title" content value with
        // payment_system replaced.
        StandInServer.setSetting(TaxiService.getInstance().getId(), "payment_system", system);
        JSONObject json = new JSONObject(TaxiService.getInstance().getSettings().getContentValues().getAsString("title"));
        json.put("payment_system", system);
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(json), screen);
    }

    /** PaymentTest's finished card trip, once its pay button is ready. */
    private static PaymentActivity finishedCardTrip(Activity screen) throws Exception {
        PaymentActivity pay = PaymentTest.finishedCardTrip(screen);
        // Pay starts disabled. waitClock moves the looper clock, so delayed posts that enable the
        // button get to run.
        assertTrue(PaymentTest.waitClock(pay.findViewById(R.id.btnAction)::isEnabled));
        return pay;
    }

    /**
     * Taps Pay; the card screen it opens for the request gets a card (declined, the user leaves it), and its
     * result goes back.
     */
    private static void payWithCardEntry(PaymentActivity pay, int request) throws Exception {
        pay.findViewById(R.id.btnAction).performClick();
        // Robolectric only records the start, so the test polls for it for up to 10 seconds, then
        // checks its request code and target screen.
        assertTrue(AppHost.waitFor(() -> shadowOf(pay).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        assertEquals(new ComponentName(pay, ViewPayCard.class), started.intent.getComponent());
        // The recorded intent is launched by hand to get a live entry screen.
        ViewPayCard entry = AppHost.launch(ViewPayCard.class, started.intent);
        ((EditText) entry.findViewById(R.id.card_number)).setText("4111 1111 1111 1111");
        ((EditText) entry.findViewById(R.id.card_expiry)).setText("12/29");
        ((EditText) entry.findViewById(R.id.card_cvv)).setText("123");
        entry.findViewById(R.id.btn_card_save).performClick();
        // A declined card leaves the entry screen open, so if it is still open after 3 seconds the
        // test presses back. An accepted card closes the screen by itself.
        if (!AppHost.waitFor(entry::isFinishing, 3000)) entry.onBackPressed();
        assertTrue(entry.isFinishing());
        // The entry screen's result code and intent reach the pay screen's result handling as the
        // system would deliver them.
        shadowOf(pay).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
    }

    @Test
    public void eachSystemPaysWithOnePayTapOrTellsTheDecline() throws Exception {
        // Position 0 in the service list becomes current, and its screen is the one the settings
        // are bound to.
        Activity pickUp = StartTest.chooseService(0);

        // 4: Paystack's charge, declined by default: the failure is told and Pay can be tapped again
        paymentSystem(pickUp, 4);
        PaymentActivity paystack = finishedCardTrip(pickUp);
        // System 4 must start its card screen with request 888.
        payWithCardEntry(paystack, 888);
        PaymentTest.failed(paystack);

        // 1: Braintree charges on Pay and tells the server; declined, then accepted on the next tap
        paymentSystem(pickUp, 1);
        PaymentActivity braintree = finishedCardTrip(pickUp);
        // No card entry here: the tap charges directly. Acceptance is still off from teardown, so
        // this first tap is declined.
        braintree.findViewById(R.id.btnAction).performClick();
        PaymentTest.failed(braintree);
        PaymentTest.accepting(true);
        braintree.findViewById(R.id.btnAction).performClick();
        PaymentTest.rated(braintree);

        // 2: no card saved, so Pay opens the card screen (777): a declined card is left there; an accepted
        // one is saved and pays the order
        paymentSystem(pickUp, 2);
        // Acceptance is turned off again, because the previous step left it on.
        PaymentTest.accepting(false);
        PaymentActivity rivhit = finishedCardTrip(pickUp);
        payWithCardEntry(rivhit, 777);
        PaymentTest.failed(rivhit);
        PaymentTest.accepting(true);
        // The same pay screen is reused. With acceptance on, the second entry saves the card and
        // pays.
        payWithCardEntry(rivhit, 777);
        PaymentTest.rated(rivhit);
    }
}
