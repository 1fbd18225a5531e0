/*
 * Checks TaxiServices, which asks the service list for a position and answers through three
 * callbacks: the list, a ServerFails, or a cache read. Each call is appended to mCalls in arrival
 * order, so a test checks both what came back and the sequence. The tests cover a position the
 * server covers, one it does not, and a failing list host.
 */
package org.ta.easy.queries.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.AppHost;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.QueryHost;
import org.ta.easy.queries.api.utils.ServerFails;

@RunWith(RobolectricTestRunner.class)
public class TaxiServicesTest {

    private final List<Object> mCalls = new ArrayList<>();

    private void ask(LatLng position) {
        new TaxiServices(position, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override
            public void onSuccess(List<TaxiService> taxiService) {
                mCalls.add(taxiService);
            }

            @Override
            public void onError(ServerFails reason) {
                mCalls.add(reason);
            }

            @Override
            public void onCacheRead() {
                mCalls.add("cache");
            }
        });
    }

    @Test
    public void servicesNearThePointAreListed() {
        AppHost.startServer();
        ask(new LatLng(46.9746, 31.9944));
        assertTrue(AppHost.waitFor(() -> !mCalls.isEmpty(), 10000));
        @SuppressWarnings("unchecked")
        List<TaxiService> list = (List<TaxiService>) mCalls.get(0);
        assertEquals(2, list.size());
        assertEquals("127.0.0.1", list.get(0).getIp());
        assertFalse(list.get(0).isEmpty());
    }

    @Test
    public void noServiceThereCallsNothing() {
        AppHost.startServer();
        ask(new LatLng(0, 0));
        // At (0, 0) no callback may arrive within 3 s, so waitFor must return false: neither
        // onError nor onCacheRead fires when the list is simply empty.
        assertFalse(AppHost.waitFor(() -> !mCalls.isEmpty(), 3000));
    }

    @Test
    public void serverErrorIsReportedThenTheCacheIsRead() throws Exception {
        try (QueryHost list = new QueryHost(500, "").takeAllHosts()) {
            // A null position is accepted. A 500 from the list path with get_taxi_list=1 must give
            // HTTP_OTHER first and then onCacheRead, two calls in that order.
            ask(null);
            assertTrue(AppHost.waitFor(() -> mCalls.size() == 2, 10000));
            assertTrue(list.requests.get(0), list.requests.get(0).startsWith("/taxi_list/taxi_list_service.php?get_taxi_list=1"));
            assertEquals(ServerFails.HTTP_OTHER, mCalls.get(0));
            assertEquals("cache", mCalls.get(1));
        }
    }
}
