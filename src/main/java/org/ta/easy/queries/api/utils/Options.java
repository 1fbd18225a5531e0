/*
 * Bundles the taxi service, the customer and an optional order, which server queries read for
 * their identity and addresses. It also builds the GET address shared by the point commands. The
 * fields are final and set only in the constructors, so one Options object always describes the
 * same service and customer.
 */
package org.ta.easy.queries.api.utils;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

/**
 * What a server query needs to know: the taxi service, the customer and, for order queries, the
 * order.
 */
public class Options {

    private final TaxiService mService;
    private final Customer mClient;
    /**
     * Null when the two-argument constructor is used, so only order queries may rely on it.
     */
    private final Order mOrder;

    public Options(TaxiService service, Customer client) {
        this(service, client, null);
    }

    public Options(TaxiService service, Customer client, Order order) {
        mService = service;
        mClient = client;
        mOrder = order;
    }

    public TaxiService getService() {
        return mService;
    }

    public Customer getClient() {
        return mClient;
    }

    public Order getOrder() {
        return mOrder;
    }

    /**
     * The GET form of a command about a point: the service's address with command, lat, lng, id_taxi,
     * phone and code.
     */
    public Uri getPointCommandUri(String command, LatLng position) {
        // The parameters follow the service's address in a fixed order. For example, command
        // info_cars at latitude 1.5 and longitude 2.5 adds command=info_cars, lat=1.5 and lng=2.5,
        // then id_taxi, phone and code.
        return mService.getServiceUri()
                .appendQueryParameter("command", command)
                .appendQueryParameter("lat", String.valueOf(position.latitude))
                .appendQueryParameter("lng", String.valueOf(position.longitude))
                .appendQueryParameter("id_taxi", String.valueOf(mService.getId()))
                .appendQueryParameter("phone", mClient.getPhone())
                .appendQueryParameter("code", mClient.getCode())
                .build();
    }
}
