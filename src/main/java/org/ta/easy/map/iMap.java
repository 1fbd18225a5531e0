/*
 * Defines both sides of the main map screen. The presenter receives the map through onMapReady. It
 * then moves the camera, detects the address of the map centre and runs the cars around it. It
 * reports back through ActivityView by setting the two title lines, the order, and the state of
 * the confirm and GPS buttons. In turn, the screen asks the presenter for positions and the
 * current address, and hands it the order and the route point being picked.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

/**
 * Contract between a map screen (BaseMapActivity and its screens) and the map presenter
 * (GoogleMaps) that drives the map, the camera and the address detection.
 */
public interface iMap {

    /**
     * What the map presenter changes on the screen.
     */
    interface ActivityView {

        /**
         * Enables the confirm button while the map rests and disables it while it moves.
         */
        void useConfirmButton(boolean use);

        /**
         * Shows the GPS button while a device position is available.
         */
        void showGpsButton(boolean show);

        /**
         * Lets the presenter replace and read the order the screen holds.
         */
        void setOrder(Order order);

        Order getOrder();

        /**
         * Second title line: the place (point) name of the map centre.
         */
        void setPlaceMapTitlePoint(String point);

        /**
         * First title line: the address of the map centre, or a "searching" text.
         */
        void setMapTitleAddress(String address);
    }

    /**
     * The map presenter; it gets the map through onMapReady.
     */
    interface Presenter extends OnMapReadyCallback {

        /**
         * Moves the camera to the device position and detects its address.
         */
        void doDetectPosition();

        /**
         * Loads the saved service and customer when none is current.
         */
        void doLoadPreferences(BaseMapActivity activity);

        /**
         * The address detected or chosen for the map centre.
         */
        AddressPush doGetAddress();

        /**
         * The camera target, (0,0) while the map is not ready.
         */
        LatLng getPositionOnMap();

        /**
         * The last known device position, or null.
         */
        LatLng getPosition();

        /**
         * Hands the order the screen edits and the index of the route point being picked.
         */
        void doAcceptUpdatedOrder(Order order, int actIndex);

        /**
         * Shows a chosen address in the titles and moves the camera to it.
         */
        void doChooseAddress(AddressPush address);

        /**
         * Stops the cars timer and the connection that feeds it.
         */
        void doStopCars();

        /**
         * Connects again, which restarts the cars around the map centre.
         */
        void doStartCars();
    }
}
