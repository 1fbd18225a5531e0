package org.ta.easy.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("[network false]", check().toString());
    }
}
