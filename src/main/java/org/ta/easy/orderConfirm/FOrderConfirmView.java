/*
 * Lists what the order confirmation presenter may change on its screen: the route, comment and
 * pre-order fields, the tariff name and payment choice, the price with its markup or discount, the
 * bonus balance, the propose price limits and the progress bar. The presenter makes the calls that
 * follow server answers on the UI thread. The date picker call hands over the presenter itself,
 * which then receives the chosen date and, after it, the time. The result of creating an order
 * comes back as one of the two OrderAction values.
 */
package org.ta.easy.orderConfirm;

import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceTariffs;

import java.util.List;

/**
 * The order confirmation screen as its presenter (FPresenterOrderConfirm) sees it.
 */
public interface FOrderConfirmView {

    /**
     * What became of a create-order request.
     */
    enum OrderAction {
        /**
         * The order was created and already carries its id and CAR_SEARCH status.
         */
        OPEN_ORDER,
        /**
         * The order was not created; the server's reason has already been shown.
         */
        FAIL_ORDER
    }

    /**
     * The order's route points, in route order.
     */
    void doUpdateAddressList(List<AddressPush> data);

    /**
     * Bonus balance: the minimum to pay with, the customer's balance, the cap for this order and
     * the amount that can really be written off.
     */
    void doInsertBonusToField(double balanceMin, double balanceMy, double available, double real);

    /**
     * The order's comment as it stands when the screen starts.
     */
    void doInsertCommentToField(String comment);

    /**
     * The calculated price with route distance and duration; differencePrice is the markup
     * (positive) or discount (negative), in percent when isPercent.
     */
    void doInsertCalculateInformation(boolean isPercent, boolean isMarkup, double proposePrice,
                                      String distance, double differencePrice, String duration);

    /**
     * Called after the progress bar has been hidden, when the route or its price could not be got.
     */
    void doCalculationDistanceError();

    /**
     * state is a View visibility constant.
     */
    void doSwitchVisibilityProgressBar(int state);

    /**
     * Receives null when the service has no tariffs.
     */
    void doFillTariffName(TaxiServiceTariffs.Tariff tariff);

    void doOrderAction(OrderAction action);

    /**
     * True when card payment is switched off in the service settings.
     */
    void doHideUsesVisa(Boolean hideUsesVisa);

    /**
     * The order's pre-order time, shown on the classic screen.
     */
    void doInsertPreOrderToField(PreOrderTime time);

    /**
     * A View visibility constant; GONE when the service has no advanced orders.
     */
    void doPreOrderFieldVisible(int visibility);

    /**
     * type_pay is the tariff's order_type_in_app.
     */
    void doPayCheckEnabled(String type_pay);

    /**
     * monthOfYear is 1 to 12.
     */
    void doDatePickerShow(PresenterOrderConfirm presenter, int year, int monthOfYear, int dayOfMonth);

    /**
     * Limits of the price the customer may propose, in currency units.
     */
    void doProposePriceLimit(boolean isPropose, double fromValue, double toValue, double currentValue, double stepValue);

    void doCallAddNewCard();

    void doCardDefaultSelected();

    void doCardPaymentNeed(boolean moveToSelectedCard);

    /**
     * The price the customer proposes.
     */
    void setProposePrice(OrderActivity.ProposePrice price);

    /**
     * Shows how many additional services the order has.
     */
    void update_additional_text();

    /**
     * Asks the prices of every tariff for the order's route (new screen).
     */
    void get_pr_tar(Order order);
}
