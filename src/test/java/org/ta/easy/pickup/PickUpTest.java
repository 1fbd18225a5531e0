/*
 * Drives the pick-up map screen under Robolectric: each test opens it through
 * StartTest.chooseService with a service index and waits until the address under the centre pin is
 * shown and the action button is enabled. It then drags the map, clicks or calls the presenter,
 * and checks Order's singleton and the next started activity. waitForAddress polls the title hint
 * and the button together. dragTo builds a one-finger gesture that ends with the chosen point
 * under the centre. The tests change the shared Order and TaxiService singletons, so
 * AppHost.settle runs after each one.
 */
package org.ta.easy.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

/**
 * The pick-up map: the address of the map's centre is detected from the server stand-in, and "Pick up" hands it
 * to the order screen as the route's first point.
 */
@RunWith(RobolectricTestRunner.class)
public class PickUpTest {

    /**
     * Runs after every test, because each test leaves the Order and TaxiService singletons changed
     * and address lookups possibly still running.
     */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /**
     * Indices for StartTest.chooseService. pickedPointGoesToTheOrderScreen relies on BLUE_CAB
     * going straight to the order screen on click, and extraOptionsDialogFillsThePoint relies on
     * TAXI_MYKOLAIV showing the options dialog first.
     */
    private static final int TAXI_MYKOLAIV = 0; // Google map, extra options on
    private static final int BLUE_CAB = 1;      // Yandex map, no extra options

    /** The user drags the map to a house, picks it up and the order screen starts from it. */
    @Test
    public void pickedPointGoesToTheOrderScreen() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(BLUE_CAB);
        // Waiting for the start position's address first means its lookup is over before the drag,
        // so a late answer cannot overwrite the dragged point's address.
        waitForAddress(pickUp, "Velyka Morska St, 70, Mykolaiv");

        // dragTo brings (46.9735, 32.0100) under the centre pin, and the next wait proves the
        // lookup for that centre finished and re-enabled the button.
        dragTo(pickUp.findViewById(R.id.mapview), new Point(46.9735, 32.0100));
        waitForAddress(pickUp, "Tsentralnyi Ave, 8, Mykolaiv");
        pickUp.findViewById(R.id.btnAction).performClick();

        // The click must have launched OrderActivity, and both its visible texts and the route's
        // first point must carry the dragged address and coordinates, to within 1e-4 degrees.
        Activity order = AppHost.followStarted();
        assertTrue(order instanceof OrderActivity);
        String texts = AppHost.visibleTexts(order.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Tsentralnyi Ave, 8, Mykolaiv"));
        AddressPush first = Order.getInstance().getRoad(0);
        assertEquals(46.9735, first.getLatitude(), 1e-4);
        assertEquals(32.0100, first.getLongitude(), 1e-4);
    }

    /** With location granted and a known fix, the map opens on the device's position and detects its address. */
    @Test
    public void mapStartsOnTheDevicePosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both location permissions and seeding a fresh GPS last-known fix gives the
        // screen a device position to open on instead of the service's default place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.9682);
        fix.setLongitude(31.988);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MapAddressPickUp pickUp = StartTest.chooseService(TAXI_MYKOLAIV);
        // The expected address is the one for the fix, and Order's temp point must keep the fix
        // latitude 46.9682.
        waitForAddress(pickUp, "Admiralska St, 16, Mykolaiv");
        assertEquals(46.9682, Order.getInstance().getTemp().getLatitude(), 1e-4);
    }

    /** When the server cannot be reached the address is not detected, and "Pick up" refuses with a message. */
    @Test
    public void undetectedAddressIsRefused() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(BLUE_CAB);
        waitForAddress(pickUp, "Velyka Morska St, 70, Mykolaiv");

        // Points the service at a loopback address that the test expects no answer from, so the
        // lookup after the drag fails and the title falls back to address_not_detect.
        TaxiService.getInstance().setIp("127.0.0.1:9");
        dragTo(pickUp.findViewById(R.id.mapview), new Point(46.9735, 32.0100));
        TextView title = pickUp.findViewById(R.id.PlaceMapTitlePoint);
        String notDetected = pickUp.getString(R.string.address_not_detect);
        assertTrue(AppHost.waitFor(() -> notDetected.equals(title.getText().toString()), 10000));
        View action = pickUp.findViewById(R.id.btnAction);
        // The button stays enabled even without an address, so the refusal below has to come from
        // the click handler itself.
        assertTrue(action.isEnabled());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // the location permission request
        action.performClick();
        // A condition that is never true makes waitFor just pass 200 ms, giving the click time to
        // act before checking that nothing started and please_add_address was toasted.
        AppHost.waitFor(() -> false, 200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(pickUp.getString(R.string.please_add_address), ShadowToast.getTextOfLatestToast());
    }

    /** With extra options on, "Pick up" asks housing, entrance, room and comment, and Continue puts them in the order. */
    @Test
    public void extraOptionsDialogFillsThePoint() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(TAXI_MYKOLAIV);
        waitForAddress(pickUp, "Soborna St, 12, Mykolaiv");
        pickUp.findViewById(R.id.btnAction).performClick();

        // The dialog hints the detected address. The four typed fields must come back as the first
        // route point's housing, entrance and room and as the order's comment after Continue.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Soborna St, 12, Mykolaiv", ((TextView) dialog.findViewById(R.id.address_point)).getHint().toString());
        ((EditText) dialog.findViewById(R.id.housing)).setText("2");
        ((EditText) dialog.findViewById(R.id.entrance)).setText("3");
        ((EditText) dialog.findViewById(R.id.room)).setText("45");
        ((EditText) dialog.findViewById(R.id.comments)).setText("Ring twice");
        dialog.findViewById(R.id.btnContinue).performClick();

        assertTrue(AppHost.followStarted() instanceof OrderActivity);
        AddressPush first = Order.getInstance().getRoad(0);
        assertEquals("Soborna St, 12, Mykolaiv", first.placeConstructor(AddressPush.Place.ADDRESS));
        assertEquals("2", first.getHousing());
        assertEquals("3", first.getEntrance());
        assertEquals("45", first.getRoom());
        assertEquals("Ring twice", Order.getInstance().getComment());
    }

    /** On the Yandex map a chosen address stays the temp one, and a resumed screen goes back to the route's point. */
    @Test
    public void yandexMapKeepsTheChosenAddressAndTheRoutePoint() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(BLUE_CAB);
        waitForAddress(pickUp, "Velyka Morska St, 70, Mykolaiv");
        // A hand-built point stands for a chosen address. doChooseAddress must keep this exact
        // object as Order's temp, hence assertSame rather than equality.
        AddressPush chosen = new AddressPush();
        chosen.setPoint("Yacht club");
        chosen.setLatitude(46.9735);
        chosen.setLongitude(32.0100);
        // Without this pause, a start lookup still running could replace the temp point after
        // doChooseAddress and break the assertSame.
        AppHost.waitFor(() -> false, 1000); // the start's address lookups are over
        pickUp.getPresenterMaps().doChooseAddress(chosen);
        AppHost.waitFor(() -> false, 1000);
        assertSame(chosen, Order.getInstance().getTemp());

        MapView map = pickUp.findViewById(R.id.mapview);
        // With the point at route index 0, stopping, dragging away to (46.9682, 31.988) and
        // starting again must recentre the map: the latitude under the screen centre has to return
        // to 46.9735 within 1e-4.
        Order.getInstance().getRoad().add(0, chosen);
        pickUp.getPresenterMaps().doStopCars();
        dragTo(map, new Point(46.9682, 31.988));
        pickUp.getPresenterMaps().doStartCars();
        assertTrue(AppHost.waitFor(() -> Math.abs(map.screenToWorld(new ScreenPoint(map.getMapWindow().width() / 2f,
                map.getMapWindow().height() / 2f)).getLatitude() - 46.9735) < 1e-4, 10000));
    }

    /** Waits until the map has stopped on this address and "Pick up" is enabled. */
    private static void waitForAddress(MapAddressPickUp pickUp, String address) {
        // Reads the hint, not the text. String.valueOf turns a still-null hint into "null", so
        // polling just goes on instead of throwing before the address arrives.
        TextView line = pickUp.findViewById(R.id.mapTitleAddress);
        View action = pickUp.findViewById(R.id.btnAction);
        assertTrue(AppHost.waitFor(() -> address.equals(String.valueOf(line.getHint())) && action.isEnabled(), 10000));
    }

    /** Drags the map with one finger so that the point comes under the centre pin. */
    private static void dragTo(MapView map, Point point) {
        // Starts at the point's screen position and ends at the window centre. Five moves 20 ms
        // apart each add a fifth of the distance, e.g. x from 100 to 500 passes 180, 260, 340, 420
        // and 500, then UP lands on the centre at 120 ms.
        ScreenPoint from = map.worldToScreen(point);
        float toX = map.getMapWindow().width() / 2f, toY = map.getMapWindow().height() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.getX(), from.getY(), 0));
        for (int i = 1; i <= 5; i++)
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE,
                    from.getX() + (toX - from.getX()) * i / 5, from.getY() + (toY - from.getY()) * i / 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
