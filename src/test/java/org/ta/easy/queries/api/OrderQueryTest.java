/*
 * Checks OrderQuery's create and cancel calls against the server that AppHost.startServer runs
 * before each test, and against loopback hosts with fixed answers. create and cancel clear the
 * one-slot mResult, start a query, poll until the listener puts an order id, a marker string or a
 * ServerFails there, and return it. The service version set with QueryHost.useService picks the
 * request form: 0.5.3 sends the order as JSON, and 0.5.1 puts the address in the query.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.QueryHost;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

@RunWith(RobolectricTestRunner.class)
public class OrderQueryTest {

    private final Object[] mResult = new Object[1];
    private Activity mActivity;

    @Before
    public void setUp() {
        AppHost.startServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes street and house pairs. With lat 0 every coordinate stays 0, so the server has to
     * match by address; otherwise pair i/2 gets lat plus i/1000, e.g. 46.9745 then 46.9765, all at
     * longitude 31.9948. An odd number of strings throws on streetsAndHouses[i + 1].
     */
    private static Order order(double lat, String... streetsAndHouses) {
        Order order = new Order();
        for (int i = 0; i < streetsAndHouses.length; i += 2) {
            AddressPush address = new AddressPush();
            address.setCity("Mykolaiv");
            address.setStreet(streetsAndHouses[i]);
            address.setHouse(streetsAndHouses[i + 1]);
            address.setLatitude(lat == 0 ? 0 : lat + i / 1000.0);
            address.setLongitude(lat == 0 ? 0 : 31.9948);
            order.getRoad().add(address);
        }
        return order;
    }

    private Object create(Order order) {
        return create(order, 0);
    }

    private Object create(Order order, double price) {
        mResult[0] = null;
        new OrderQuery(mActivity, new Options(TaxiService.getInstance(), Customer.getInstance(), order), price,
                "by the gate", false, new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int orderId) {
                mResult[0] = orderId;
            }

            @Override
            public void onError(ServerFails reason) {
                mResult[0] = reason;
            }
        }, mActivity);
        assertTrue(AppHost.waitFor(() -> mResult[0] != null, 10000));
        return mResult[0];
    }

    private Object cancel(int id) {
        mResult[0] = null;
        new OrderQuery(new Options(TaxiService.getInstance(), Customer.getInstance()), id, new OrderQuery.OnCancelOrderListener() {
            @Override
            public void onSuccess() {
                mResult[0] = "cancelled";
            }

            @Override
            public void onError(ServerFails reason) {
                mResult[0] = reason;
            }
        });
        assertTrue(AppHost.waitFor(() -> mResult[0] != null, 10000));
        return mResult[0];
    }

    @Test
    public void orderIsCreatedAsJsonFromApi52AndCancelled() throws Exception {
        QueryHost.useService(1, "127.0.0.1", "0.5.3");
        Object id = create(order(46.9745, "Soborna St", "12", "Velyka Morska St", "36"));
        assertTrue(String.valueOf(id), id instanceof Integer && (Integer) id > 0);
        // A created order must cancel once. A repeat cancel and an id the server never had must
        // both come back as ServerFails.NONE instead of success.
        assertEquals("cancelled", cancel((Integer) id));
        // cancelled once: the server refuses a second cancel
        assertEquals(ServerFails.NONE, cancel((Integer) id));
        // an order the server never had is refused too
        assertEquals(ServerFails.NONE, cancel((Integer) id + 100000));
    }

    @Test
    public void belowApi52TheAddressGoesInTheQuery() throws Exception {
        QueryHost.useService(2, "127.0.0.1", "0.5.1");
        // the typed address leads: the server finds the points by street and house alone, the last one the Zoo's
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(new JSONObject("{\"hand_address_priority\":true}")), mActivity);
        Object id = create(order(0, "Soborna St", "12", "Pohranychna St", "1"));
        assertTrue(String.valueOf(id), id instanceof Integer && (Integer) id > 0);
    }

    @Test
    public void refusedOrderReportsWhy() throws Exception {
        QueryHost.useService(1, "127.0.0.1", "0.5.3");
        Order order = order(46.9745, "Soborna St", "12");
        // Tariff "2" with card payment is refused: on 0.5.3 this gives ORDER_REFUSED and shows the
        // server's reason as a toast.
        order.setTariffCar("2");
        order.setPaymentType(PaymentType.PAY_CARD);
        assertEquals(ServerFails.ORDER_REFUSED, create(order));
        assertEquals("this payment type is not taken for the tariff Minivan", ShadowToast.getTextOfLatestToast());

        // below api 52 the same refusal comes through the query's answer
        QueryHost.useService(2, "127.0.0.1", "0.5.1");
        assertEquals(ServerFails.WRONG_DATA, create(order(46.9745, "Soborna St", "12")));

        // a server that can't be reached is reported too, so the order screen enables its button again
        QueryHost.useService(1, "127.0.0.1:9", "0.5.3");
        assertEquals(ServerFails.HTTP_TIMEOUT, create(order(46.9745, "Soborna St", "12")));
    }

    @Test
    public void proposedPriceHasADecimalPointInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The request must still carry
        // propose_price=150.50, with a point and two decimals, and the finally block restores the
        // locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try (QueryHost host = new QueryHost(200, "{\"new_order\":{\"status\":1,\"id_order\":\"5\"}}").takeAllHosts()) {
            QueryHost.useService(2, "127.0.0.1", "0.5.1");
            // The canned answer gives id_order as the string "5", which must arrive at onSuccess
            // as the int 5.
            assertEquals(5, create(order(46.9745, "Soborna St", "12"), 150.5));
            assertTrue(host.requests.get(0), host.requests.get(0).contains("propose_price=150.50&"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void replyWithNoOrderIsAServerError() throws Exception {
        try (QueryHost host = new QueryHost(200, "{\"error\":\"busy\"}").takeAllHosts()) {
            QueryHost.useService(1, "127.0.0.1", "0.5.3");
            // An answer with no order object must be SERVER_ERROR on both request forms, 0.5.3 and
            // 0.5.1.
            assertEquals(ServerFails.SERVER_ERROR, create(order(46.9745, "Soborna St", "12")));
            QueryHost.useService(2, "127.0.0.1", "0.5.1");
            assertEquals(ServerFails.SERVER_ERROR, create(order(46.9745, "Soborna St", "12")));
        }
    }

    @Test
    public void cancelAfterAPaymentPageWithNoOrderId() throws Exception {
        // The canned create_order has status 2 and empty data, so no order id is given. create's
        // result is not checked here, and cancelling id 0 afterwards must report SERVER_ERROR.
        try (QueryHost host = new QueryHost(200, "{\"create_order\":{\"status\":2,\"data\":{}}}").takeAllHosts()) {
            QueryHost.useService(1, "127.0.0.1", "0.5.3");
            create(order(46.9745, "Soborna St", "12"));
            assertEquals(ServerFails.SERVER_ERROR, cancel(0));
        }
    }
}
