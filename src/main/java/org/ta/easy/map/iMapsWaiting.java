/*
 * Contract for the screen of an order that has been placed, and for its presenter. The presenter
 * starts from an order in doStart and pushes the route addresses, status changes and car details
 * to the view. It also switches the view between the searching, arrival and on-board layouts.
 * doPause, doStop and doDestroy follow the screen's lifecycle, and doOrderRemove takes the order's
 * numeric id.
 */
package org.ta.easy.map;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;

/**
 * The pending-order map: the screen that shows the order's route, status and car, and its
 * presenter.
 */
public interface iMapsWaiting {

    interface ActivityView {

        void setOrder(Order thisOrder);

        Order getOrder();

        /** Only ORDER_CANCELED and ORDER_COMPLETE lead anywhere; another status closes the cancel progress. */
        void onChangeState(OrderStatus status);

        /**
         * The order's route addresses, in route order.
         */
        void onOrderAddresses(List<AddressPush> mListAddresses);

        /**
         * 0 searching a car, 1 order in process, 2 car assigned, 3 car arrived, 4 trip.
         */
        void showSearchingCar(int stage);

        void hideSearchingCar();

        void showArrivalCar();

        void hideArrivalCar();

        /**
         * Every car and driver detail arrives as a string, the photo and driver addresses
         * included.
         */
        void doUpdateTaxiCarInfo(String timeArrived, String comInfo, String carDescription, String carTitleColor,
                                 String carTitleNumber, String urlImage, String urlDriver, String driverName);

        /**
         * Shows or hides the button for calling.
         */
        void doPhoneButtonVisible(boolean isVisible);

        /** The passenger is on board: the after-pickup layout, without cancel. */
        void doSwitchCurrentStateView();
    }

    interface Presenter {

        /** May run more than once per start. */
        void doStart(Order order);

        void doStop();

        void doPause();

        void doDestroy();

        void doOrderRemove(int idOrder);
    }
}
