/*
 * Checks CheckNetwork.isNetworkAvailable, recording each callback as "network x" or "internet x"
 * in call order. With Robolectric's default active network, both callbacks have run by the time
 * check returns. With no active network only "network false" comes and onInternet is never called.
 * The 204 case goes over a loopback host, so it has to wait for its second call.
 */
package org.ta.easy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.ta.easy.AppHost;
import org.ta.easy.queries.QueryHost;

@RunWith(RobolectricTestRunner.class)
public class CheckNetworkTest {

    private List<String> check() {
        final List<String> calls = new ArrayList<>();
        new CheckNetwork(RuntimeEnvironment.getApplication()).isNetworkAvailable(true, new CheckNetwork.OnCheckNetwork() {
            @Override
            public void onNetwork(boolean isNetwork) {
                calls.add("network " + isNetwork);
            }

            @Override
            public void onInternet(boolean isInternet) {
                calls.add("internet " + isInternet);
            }
        });
        return calls;
    }

    @Test
    public void networkPresentAndAbsent() {
        assertEquals("[network true, internet true]", check().toString());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the check report no network and stop there, giving a
        // one-entry list.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("[network false]", check().toString());
    }

    @Test
    public void emptyAnswer204IsInternetBelowApi28() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 27 by reflection so the below-28 path runs, and the finally block
        // restores it. That path must treat a 204 with an empty body as internet being present.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try (QueryHost check = new QueryHost(204, "").takeAllHosts()) {
            List<String> calls = check();
            assertTrue(AppHost.waitFor(() -> calls.size() == 2, 10000));
            assertEquals("[network true, internet true]", calls.toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
