/*
 * Each test starts from StartTest.chooseService, so it runs with a chosen service and a saved
 * customer. It opens one drawer screen, works it as a user would, then checks both the screen and
 * the state the app keeps: the TaxiService singleton, the local database, shared preferences or
 * the server itself. The command helper talks to the server directly over HTTP on the test thread,
 * to read or add server data and to remove what a test created. The card and trip tests count from
 * what the server already holds rather than expecting it empty.
 */
package org.ta.easy.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppHost;
import org.ta.easy.R;
import org.ta.easy.StartTest;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.stubs.PaymentGateway;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.MessagesTable;

/**
 * The drawer's screens, each opened through its item in the pick-up screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * EditText extends TextView, so this reads input fields too.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A command to the server stand-in for the customer that StartTest saves, as the app sends it. */
    private static JSONObject command(String command, JSONObject fields) throws Exception {
        // Every command names id_taxi 1 and the phone that chooseService saves, so the server
        // answers for that customer.
        fields.put("command", command).put("id_taxi", "1").put("phone", "+380501234567");
        // Sent with a new client of its own, outside the app's shared client, so AppHost.answered
        // never counts these calls.
        Request request = new Request.Builder().url("http://127.0.0.1/taxi/client_app/get_taxi_light.php")
                .post(RequestBody.create(fields.toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // execute blocks on the test thread. The server nests its result under the command's
            // name, which is taken out here.
            return new JSONObject(response.body().string()).getJSONObject(command);
        }
    }

    @Test
    public void profileSavesTheCustomerTheOrderScreenAndThePhoto() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        Activity profile = StartTest.openFromDrawer(pickUp, R.id.item_settings);
        // Seeing the fields again shows the profile reloaded what chooseService saved; the
        // new-order screen starts off.
        assertEquals("Olena", text(profile, R.id.profile_name));
        assertEquals("+380501234567", text(profile, R.id.profile_phone));
        assertFalse(TaxiService.getInstance().get_isNewOrderActivity());

        // The photo: the picker's image, through AvatarLoader, into the file the drawer shows.
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 400x300 PNG written to the cache directory is the image the picker returns.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.profile_photo).performClick();
        // The photo click starts a picker for a result. receiveResult answers that same intent
        // with the file's uri, as the picker would.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File shown = new File(profile.getFilesDir(), "taxiadmin");
        // The photo is saved as files/taxiadmin; the file appearing means the load and save ran.
        assertTrue(AppHost.waitFor(shown::exists, 10000));
        ImageView photo = profile.findViewById(R.id.profile_photo);
        // The shown bitmap is 300 wide where the picked image was 400, so the photo is shown
        // resized rather than as picked.
        assertTrue(AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 300, 10000));
        // set on the main thread, as a view must be: Glide only logs the error of its own
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> Log.getStackTraceString(log.throwable).contains("WrongThread")));

        ((EditText) profile.findViewById(R.id.profile_name)).setText("Olena Koval");
        ((EditText) profile.findViewById(R.id.profile_email)).setText("olena@example.com");
        ((SwitchCompat) profile.findViewById(R.id.profile_new_order_screen)).setChecked(true);
        profile.findViewById(R.id.profile_save).performClick();
        assertTrue(profile.isFinishing());
        // Saving finishes the profile and updates the singleton at once; both are checked without
        // waiting.
        assertTrue(TaxiService.getInstance().get_isNewOrderActivity());
        BaseHelper helper = new BaseHelper(RuntimeEnvironment.getApplication());
        // Read from the database through a new helper, not from the screen.
        assertEquals("Olena Koval", helper.getCustomer(1).getName());

        // The drawer shows the new photo when it opens.
        ImageView header = ((NavigationView) pickUp.findViewById(R.id.navigation)).getHeaderView(0)
                .findViewById(R.id.profile_image);
        // The header image is cleared first, so the check below proves that opening the drawer
        // reloads the photo.
        header.setImageDrawable(null);
        // Opening the profile again shows that email and switch were stored, not just held by the
        // finished screen.
        Activity again = StartTest.openFromDrawer(pickUp, R.id.item_settings);
        assertEquals(300, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        assertEquals("olena@example.com", text(again, R.id.profile_email));
        assertTrue(((SwitchCompat) again.findViewById(R.id.profile_new_order_screen)).isChecked());
    }

    @Test
    public void taxiListMakesTheChosenServiceCurrent() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        // Position 0 of the server's list is Taxi Mykolaiv and position 1 is Blue Cab, so clicking
        // row 1 switches services.
        assertEquals("Taxi Mykolaiv", TaxiService.getInstance().getName());
        Activity list = StartTest.openFromDrawer(pickUp, R.id.item_taxilist);
        assertTrue(list instanceof ActivityTaxiServiceList);
        ListView services = list.findViewById(R.id.taxi_list);
        assertTrue(AppHost.waitFor(() -> services.getCount() == 2, 10000));
        services.performItemClick(services.getChildAt(1), 1, 1);
        assertTrue(AppHost.waitFor(list::isFinishing, 10000));
        assertTrue(AppHost.followStarted() instanceof MapAddressPickUp);
        assertEquals("Blue Cab", TaxiService.getInstance().getName());
        // The choice is also kept in the UserInfo preferences as id 2; 0 is what comes back when
        // nothing is stored.
        assertEquals(2, list.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("id", 0));
    }

    @Test
    public void paymentCardsAddDefaultAndDelete() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        // Counts the cards the server already holds; every check below is an offset from this
        // count.
        int saved = command("get_cards", new JSONObject()).getJSONArray("cards").length();
        Activity cards = StartTest.openFromDrawer(pickUp, R.id.item_payment);
        RecyclerView list = cards.findViewById(R.id.cards_list);
        // PaymentGateway accepts cards only for this test; declinePayments turns that off again.
        PaymentGateway.setAccepting(true);
        for (String number : new String[]{"4111111111111111", "5555555555554444"}) {
            cards.findViewById(R.id.cards_add).performClick();
            Intent add = shadowOf(cards).getNextStartedActivityForResult().intent;
            // The card form is built directly, not through AppHost.launch, so settle does not take
            // it down.
            ViewPayCard entry = Robolectric.buildActivity(ViewPayCard.class, add).setup().get();
            ((EditText) entry.findViewById(R.id.card_number)).setText(number);
            ((EditText) entry.findViewById(R.id.card_expiry)).setText("12/30");
            ((EditText) entry.findViewById(R.id.card_cvv)).setText("123");
            entry.findViewById(R.id.btn_card_save).performClick();
            assertTrue(AppHost.waitFor(entry::isFinishing, 10000));
            // The form's result code and intent are handed back to the list, as Android does when
            // the started screen returns.
            shadowOf(cards).receiveResult(add, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        }
        // Two accepted cards give saved + 2 rows once the list reloads.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == saved + 2, 10000));

        // The last card made default from its row's menu, then deleted after the question.
        int last = saved + 1;
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.card_item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item, in place of a tap on the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_default));
        // The default is kept masked, with the first six and last four digits: 5555555555554444
        // becomes 555555******4444.
        assertTrue(AppHost.waitFor(() -> "555555******4444".equals(TaxiService.getInstance().getCard_default()), 10000));
        // The list rebinds after the change, so the test waits for the row's holder to exist again
        // before clicking it.
        assertTrue(AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(last) != null, 10000));
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.card_item_menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == saved + 1, 10000));
        // Deleting the default card resets getCard_default to "0".
        assertEquals("0", TaxiService.getInstance().getCard_default());
        JSONArray left = command("get_cards", new JSONObject()).getJSONArray("cards");
        // The card left at index saved is the first one added. It is then deleted on the server
        // directly, so the card count returns to what it was.
        assertEquals("411111******1111", left.getJSONObject(saved).getString("card"));
        command("delete_card", new JSONObject().put("id_card", left.getJSONObject(saved).get("id")));
    }

    @After
    public void declinePayments() throws Exception {
        // settle runs first, so calls still on their way are answered while PaymentGateway still
        // accepts; only then are payments declined.
        AppHost.settle();
        PaymentGateway.setAccepting(false);
    }

    @Test
    public void promoRefusesAnEmptyCodeAndShowsTheServersAnswer() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        Activity promo = StartTest.openFromDrawer(pickUp, R.id.item_promo);
        Button send = promo.findViewById(R.id.promo_send);
        send.performClick();
        // An empty code is refused with a toast, and the button stays enabled.
        assertEquals(promo.getString(R.string.promo_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        ((EditText) promo.findViewById(R.id.promo_code)).setText(" welcome ");
        send.performClick();
        assertTrue(AppHost.waitFor(() -> text(promo, R.id.promo_answer).length() > 0, 10000));
        // The answer names WELCOME for " welcome ", so the code is trimmed and upper-cased on its
        // way.
        assertEquals("Promo code WELCOME: 50 UAH of bonuses", text(promo, R.id.promo_answer));
        // The button is enabled again after the answer.
        assertTrue(send.isEnabled());
    }

    @Test
    public void messagesShowsTheStoredMessagesNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // The two messages are a day (86400000 ms) apart, with the older one inserted first, so a
        // list in insert order would fail the newest-first check.
        String[][] stored = {{"Old", "first", String.valueOf(now - 86400000L)}, {"New", "second", String.valueOf(now)}};
        for (String[] m : stored) {
            ContentValues values = new ContentValues();
            values.put(MessagesTable.Columns.ID, 1);
            values.put(MessagesTable.Columns.TITLE, m[0]);
            values.put(MessagesTable.Columns.MESSAGE, m[1]);
            values.put(MessagesTable.Columns.TIME, Long.parseLong(m[2]));
            // Inserted through the content provider before the app starts, so the screen has them
            // when it opens.
            RuntimeEnvironment.getApplication().getContentResolver().insert(MessagesTable.CONTENT_URI, values);
        }
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        Activity messages = StartTest.openFromDrawer(pickUp, R.id.item_messages);
        ListView list = messages.findViewById(R.id.messages_list);
        // Counted without waiting, so the list must be filled when the screen opens.
        assertEquals(2, list.getCount());
        assertEquals("New", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Old", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void bonusShowsTheCustomersBalance() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        Activity bonus = StartTest.openFromDrawer(pickUp, R.id.item_bonus);
        assertTrue(AppHost.waitFor(() -> text(bonus, R.id.bonus_balance).contains("UAH"), 10000));
        // The expected text uses the app's own format string with the server's balance of 120.0
        // UAH, so it follows the resource's format.
        assertEquals(bonus.getString(R.string.bonus_balance_value, 120.0, "UAH"), text(bonus, R.id.bonus_balance));
        // the toolbar's "Bonuses" opens the same screen
        assertTrue(pickUp.onOptionsItemSelected(new RoboMenuItem(R.id.action_bonus)));
        assertTrue(AppHost.followStarted() instanceof BonusActivity);
    }

    @Test
    public void tripsSwitchBetweenCurrentAndPast() throws Exception {
        MapAddressPickUp pickUp = StartTest.chooseService(0);
        // Two orders made earlier, the first one cancelled.
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Both orders share a start, and their ends differ by i / 100.0 degrees of latitude:
            // 0.01 apart.
            JSONArray route = new JSONArray()
                    .put(new JSONObject().put("coords", new JSONObject().put("lat", 46.9755).put("lng", 31.9939)))
                    .put(new JSONObject().put("coords", new JSONObject().put("lat", 46.9655 + i / 100.0).put("lng", 32.0100)));
            ids[i] = command("create_order", new JSONObject().put("route_details", route).put("tariff", "0")
                    .put("pay_type", 0)).getString("id_order");
        }
        // Cancelling answers with status 1.
        assertEquals(1, command("cancel_order", new JSONObject().put("id_order", ids[0])).getInt("status"));

        // Counts come from the server after the orders are added, so the screen is compared with
        // all it holds, orders from other tests included.
        JSONObject all = command("get_trips", new JSONObject());
        int current = all.getJSONArray("current").length();
        int past = all.getJSONArray("past").length();

        Activity trips = StartTest.openFromDrawer(pickUp, R.id.item_trips);
        ListView list = trips.findViewById(R.id.trips_list);
        assertTrue(AppHost.waitFor(() -> list.getCount() == current, 10000));
        // The last row of each tab ends with its state: searching for a car here, cancelled under
        // past.
        assertTrue(list.getAdapter().getItem(current - 1).toString().endsWith("searching for a car"));
        ((RadioButton) trips.findViewById(R.id.trips_past)).performClick();
        // Counts after a tab switch are read without waiting, so the switch must refill the list
        // at once.
        assertEquals(past, list.getCount());
        assertTrue(list.getAdapter().getItem(past - 1).toString().endsWith("cancelled"));
        ((RadioButton) trips.findViewById(R.id.trips_current)).performClick();
        assertEquals(current, list.getCount());
        // The second order is cancelled too, so this test leaves no active order behind.
        command("cancel_order", new JSONObject().put("id_order", ids[1]));
    }
}
