/*
 * Checks the rules the order screen keeps against StandInServer, reusing OrderActivityTest's
 * helpers to open the screen, add points and read the created order. The tests cover how many
 * payment options each tariff offers, a refused order re-enabling its button, setting and
 * cancelling a pre-order, back presses on the new screen, a raised proposed price reaching
 * create_order, and a route held between one and six addresses. Every test opens a fresh screen
 * and the @After step settles AppHost before the next.
 */
package org.ta.easy.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ta.easy.order.OrderActivityTest.DESTINATION;
import static org.ta.easy.order.OrderActivityTest.addPoint;
import static org.ta.easy.order.OrderActivityTest.createdOrder;
import static org.ta.easy.order.OrderActivityTest.openOrder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.activity.MapAddressEdit;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Order;

/** The rules the order screen rests on: payment options, the price read back for create, route size limits. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @After
    public void settle() throws Exception {
        // Runs after every test so its pending work cannot reach the next test's shared Order
        // state.
        AppHost.settle();
    }

    /**
     * Counts the adapter's items, which include rows not yet laid out, then closes the dialog with
     * button2 so the payment choice is left unchanged.
     */
    private static int paymentRows(OrderActivity order) {
        order.findViewById(R.id.pay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int rows = ((RecyclerView) dialog.findViewById(R.id.list_pay_type)).getAdapter().getItemCount();
        dialog.findViewById(R.id.button2).performClick();
        return rows;
    }

    /**
     * Service 1 takes cash, cashless and card for "Standard" (order type 0) and cash and cashless for "Minivan"
     * (type 1), which shows its discount; the tariff and the option chosen in the dialogs reach create_order.
     */
    @Test
    public void paymentOptionsFollowTheTariffsOrderType() throws Exception {
        OrderActivity order = openOrder(0, false);
        // service 1 sets cashless by default
        assertTrue(((TextView) order.findViewById(R.id.pay)).getText().toString().contains("cashless"));
        // "Standard" offers three options: cash, cashless and card.
        assertEquals(3, paymentRows(order));

        order.findViewById(R.id.tariff).performClick();
        AlertDialog tariffs = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = tariffs.getListView();
        // Clicks the third entry, passing its view, position 2 and id 2 as a real tap would.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // no additional service; "Minivan" gives a 10 % discount
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView markup = order.findViewById(R.id.markup_bonus);
        // The discount line uses a non-breaking space and appears only once the new tariff is
        // priced, so it is awaited.
        assertTrue(AppHost.waitFor(() -> markup.getText().toString().contains("Discount:\u00A0-10.0%"), 10000));
        // After the switch to "Minivan" only cash and cashless remain.
        assertEquals(2, paymentRows(order));
        order.findViewById(R.id.pay).performClick();
        OrderActivityTest.choosePayment(1);
        // Choosing a payment re-prices the order, and create is pressed only once the spinner is
        // gone.
        assertTrue(AppHost.waitFor(() -> order.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000));
        order.findViewById(R.id.btnAction).performClick();
        JsonObject stored = createdOrder(order);
        assertEquals("2", stored.get("tariff").getAsString());
        assertEquals(1, stored.get("pay_type").getAsInt());
    }

    /** Service 2 needs a destination: the stand-in refuses a one-point order and the button works again. */
    @Test
    public void refusedOrderEnablesTheButtonAgain() throws Exception {
        // Service index 1 on the classic screen with only the pick-up point.
        OrderActivity order = openOrder(1, false);
        View create = order.findViewById(R.id.btnAction);
        create.performClick();
        // The button goes off as soon as the request is sent.
        assertFalse(create.isEnabled());
        assertTrue(AppHost.waitFor(create::isEnabled, 10000));
        // Drains every started intent and checks that none opened the pending-order screen; an
        // intent with no component counts as an empty name.
        for (Intent started; (started = shadowOf(order).getNextStartedActivity()) != null; )
            assertNotEquals(MapPendingOrder.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());
    }

    /** A date and time make a pre-order; cancelling the date later takes the order back to "now". */
    @Test
    public void preOrderIsSetAndCancelledBackToNow() throws Exception {
        OrderActivity order = openOrder(0, false);
        TextView label = order.findViewById(R.id.message);
        // Built from the current clock, so the chosen day is always one day ahead.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        order.findViewById(R.id.pre_order).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is confirmed, so the test waits for it.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 2000));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so waitFor spends its full 300 ms and lets the screen apply
        // the time before it is read.
        AppHost.waitFor(() -> false, 300);
        assertTrue(Order.getInstance().getPreOrderTime().isPreOrder());
        // The label shows the date as dd:MM:yyyy in the default locale, then " 10:30".
        assertEquals(new SimpleDateFormat("dd:MM:yyyy", Locale.getDefault()).format(tomorrow.getTime()) + " 10:30",
                label.getText().toString());

        order.findViewById(R.id.pre_order).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> false, 300);
        assertFalse(Order.getInstance().getPreOrderTime().isPreOrder());
        assertEquals(order.getString(R.string.time_select), label.getText().toString());
    }

    /** New screen: back from the route panel returns to the summary; the next back asks for a second press. */
    @Test
    public void backFromTheRoutePanelReturnsToTheSummary() throws Exception {
        OrderActivity order = openOrder(0, true);
        // Opens the route panel order_layout2.
        order.findViewById(R.id.adress_linear).performClick();
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_layout2).getVisibility());
        // The first back only closes the panel: no exit prompt is shown.
        order.onBackPressed();
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_layout1).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.order_layout2).getVisibility());
        assertNotEquals(order.getString(R.string.back_button_press_for_exit), ShadowToast.getTextOfLatestToast());
        // The second back from the summary shows the exit prompt but does not finish; exiting
        // needs another press.
        order.onBackPressed();
        assertFalse(order.isFinishing());
        assertEquals(order.getString(R.string.back_button_press_for_exit), ShadowToast.getTextOfLatestToast());
    }

    /** The proposed price shown on the new screen is what create_order carries. */
    @Test
    public void proposedPriceShownIsTheOneCreated() throws Exception {
        OrderActivity order = openOrder(0, true);
        order.findViewById(R.id.circle_plus_add_adr).performClick();
        addPoint(order, DESTINATION);
        View create = order.findViewById(R.id.create_order_button);
        TextView price = order.findViewById(R.id.text_proporse_price);
        assertTrue(AppHost.waitFor(create::isEnabled, 10000));
        // The price shown before the proposal becomes the base for the check below.
        int base = shown(price);

        order.findViewById(R.id.proporse_linear).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.switch_price_plus) != null, 10000));
        Dialog propose = ShadowDialog.getLatestDialog();
        // Switching price-plus and completing the dialog raises the proposed price by 5, for
        // example 100 to 105.
        propose.findViewById(R.id.switch_price_plus).performClick();
        propose.findViewById(R.id.coment_complete).performClick();
        assertTrue(AppHost.waitFor(() -> create.isEnabled() && shown(price) == base + 5, 10000));

        create.performClick();
        // create_order carries the raised price as a number, compared within 0.001.
        assertEquals(base + 5, createdOrder(order).get("price").getAsDouble(), 0.001);
    }

    private static int shown(TextView price) {
        // Keeps only digits, so "~105UAH" gives 105; a decimal point is dropped too, turning
        // "100.5" into 1005, and text with no digits throws NumberFormatException.
        return Integer.parseInt(price.getText().toString().replaceAll("[^0-9]", ""));
    }

    /** One address is the minimum on service 1 (deleting it is refused), six the maximum (no seventh). */
    @Test
    public void routeKeepsBetweenTheMinimumAndMaximumAddresses() throws Exception {
        OrderActivity order = openOrder(0, false);
        RecyclerView route = order.findViewById(R.id.recyclerview);
        // The popup's listener is called directly with the delete item, as a tap on it would do.
        route.getChildAt(0).findViewById(R.id.address_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        // Service 0 keeps its single address: the delete is refused.
        assertEquals(1, Order.getInstance().getRoad().size());
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(order.getWindow().getDecorView())
                .contains(order.getString(R.string.minimum_address_reached, 1)), 2000));

        // Five more points to reach six addresses with the pick-up.
        LatLng[] points = {DESTINATION, new LatLng(46.9712, 31.985), new LatLng(46.968, 31.98),
                new LatLng(46.9682, 31.988), new LatLng(46.9738, 32.025)};
        for (LatLng point : points) {
            // Each add starts a request that addPoint then answers.
            order.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
            addPoint(order, point);
        }
        assertEquals(6, Order.getInstance().getRoad().size());
        while (shadowOf(order).getNextStartedActivity() != null) ;
        order.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // No add-address screen may start for a seventh point; the maximum message naming 6 is
        // shown instead.
        for (Intent started; (started = shadowOf(order).getNextStartedActivity()) != null; )
            assertNotEquals(MapAddressEdit.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(order.getWindow().getDecorView())
                .contains(order.getString(R.string.maximum_address_reached, 6)), 2000));
    }
}
