package org.ta.easy.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.pending.PendingOrderTest;
import org.ta.easy.queries.QueryHost;
import org.ta.easy.stubs.PaymentGateway;
import org.ta.easy.stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @After
    public void unpaid() throws Exception {
        AppHost.settle();
        accepting(false);
    }

    /**
     * Server and gateway stubs are always switched together, so the two never disagree about a
     * payment.
     */
    static void accepting(boolean accepted) {
        StandInServer.setPaymentAccepted(accepted);
        PaymentGateway.setAccepting(accepted);
    }

    /** Runs the main looper with its clock moving on (delayed posts too) until the condition holds. */
    static boolean waitClock(BooleanSupplier condition) throws InterruptedException {
        // The 15-second limit is wall time, while each turn moves the looper clock 200 ms. A post
        // delayed by 5 seconds therefore runs after 25 turns, only about half a second of real
        // sleep.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The short sleep gives other threads a chance to post their replies before the next
            // idle.
            Thread.sleep(20);
        }
        return true;
    }

    /** The address the pick-up screen detects once the user has moved its map to the point. */
    private static AddressPush pickedOnMap(Activity pickUp, double lat, double lng) {
        // the user moves the map once the screen has detected the address it opened on
        assertTrue(AppHost.waitFor(() -> Order.getInstance().getTemp() != null, 10000));
        ((SupportMapFragment) ((FragmentActivity) pickUp).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15f)));
        // The earlier address is already non-null, so the wait also requires the latitude to match
        // the new point to within 1e-6.
        assertTrue(AppHost.waitFor(() -> Order.getInstance().getTemp() != null
                && Math.abs(Order.getInstance().getTemp().getLatitude() - lat) < 1e-6, 10000));
        // The result is the Order singleton's temp address; the next pick replaces it.
        return Order.getInstance().getTemp();
    }

    /**
     * A card trip of the current service, from a house to the Railway Station picked on the pick-up screen's map, created as the
     * order screen creates it, driven to its end on the stand-in, and opened for payment as the pending-order
     * screen opens it; returns once the summary is in.
     */
    static PaymentActivity finishedCardTrip(Activity screen) throws Exception {
        Order order = new Order();
        order.cleanAll();
        // The two picks run in order and give the road's start and end, each one moving the map
        // and waiting for its own address.
        order.setRoad(Arrays.asList(pickedOnMap(screen, 46.9722, 31.9946), pickedOnMap(screen, 46.9620, 32.0590)));
        order.setPaymentType(PaymentType.PAY_CARD);
        order.setTariffCar("0");
        // The order is created through the same query the order screen uses, and the server's id
        // is returned.
        int id = PendingOrderTest.created(screen, order);
        // Four advances take the order from car search to its end, the same four stages
        // PendingOrderTest steps through.
        for (int i = 0; i < 4; i++) StandInServer.advanceOrder(id);
        // The id is set only after creation, so the parcel carries the server's id to the pay
        // screen.
        order.setIdOrder(id);
        Intent intent = new Intent(screen, PaymentActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(PaymentActivity.BUNDLE_KEY_ORDER, order);
        PaymentActivity pay = AppHost.launch(PaymentActivity.class, intent);
        TextView price = pay.findViewById(R.id.pay_taxi);
        // A non-empty price shows that the summary query has answered.
        assertTrue(AppHost.waitFor(() -> price.getText().length() > 0, 10000));
        // the permission requests of the screens before
        while (shadowOf(pay).getNextStartedActivityForResult() != null) ;
        return pay;
    }

    /** Builds the screen the activity started for a result, waits until it ends and hands its result back. */
    private static <T extends Activity> void followForResult(Activity from, int request, Class<T> type, Consumer<T> onScreen)
            throws Exception {
        // The test waits up to 10 seconds for a start to be recorded, then takes it and checks its
        // request code.
        assertTrue(AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        T screen = AppHost.launch(type, started.intent);
        // A null onScreen means the launched screen is expected to finish on its own.
        if (onScreen != null) onScreen.accept(screen);
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
        // The finished screen's code and intent go back to the caller as the system would deliver
        // them.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Paid: the screen's next check of the order opens the driver rating for it. */
    static void rated(PaymentActivity pay) throws InterruptedException {
        ComponentName rating = new ComponentName(pay, EvaluateActivity.class);
        Intent[] next = {null};
        // Started activities are taken off the application one at a time while the clock runs.
        // Earlier ones are skipped, and the loop stops at the first one for the rating screen.
        assertTrue(waitClock(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && rating.equals(next[0].getComponent())));
        // The rating must be for the order held in the pay screen's own intent.
        assertEquals(pay.getIntent().<Order>getParcelableExtra(PaymentActivity.BUNDLE_KEY_ORDER).getIdOrder(),
                next[0].getIntExtra("evaluate_order_id", 0));
    }

    /** Declined: the payment-failed message, and Pay can be tapped again. */
    static void failed(PaymentActivity pay) {
        // The never-true condition serves only as a pause before the latest toast is read.
        AppHost.waitFor(() -> false, 200);
        assertEquals(pay.getString(R.string.payment_false), ShadowToast.getTextOfLatestToast());
        assertTrue(pay.findViewById(R.id.btnAction).isEnabled());
    }

    @Test
    public void paysBySystem3OnThePageThenAnUnpaidPageFails() throws Exception {
        Activity pickUp = StartTest.chooseService(0);
        // The test relies on the chosen service starting with system 3, which the other payment
        // test's teardown restores.
        assertEquals(3, TaxiService.getInstance().getSettings().getIdPaymentSys());

        accepting(true);
        PaymentActivity pay = finishedCardTrip(pickUp);
        String summary = AppHost.visibleTexts(pay.findViewById(android.R.id.content));
        // The summary must show both road points, the currency and the distance, and the message
        // prints it on failure.
        assertTrue(summary, summary.contains("Soborna St, 5")
                && summary.contains("Railway Station") && summary.contains("UAH") && summary.contains("km"));
        assertTrue(waitClock(pay.findViewById(R.id.btnAction)::isEnabled));
        pay.findViewById(R.id.btnAction).performClick();
        // System 3 starts the web page with request 314, and that page ends on its own.
        followForResult(pay, 314, Cr_WebActivity.class, null);
        rated(pay);

        // declined on the page: the payment-failed message, the button again, and no later check counts it paid
        accepting(false);
        PaymentActivity second = finishedCardTrip(pickUp);
        assertTrue(waitClock(second.findViewById(R.id.btnAction)::isEnabled));
        second.findViewById(R.id.btnAction).performClick();
        followForResult(second, 314, Cr_WebActivity.class, null);
        failed(second);
        ComponentName rating = new ComponentName(pay, EvaluateActivity.class);
        // Twelve seconds of looper time and a short pause give any later status check its turn to
        // start the rating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        AppHost.waitFor(() -> false, 1000);
        // Every start recorded since is drained, and none may be the rating screen.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(rating, started.getComponent());
        }
        // The declined pay screen stays open so Pay can be tapped again.
        assertFalse(second.isFinishing());

        // an answer that is no JSON, such as a proxy's error page, or one without pay_order is told as an error
        for (String answer : new String[]{"<html>Bad gateway</html>", "{\"error\":\"busy\"}"}) {
            // The query host is closed by try-with-resources at the end of each turn, before the
            // next answer is set up.
            try (QueryHost host = new QueryHost(200, answer).takeAllHosts()) {
                // Clearing toasts stops a toast from the previous turn from satisfying the wait.
                ShadowToast.reset();
                second.findViewById(R.id.btnAction).performClick();
                assertTrue(AppHost.waitFor(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()), 10000));
            }
        }
    }

    private static void addCard(PaymentActivity pay, String number) throws Exception {
        pay.findViewById(R.id.btn_Cardadd).performClick();
        // Card entry must use request 7771. After save, the entry screen has to finish within 10
        // seconds, or followForResult fails.
        followForResult(pay, 7771, ViewPayCard.class, entry -> {
            ((EditText) entry.findViewById(R.id.card_number)).setText(number);
            ((EditText) entry.findViewById(R.id.card_expiry)).setText("12/29");
            ((EditText) entry.findViewById(R.id.card_cvv)).setText("123");
            entry.findViewById(R.id.btn_card_save).performClick();
        });
    }

    /** The rows of the card list as they show: number, and the mark on the default card. */
    private static String cards(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's texts are joined on one line, and each row ends with '|'. Two cards
            // therefore read as "411111******1111 Default|555555******4444|".
            out.append(AppHost.visibleTexts(list.getChildAt(i)).trim().replace('\n', ' ')).append('|');
        }
        return out.toString();
    }

    private static void cardMenu(RecyclerView list, int position, int item) {
        // The position is an adapter position whose view holder must be laid out; otherwise the
        // lookup gives null and this throws.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_item_menu).performClick();
        // The item is run directly on the latest popup menu, without touching its view.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void addedCardsAreMadeDefaultAndDeletedOnlyAfterConfirmation() throws Exception {
        Activity pickUp = StartTest.chooseService(0);
        accepting(true);
        PaymentActivity pay = finishedCardTrip(pickUp);
        RecyclerView list = pay.findViewById(R.id.list);
        addCard(pay, "4111 1111 1111 1111");
        addCard(pay, "5555555555554444");
        // Numbers show masked, and the first card added becomes the default.
        String two = "411111******1111 Default|555555******4444|";
        assertTrue(cards(list), waitClock(() -> cards(list).equals(two)));

        // Making row 1 the default moves the mark off the first card.
        cardMenu(list, 1, R.id.menu_default);
        assertTrue(cards(list), waitClock(() -> cards(list).equals("411111******1111|555555******4444 Default|")));

        cardMenu(list, 1, R.id.menu_delete);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative answer is followed by a half-second pause, after which the list must be
        // unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> false, 500);
        assertEquals("411111******1111|555555******4444 Default|", cards(list));
        cardMenu(list, 1, R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the default card leaves the other one, which the list then marks as default.
        assertTrue(cards(list), waitClock(() -> cards(list).equals("411111******1111 Default|")));

        cardMenu(list, 0, R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last card empties the adapter and shows the empty view.
        assertTrue(waitClock(() -> list.getAdapter().getItemCount() == 0));
        assertTrue(pay.findViewById(R.id.empty_view).isShown());
        // the deleted card is no one's default any more
        assertEquals("0", TaxiService.getInstance().getCard_default());
    }
}
