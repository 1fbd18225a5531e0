/*
 * Drives the app's first run end to end against the test server: the launcher lists services, and
 * choosing one opens the pick-up map. The static helpers chooseService and openFromDrawer are what
 * DrawerTest builds on. They must leave a current service and a saved customer behind, and return
 * screens built through AppHost so that the @After settle takes them down. chooseService makes
 * both launches itself: the first one chooses, the second one reaches the map directly.
 */
package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.TaxiService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /**
     * Makes the stand-in's service at this list position current as a user does on a fresh install, saves the
     * customer's name and phone in the profile settings, and returns the pick-up screen of the next launch.
     */
    public static MapAddressPickUp chooseService(int position) throws Exception {
        // firstPickUp starts the server, so every caller of chooseService gets it.
        MapAddressPickUp pickUp = firstPickUp(position);
        // The name and phone typed here are the customer that DrawerTest's direct server commands
        // name.
        Activity profile = openFromDrawer(pickUp, R.id.item_settings);
        ((EditText) profile.findViewById(R.id.profile_name)).setText("Olena");
        ((EditText) profile.findViewById(R.id.profile_phone)).setText("+380501234567");
        profile.findViewById(R.id.profile_save).performClick();
        // the user leaves the app; its next launch opens the pick-up map with the saved service and customer
        AppHost.settle();
        AppHost.launchFromManifest();
        // Only the screen the launcher starts is returned, and the cast expects it to be
        // MapAddressPickUp.
        return (MapAddressPickUp) AppHost.followStarted();
    }

    /** Chooses the service at this list position on a fresh install; returns the pick-up screen it opens. */
    private static MapAddressPickUp firstPickUp(int position) throws Exception {
        AppHost.startServer();
        Activity launcher = AppHost.launchFromManifest();
        ListView list = launcher.findViewById(R.id.taxi_list);
        // The list fills from the server's answer, so the test waits until it has more rows than
        // the position; clicking earlier would hit a missing child.
        assertTrue(AppHost.waitFor(() -> list.getCount() > position, 10000));
        // The row view, position and id are all given as position. getChildAt indexes visible
        // rows, which match adapter positions only while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        // Waiting for the list to finish lets the choice complete before followStarted looks for
        // the next screen.
        assertTrue(AppHost.waitFor(launcher::isFinishing, 10000));
        return (MapAddressPickUp) AppHost.followStarted();
    }

    /** Opens the pick-up screen's drawer, selects its item and builds the screen that the item starts. */
    public static Activity openFromDrawer(MapAddressPickUp pickUp, int itemId) throws Exception {
        DrawerLayout drawer = pickUp.findViewById(R.id.drawerLayout);
        // The host draws no frames, so the closing slide of an earlier item ends here.
        drawer.closeDrawer(GravityCompat.START, false);
        // Opened without animation for the same reason, so the menu is in its open state at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = pickUp.findViewById(R.id.navigation);
        // findItem also finds items the menu hides, so visibility is checked to stay with what a
        // user can reach.
        assertTrue(navigation.getMenu().findItem(itemId).isVisible());
        // performIdentifierAction returns true when the menu invoked the item, which here starts
        // the screen that followStarted then builds.
        assertTrue(navigation.getMenu().performIdentifierAction(itemId, 0));
        return AppHost.followStarted();
    }

    @Test
    public void freshInstallListsServicesAndTheChosenOneOpensThePickUpMap() throws Exception {
        Activity launcher = AppHost.launchFromManifest();
        // Nothing is chosen yet, so the launcher is the service list. firstPickUp below launches
        // another list of its own, and this instance is taken down by settle.
        assertTrue(launcher instanceof ActivityTaxiServiceList);

        MapAddressPickUp pickUp = firstPickUp(1);
        String name = TaxiService.getInstance().getName();
        // Position 1 of the server's list is Blue Cab.
        assertEquals("Blue Cab", name);
        assertEquals(name, ((TextView) pickUp.findViewById(R.id.company_name)).getText().toString());
        // the service's welcome greets the customer on the first start
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Blue Cab is ready to go.")));
        // no profile yet: the server's answers come with no error, and the privacy policy asks once
        AppHost.waitForAnswers();
        // waitForAnswers leaves answers queued without running the looper. This half-second run
        // delivers them, so any error toast or repeated dialog shows before being counted.
        AppHost.waitFor(() -> false, 500);
        assertEquals(0, ShadowToast.shownToastCount());
        List<Dialog> privacy = privacyDialogs(POLICY);
        assertEquals(1, privacy.size());
        ((AlertDialog) privacy.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled for up to ten seconds rather than read once, so an agreement stored after an
        // asynchronous step still passes.
        assertTrue(AppHost.waitFor(() -> TaxiService.getInstance().getSettings().getPrivacyPolicyAgree(), 10000));

        AppHost.settle();
        // Clears the list of shown dialogs, so the check below counts only dialogs from the second
        // launch.
        ShadowDialog.reset();
        AppHost.launchFromManifest();
        AppHost.followStarted();
        AppHost.waitForAnswers();
        assertEquals(0, privacyDialogs(POLICY).size());
    }

    /**
     * Picks the privacy dialog out of all shown dialogs by its visible text.
     */
    private static final String POLICY = "Your phone number is used only for your orders.";

    /**
     * Filters every dialog shown since the last ShadowDialog.reset by whether the policy text
     * appears among its visible views.
     */
    private static List<Dialog> privacyDialogs(String policy) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> AppHost.visibleTexts(
                dialog.getWindow().getDecorView()).contains(policy)).collect(Collectors.toList());
    }
}
