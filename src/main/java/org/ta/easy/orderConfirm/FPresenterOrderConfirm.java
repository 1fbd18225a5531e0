/*
 * doStart must run first, because every other call works on the order, settings and tariffs it
 * receives. A price request follows each change of tariff, services or pre-order time. The date
 * picker reports the date before the time, and the order changes only when the time arrives. The
 * two request flags are read later: the invoice flag when the order is created, the rate flag when
 * a price arrives.
 */
package org.ta.easy.orderConfirm;

import android.widget.TextView;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

/**
 * Presenter of the order confirmation screen: it holds the order, asks the server for the route
 * and its price, and creates the order.
 */
public interface FPresenterOrderConfirm {

    /**
     * Fills the screen from the order. carType is a tariff car type chosen before (ChoiceCar), or
     * -1; showTariffsDialog asks to open the tariff selection once the price is known.
     */
    void doStart(TaxiServiceSettings settings, TaxiServiceTariffs tariffs, Order order,
                 boolean showTariffsDialog, int carType);

    /**
     * Prices the current order again; on the classic screen it first registers the route.
     */
    void doCalculatePrice();

    /**
     * proposePrice 0 means the customer proposes no price.
     */
    void doActionCreateOrder(double proposePrice, String comment);

    /**
     * Tariff and additional services dialog (classic screen).
     */
    void doOpenTariffsSelection(TaxiServiceTariffs tariffs);

    /**
     * Additional services dialog (new screen).
     */
    void doOpenTariffsSelection2(TaxiServiceTariffs tariffs);

    /**
     * Opens the date picker on the classic screen, starting from the order's pre-order time.
     */
    void doOpenDatePicker(PreOrderTime time);

    /**
     * As doOpenDatePicker; the chosen time is written into textView.
     */
    void doOpenDatePicker2(PreOrderTime time, TextView textView);

    /**
     * month is 1 to 12.
     */
    void doSaveSelectedDate(int year, int month, int day);

    /**
     * Applies the date saved before together with this time, then prices the order again.
     */
    void doSaveSelectedTime(int hour, int minute);

    /**
     * Back to an order for now.
     */
    void doSetNowData();

    /**
     * Whether the created order asks for an invoice.
     */
    void setRequestInvoice(boolean request);

    /**
     * False drops a pending opening of the tariff selection.
     */
    void setRequestRateSelection(boolean request);
}
