package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /**
     * Makes the stand-in's service at this list position current as a user does on a fresh install, with a
     * customer saved as the profile saves it, and returns the pick-up screen that opens.
     */
    public static MapAddressPickUp chooseService(int position) throws Exception {
        AppHost.startServer();
        for (int id = 1; id <= 2; id++) {
            ContentValues customer = new ContentValues();
            customer.put(UserTable.Columns.ID, id);
            customer.put(UserTable.Columns.FNAME, "Olena");
            customer.put(UserTable.Columns.PHONE, "+380501234567");
            customer.put(UserTable.Columns.CODE, "1234");
            new BaseHelper(RuntimeEnvironment.getApplication()).addCustomer(customer);
        }
        Activity launcher = AppHost.launchFromManifest();
        ListView list = launcher.findViewById(R.id.taxi_list);
        assertTrue(AppHost.waitFor(() -> list.getCount() > position, 10000));
        list.performItemClick(list.getChildAt(position), position, position);
        assertTrue(AppHost.waitFor(launcher::isFinishing, 10000));
        return (MapAddressPickUp) AppHost.followStarted();
    }

    @Test
    public void freshInstallListsServicesAndTheChosenOneOpensThePickUpMap() throws Exception {
        Activity launcher = AppHost.launchFromManifest();
        assertTrue(launcher instanceof ActivityTaxiServiceList);

        MapAddressPickUp pickUp = chooseService(1);
        String name = TaxiService.getInstance().getName();
        assertEquals("Blue Cab", name);
        assertEquals(name, ((TextView) pickUp.findViewById(R.id.company_name)).getText().toString());
        // the service's welcome greets the customer on the first start
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("Blue Cab is ready to go.")));
    }
}
