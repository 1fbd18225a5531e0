/*
 * Checks the order model without any screen. An Order with a two-stop route, comment, tariff,
 * payment type and pre-order time goes through a Parcel and back through CREATOR. The tests also
 * cover the lines AddressPush builds for a place and PreOrderTime switching between now and a set
 * moment. Robolectric provides android.os.Parcel on the JVM.
 */
package org.ta.easy.instances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderModelTest {

    /**
     * City and coordinates are fixed, so stops differ only in street, house and point.
     */
    private static AddressPush address(String street, String house, String point) {
        AddressPush address = new AddressPush();
        address.setStreet(street);
        address.setHouse(house);
        address.setPoint(point);
        address.setCity("Mykolaiv");
        address.setLatitude(46.97);
        address.setLongitude(31.99);
        return address;
    }

    @Test
    public void orderWithItsRouteSurvivesAParcel() {
        Order order = new Order();
        order.setRoad(Arrays.asList(address("Soborna", "12", "Central market"), address("Pushkinska", "3", "")));
        order.setComment("by the gate");
        order.setTariffCar("1");
        order.setPaymentType(PaymentType.PAY_CARD);
        order.getPreOrderTime().setDate(2030, 5, 31);
        order.getPreOrderTime().setTime(18, 30);

        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // After writing, the parcel's position is at the end; without the rewind, reading would
        // start there and find nothing.
        parcel.setDataPosition(0);
        Order back = Order.CREATOR.createFromParcel(parcel);

        assertEquals(2, back.getRoad().size());
        // The first stop has a point, so its POINT line is the point name. The second stop's
        // ADDRESS line is street, house and city: "Pushkinska, 3, Mykolaiv".
        assertEquals("Central market", back.getRoad(0).placeConstructor(AddressPush.Place.POINT));
        assertEquals("Pushkinska, 3, Mykolaiv", back.getRoad(1).placeConstructor(AddressPush.Place.ADDRESS));
        assertEquals(46.97, back.getRoad(1).getLatitude(), 1e-9);
        assertEquals("by the gate", back.getComment());
        assertEquals("1", back.getTariffCar());
        assertEquals(PaymentType.PAY_CARD, back.getPaymentType());
        // setDate(2030, 5, 31) prints as 2030-05-31, so the month passed in is the month printed.
        assertEquals("2030-05-31 18:30", back.getPreOrderTime().toString());
    }

    @Test
    public void placeLinesFallBackToTheStreetAndNothingFilledIsEmpty() {
        // An empty point falls back to street and house, without the city.
        assertEquals("Pushkinska, 3", address("Pushkinska", "3", "").placeConstructor(AddressPush.Place.POINT));
        // An AddressPush with nothing set gives an empty string, without separators.
        assertEquals("", new AddressPush().placeConstructor(AddressPush.Place.ADDRESS));
    }

    @Test
    public void preOrderTimeIsNowUntilADateOrTimeIsSetAndBackToNowOnCancel() {
        PreOrderTime time = new PreOrderTime();
        assertFalse(time.isPreOrder());
        // Setting only the time is enough to make a pre-order, and the hour reads back as set: 7
        // from setTime(7, 5).
        time.setTime(7, 5);
        assertTrue(time.isPreOrder());
        Calendar set = Calendar.getInstance();
        set.setTimeInMillis(time.getInMilliseconds());
        assertEquals(7, set.get(Calendar.HOUR_OF_DAY));

        // atNow drops the pre-order and resets the moment to the current time, which is checked to
        // within five seconds.
        time.atNow();
        assertFalse(time.isPreOrder());
        assertTrue(Math.abs(System.currentTimeMillis() - time.getInMilliseconds()) < 5000);
    }
}
