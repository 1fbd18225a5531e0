package org.ta.easy.queries.api.utils;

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
}
