package org.ta.easy.pending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.dialog.PhotoPreview;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PendingOrderTest {

    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /**
     * Replaced on every openPendingOrder call, so after a second call the helpers read the new
     * screen.
     */
    private MapPendingOrder screen;
    /**
     * Kept so a test can pause, stop, restart and destroy the screen itself.
     */
    private ActivityController<MapPendingOrder> screenController;
    /** Held as Android holds a started service: its timer handler keeps only a weak reference to it. */
    private ServiceController<StatusObserver> observer;

    /**
     * Service at this list position made current, an order from Soborna St 5 to Velyka Morska St 52 created as
     * the order screen creates it, and the pending screen opened as the order screen opens it, with its
     * status service running.
     */
    private int openPendingOrder(int position) throws Exception {
        return openPendingOrder(StartTest.chooseService(position));
    }

    /** Creates the order as the order screen creates it (OrderQuery) and returns the id the server gave it. */
    public static int created(Activity screen, Order order) {
        // 0 means no answer yet and -1 means an error. The wait ends on either one, and the next
        // assertion tells them apart.
        int[] id = {0};
        new OrderQuery(screen, new Options(TaxiService.getInstance(), Customer.getInstance(), order), 0, "", false,
                new OrderQuery.OnCreateOrderListener() {
                    @Override
                    public void onSuccess(int orderId) {
                        id[0] = orderId;
                    }

                    @Override
                    public void onError(ServerFails reason) {
                        id[0] = -1;
                    }
                }, screen);
        assertTrue(AppHost.waitFor(() -> id[0] != 0, 10000));
        assertTrue(id[0] > 0);
        return id[0];
    }

    private int openPendingOrder(Activity pickUp) throws Exception {
        // The shared Order singleton is used, and the third test reads the status from it later.
        // cleanAll clears what earlier tests left.
        Order order = Order.getInstance();
        order.cleanAll();
        List<AddressPush> road = new ArrayList<>();
        road.add(address("Soborna St", "5", 46.9722, 31.9946));
        road.add(address("Velyka Morska St", "52", 46.9708, 32.001));
        order.setRoad(road);
        int id = created(pickUp, order);
        // The order and the current service both get the new id and the car-search status before
        // the screen opens.
        order.setIdOrder(id);
        order.setStatus(OrderStatus.CAR_SEARCH);
        TaxiService.getInstance().setorderId(String.valueOf(id));

        Intent intent = new Intent(pickUp, MapPendingOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("THIS_IS_WHOLE_ORDER", order);
        // The start is only recorded, so the next line builds the screen from the recorded intent
        // and sets it up through resume.
        pickUp.startActivity(intent);
        screenController = Robolectric.buildActivity(MapPendingOrder.class, nextStarted()).setup();
        screen = screenController.get();
        // The screen asks for the status service while it comes up. That request is read off the
        // application and must name StatusObserver.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StatusObserver.class.getName(), service.getComponent().getClassName());
        // The service's create and start are run by hand, with flags 0 and start id 1.
        observer = Robolectric.buildService(StatusObserver.class, service).create().startCommand(0, 1);
        // The screen is ready once it shows the searching-for-a-car text.
        assertTrue(AppHost.waitFor(() -> text(R.id.searchCar).equals(screen.getString(R.string.searching_car)), 10000));
        return id;
    }

    private static AddressPush address(String street, String home, double lat, double lng) {
        AddressPush point = new AddressPush();
        point.setCity("Mykolaiv");
        point.setStreet(street);
        point.setHouse(home);
        point.setLatitude(lat);
        point.setLongitude(lng);
        return point;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The dispatcher or driver moves the order on; the screen shows it after the next poll. */
    private void advanceAndWait(int id, int stringId) {
        StandInServer.advanceOrder(id);
        // the polls go on, a second of the screen's clock a turn, until one brings the new status
        assertTrue(AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The wait ends as soon as the status text matches the expected string.
            return text(R.id.searchCar).equals(screen.getString(stringId));
        }, 10000));
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts this activity and returns its intent. */
    private static Intent waitForStarted(Class<? extends Activity> activity) {
        assertTrue(AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The wanted start must be the next one recorded. It is peeked while waiting and taken
            // off the list only once it matches.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activity.getName());
        }, 10000));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void orderGoesThroughItsStatusesToTheDriverRating() throws Exception {
        int id = openPendingOrder(0);
        assertTrue(AppHost.visibleTexts(screen.findViewById(R.id.list)).contains("Velyka Morska St"));

        advanceAndWait(id, R.string.car_is_assigned);
        assertEquals("Ivan", text(R.id.driver));
        assertEquals("BE1234AA", text(R.id.numberCar));

        // calling asks for the phone permission, then offers the driver (the settings show him) and the company
        screen.findViewById(R.id.callImage02).performClick();
        // The permission is granted on the application before the result is delivered, so the
        // screen's own check of it passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView phones = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists three entries, and the first one holds the driver's phone.
        assertEquals(3, phones.getAdapter().getCount());
        assertTrue(phones.getAdapter().getItem(0).toString().contains("+380671110012"));

        screen.findViewById(R.id.driver_image).performClick();
        // Tapping the photo starts the preview with the driver passed as a parcel.
        Intent preview = waitForStarted(PhotoPreview.class);
        assertEquals("Ivan", preview.<Driver>getParcelableExtra(PhotoPreview.DRIVER_KEY).getName());

        advanceAndWait(id, R.string.car_arrived);
        advanceAndWait(id, R.string.nice_trip);
        // During the trip, the after panel shows and cancel is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.after).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cancel).getVisibility());

        // The fourth advance ends the order, and five seconds of looper time let a poll see it.
        StandInServer.advanceOrder(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent rate = waitForStarted(EvaluateActivity.class);
        assertEquals(id, rate.getIntExtra("evaluate_order_id", 0));

        // The rating screen is built from the recorded intent, given 5 stars and sent. It must
        // finish, thank the user, and open the pick-up screen next.
        EvaluateActivity evaluate = AppHost.launch(EvaluateActivity.class, rate);
        ((RatingBar) evaluate.findViewById(R.id.evaluate_rating)).setRating(5);
        evaluate.findViewById(R.id.evaluate_send).performClick();
        assertTrue(AppHost.waitFor(evaluate::isFinishing, 10000));
        assertEquals(evaluate.getString(R.string.evaluate_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(MapAddressPickUp.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void cancelAsksFirstThenEndsTheOrderOrTellsThatTheServerRefused() throws Exception {
        // accepted: yes cancels on the server and opens the pick-up screen
        openPendingOrder(1);
        screen.findViewById(R.id.cancel).performClick();
        // Cancel first shows a confirmation; only the positive answer sends the cancel.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(screen::isFinishing, 10000));
        // The pick-up screen the cancel opened is launched and reused for the second order.
        Activity pickUp = AppHost.followStarted();
        assertTrue(pickUp instanceof MapAddressPickUp);

        // refused: the driver already started the trip when the user says yes
        int id = openPendingOrder(pickUp);
        advanceAndWait(id, R.string.car_is_assigned);
        StandInServer.advanceOrder(id);
        // After the assignment, two more advances bring the order to the trip stage.
        StandInServer.advanceOrder(id);
        screen.findViewById(R.id.cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = screen.getString(R.string.cancel_order_failed);
        assertTrue(AppHost.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A refused cancel leaves the screen open and the confirmation dismissed.
        assertFalse(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderFinishedWhileTheScreenWasAwayOpensTheRatingOnReturn() throws Exception {
        int id = openPendingOrder(0);
        // With the screen paused and stopped, the status service keeps polling and moves the Order
        // singleton through all four stages.
        screenController.pause().stop();
        for (int stage = 1; stage <= 4; stage++) {
            StandInServer.advanceOrder(id);
            // The stage is copied into an effectively final local for the lambda.
            int expected = stage;
            assertTrue(AppHost.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return Order.getInstance().getStatus().getCode() == expected;
            }, 10000));
        }
        // Coming back, the screen finds the order ended and opens the rating.
        screenController.restart().resume();
        assertEquals(id, waitForStarted(EvaluateActivity.class).getIntExtra("evaluate_order_id", 0));
        // No second rating start may follow, so the return opens it only once.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(again == null || !EvaluateActivity.class.getName().equals(again.getComponent() == null ? null
                : again.getComponent().getClassName()));

        // once destroyed, the screen stops the timer that flips its driver cards
        long timers = timerThreads();
        screenController.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> timerThreads() < timers, 5000));
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, so this counts every live one
        // in the process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
