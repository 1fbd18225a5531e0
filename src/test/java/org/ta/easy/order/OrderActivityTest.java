/*
 * Drives the order screen under Robolectric. openOrder makes a service current, stores the screen
 * mode in the "UserInfo" preferences and follows "Pick up" into OrderActivity. addPoint answers
 * the screen's pending add-address request by running MapAddressEdit and handing its result back.
 * choosePayment and createdOrder finish the payment dialog and read the order StandInServer
 * recorded. Order and TaxiService are singletons shared by every step, so each test opens a fresh
 * screen and checks the stored JSON for route, tariff, pay type, comment or car.
 */
package org.ta.easy.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.ChoiceCar;
import org.ta.easy.activity.MapAddressEdit;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.stubs.server.StandInServer;

/**
 * The order screen in both modes: a two-point route made on the maps, a comment and a payment type, then
 * "create order" reaches the stand-in and the pending-order screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /**
     * Runs after every test, so whatever AppHost.settle waits for is finished before the next test
     * touches the shared Order and TaxiService singletons.
     */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /** Tsentralnyi Ave 8 of the stand-in's data, about a kilometre from either service's centre. */
    static final LatLng DESTINATION = new LatLng(46.9735, 32.01);

    /** Tsentralnyi Ave 150, about five kilometres from Taxi Mykolaiv's centre and four from Blue Cab's. */
    static final LatLng FAR = new LatLng(46.9745, 32.06);

    /** Makes the service current, sets the order-screen mode and opens the order screen from "Pick up". */
    static OrderActivity openOrder(int service, boolean newScreen) throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(service);
        // Written with commit() so the mode is stored before the click below opens the order
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("isNew_Activity", newScreen).commit();
        View action = pickUp.findViewById(R.id.btnAction);
        // The pick-up screen must have put a temporary address into Order and enabled its button;
        // a click before that has no address to carry.
        assertTrue(AppHost.waitFor(() -> Order.getInstance().getTemp() != null && action.isEnabled(), 10000));
        action.performClick();
        // Some services show an extras dialog after the click; when it is showing and has a
        // continue button it is confirmed, otherwise this step is skipped.
        Dialog extras = ShadowDialog.getLatestDialog();
        if (extras != null && extras.isShowing() && extras.findViewById(R.id.btnContinue) != null)
            extras.findViewById(R.id.btnContinue).performClick();
        // The cast throws ClassCastException if the last started screen is anything but
        // OrderActivity.
        return (OrderActivity) AppHost.followStarted();
    }

    /** The add-address screen the order screen started: the map is moved to the point, its address taken back. */
    static void addPoint(OrderActivity order, LatLng point) throws Exception {
        ShadowActivity shadow = shadowOf(order);
        // Reuses the exact request the order screen sent for a result, so the request code and
        // extras match when the answer is delivered back.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        MapAddressEdit edit = AppHost.launch(MapAddressEdit.class, request);
        View map = edit.findViewById(R.id.mapview);
        // The service decides the map: a Yandex MapView is moved at once, while the Google
        // fragment moves its camera only when getMapAsync hands over the ready map.
        if (map instanceof MapView) {
            ((MapView) map).getMap().move(new com.yandex.mapkit.map.CameraPosition(
                    new Point(point.latitude, point.longitude), 15f, 0f, 0f));
        } else {
            ((SupportMapFragment) edit.getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15f)));
        }
        // The edit screen turns the camera position into Order's temporary address. 0.003 degrees,
        // about 330 m of latitude, leaves room for the resolved address to sit off the camera
        // centre.
        assertTrue(AppHost.waitFor(() -> Order.getInstance().getTemp() != null
                && Math.abs(Order.getInstance().getTemp().getLatitude() - point.latitude) < 0.003
                && Math.abs(Order.getInstance().getTemp().getLongitude() - point.longitude) < 0.003, 10000));
        // Confirming must finish the edit screen; its result intent is then delivered to the order
        // screen as RESULT_OK for the same request.
        edit.findViewById(R.id.btnAction).performClick();
        assertTrue(edit.isFinishing());
        shadow.receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    /** Picks the row of the payment dialog that is open and confirms it. */
    static void choosePayment(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list_pay_type);
        // Rows are bound after the dialog shows and the wait's result is not asserted; if row is
        // still missing after 2 s, getChildAt returns null and the click throws.
        AppHost.waitFor(() -> list.getChildCount() > row, 2000);
        list.getChildAt(row).performClick();
        dialog.findViewById(R.id.button3).performClick();
    }

    /** The order the stand-in took, after the pending-order screen was started with it. */
    static JsonObject createdOrder(OrderActivity order) throws Exception {
        assertTrue(AppHost.waitForStarted(MapPendingOrder.class, 10000) != null);
        // TaxiService keeps the created order's id as a string; it is parsed to look up
        // StandInServer's record and throws NumberFormatException if it is not numeric.
        return StandInServer.order(Integer.parseInt(TaxiService.getInstance().getorderId()));
    }

    /**
     * Expects exactly two route points, the pick-up first and stop second; the comment is stored
     * under "message" and the tariff as a string.
     */
    static void assertRoute(JsonObject stored, LatLng stop, String tariff, int payType, String comment) {
        JsonArray route = stored.getAsJsonArray("route");
        assertEquals(2, route.size());
        assertEquals(stop.latitude, route.get(1).getAsJsonObject().get("lat").getAsDouble(), 0.003);
        assertEquals(stop.longitude, route.get(1).getAsJsonObject().get("lng").getAsDouble(), 0.003);
        assertEquals(tariff, stored.get("tariff").getAsString());
        assertEquals(payType, stored.get("pay_type").getAsInt());
        assertEquals(comment, stored.get("message").getAsString());
    }

    @Test
    public void classicScreenCreatesTheOrder() throws Exception {
        OrderActivity order = openOrder(0, false);
        // On the classic screen this view starts the add-address request that addPoint answers.
        order.findViewById(R.id.info_massage).performClick();
        addPoint(order, DESTINATION);
        TextView price = order.findViewById(R.id.orderPrice);
        // The price counts as ready only when the spinner is hidden and the text carries the
        // currency.
        assertTrue(AppHost.waitFor(() -> order.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                && price.getText().toString().contains("UAH"), 10000));
        ((TextView) order.findViewById(R.id.OrderComments)).setText("Gate 2");
        order.findViewById(R.id.pay).performClick();
        choosePayment(1);
        // the price is counted again for the payment type: the user waits for it
        assertTrue(AppHost.waitFor(() -> order.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000));

        // On the classic screen btnAction is the create button.
        order.findViewById(R.id.btnAction).performClick();
        // Payment row 1 arrives as pay_type 1 on service 0's default tariff "0".
        assertRoute(createdOrder(order), DESTINATION, "0", 1, "Gate 2");
    }

    @Test
    public void choosingACarCreatesTheOrderWithIt() throws Exception {
        OrderActivity order = openOrder(0, false);
        // btnChoice starts ChoiceCar for a result, which is run with that same request.
        order.findViewById(R.id.btnChoice).performClick();
        Intent request = shadowOf(order).getNextStartedActivityForResult().intent;
        ChoiceCar choice = AppHost.launch(ChoiceCar.class, request);
        ViewGroup cars = choice.findViewById(R.id.choice_car_list);
        assertTrue(AppHost.waitFor(() -> cars.getChildCount() > 0, 10000));
        // Continuing on the first car writes its id into Order before any result is delivered.
        cars.getChildAt(0).findViewById(R.id.btnContinue).performClick();
        int car = Order.getInstance().getIdCar();
        assertTrue(car > 0);
        // No create button is pressed: delivering the car choice is enough for the screen to send
        // the order that createdOrder waits for.
        shadowOf(order).receiveResult(request, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        assertEquals(car, createdOrder(order).get("id_car").getAsInt());
    }

    /** A re-pricing that can't reach the server stops the carousel's spinner and says so; the order button stays off. */
    @Test
    public void newScreenTellsWhenItsPricesCannotBeHad() throws Exception {
        OrderActivity order = openOrder(0, true);
        View create = order.findViewById(R.id.create_order_button);
        // The button is first enabled once the initial prices are in; re-pricing can only fail
        // after that point.
        assertTrue(AppHost.waitFor(create::isEnabled, 10000));
        // Points the service at a local address where nothing answers, so the next price request
        // cannot succeed.
        TaxiService.getInstance().setIp("127.0.0.1:9");
        // Confirming the additional-services dialog starts the re-pricing that fails.
        order.findViewById(R.id.linear_additional).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String noConnection = order.getString(R.string.server_fails_http_timeout);
        assertTrue(AppHost.waitFor(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, order.findViewById(R.id.progressBar_tariff).getVisibility());
        assertFalse(create.isEnabled());
    }

    /** The "Minivan" card (order type 1) shows service 1's default, cashless, and the order keeps it. */
    @Test
    public void newScreenWithGoogleMapCreatesTheOrder() throws Exception {
        // Service 0, third card, tariff "2", no payment change, pay_type 1, three cards shown.
        newScreenCreatesTheOrder(0, 2, "2", -1, 1, "~100UAH ~135UAH ~144UAH");
    }

    @Test
    public void newScreenWithYandexMapCreatesTheOrder() throws Exception {
        // Service 1, first card, tariff "0", payment row 0 giving pay_type 0, two cards shown.
        newScreenCreatesTheOrder(1, 0, "0", 0, 0, "~77UAH ~128UAH");
    }

    /**
     * prices: the stand-in's for the route to FAR (boarding plus rate per km, less a tariff's discount), as the
     * carousel shows them; card: the carousel's card tapped; payRow: the payment dialog's row, or -1 to keep the shown one.
     */
    private void newScreenCreatesTheOrder(int service, int card, String tariff, int payRow, int payType, String prices)
            throws Exception {
        OrderActivity order = openOrder(service, true);
        // On the new screen this button starts the add-address request.
        order.findViewById(R.id.circle_plus_add_adr).performClick();
        addPoint(order, FAR);
        // the edit's answers are all in before the screen takes them, and it is looked at after each: the order
        // button goes off while the edited route is priced and comes back with its prices
        AppHost.waitForAnswers();
        View create = order.findViewById(R.id.create_order_button);
        assertTrue(AppHost.waitForEach(() -> !create.isEnabled(), 10000));
        assertTrue(AppHost.waitForEach(create::isEnabled, 10000));
        RecyclerView tariffs = order.findViewById(R.id.tarrif_info_list);
        // Measures and lays out the carousel at its current size so its visible cards are bound;
        // only those cards are read below.
        tariffs.measure(View.MeasureSpec.makeMeasureSpec(tariffs.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tariffs.getHeight(), View.MeasureSpec.EXACTLY));
        tariffs.layout(tariffs.getLeft(), tariffs.getTop(), tariffs.getRight(), tariffs.getBottom());
        StringBuilder shown = new StringBuilder();
        // Joins each card's price text with spaces and trims the last one, for example "~77UAH
        // ~128UAH" for two cards.
        for (int i = 0; i < tariffs.getChildCount(); i++)
            shown.append(((TextView) tariffs.getChildAt(i).findViewById(R.id.tariff_price)).getText()).append(' ');
        assertEquals(prices, shown.toString().trim());
        // Tapping a card re-prices for its tariff, so the button is awaited again.
        tariffs.getChildAt(card).performClick();
        assertTrue(AppHost.waitFor(create::isEnabled, 10000));

        order.findViewById(R.id.linear_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((TextView) comment.findViewById(R.id.comments)).setText("Gate 2");
        // coment_ok closes the dialog and keeps "Gate 2" for the order.
        comment.findViewById(R.id.coment_ok).performClick();
        // A negative payRow checks that the default shown is cashless instead of choosing a row.
        if (payRow >= 0) {
            order.findViewById(R.id.linear_order_type).performClick();
            choosePayment(payRow);
        } else {
            assertEquals(order.getString(R.string.cashless_payment), ((TextView) order.findViewById(R.id.text_type_cash)).getText().toString());
        }

        create.performClick();
        assertRoute(createdOrder(order), FAR, tariff, payType, "Gate 2");
    }
}
