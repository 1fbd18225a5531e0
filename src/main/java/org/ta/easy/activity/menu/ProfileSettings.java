/*
 * Edits the current customer's profile. onCreate loads the customer for getCurrentIdTaxi through
 * BaseHelper, fills the fields and the order-screen switch, and shows the stored photo if the file
 * exists. Tapping the photo opens an image picker whose result goes to AvatarLoader.setAvatar.
 * Save writes the fields into the same ContentValues, stores them with addCustomer, reloads the
 * shared Customer from the database and saves the switch, then closes the screen.
 */
package org.ta.easy.activity.menu;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.io.IOException;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.AvatarLoader;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;

/**
 * The customer's name, email and phone from the user table, saved back there; the photo, which
 * AvatarLoader keeps in the file "taxiadmin" that the drawer shows; and the choice between the two
 * order screens ("isNew_Activity" in the "UserInfo" preferences, read by TaxiService).
 */
public class ProfileSettings extends BaseActivity {
    private static final String TAG = "ProfileSettings";
    /**
     * Request code that onActivityResult matches, so that only the picker's result reaches the
     * avatar loader.
     */
    private static final int REQUEST_PHOTO = 1;

    private AvatarLoader mAvatarLoader;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_settings;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int id = getCurrentIdTaxi();
        final BaseHelper helper = new BaseHelper(getApplicationContext());
        final Customer customer = helper.getCustomer(id);
        // values comes from the loaded customer and is changed in place on Save, so any column the
        // form does not set keeps the value getContentValues gave it.
        final ContentValues values = customer.getContentValues();

        final EditText name = findViewById(R.id.profile_name);
        final EditText email = findViewById(R.id.profile_email);
        final EditText phone = findViewById(R.id.profile_phone);
        final SwitchCompat newOrderScreen = findViewById(R.id.profile_new_order_screen);
        name.setText(customer.getName());
        email.setText(values.getAsString(UserTable.Columns.EMAIL));
        phone.setText(customer.getPhone());
        // The switch is off when the preference has never been written.
        newOrderScreen.setChecked(getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("isNew_Activity", false));

        ImageView photo = findViewById(R.id.profile_photo);
        mAvatarLoader = new AvatarLoader(this, photo);
        File imgFile = new File(getFilesDir(), "taxiadmin");
        // The photo is loaded only when the file exists, so the view keeps its layout image until
        // a photo has been picked.
        if (imgFile.exists())
            mAvatarLoader.getAvatar(Uri.fromFile(imgFile));
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
            }
        });

        Button save = findViewById(R.id.profile_save);
        set_buttons(save, TaxiService.getInstance().getBrandColor());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole name goes to the first name, so getName gives it back as typed.
                values.put(UserTable.Columns.ID, id);
                // The fields are trimmed before saving, so spaces typed around a value are not
                // stored.
                values.put(UserTable.Columns.FNAME, name.getText().toString().trim());
                values.put(UserTable.Columns.MNAME, "");
                values.put(UserTable.Columns.LNAME, "");
                values.put(UserTable.Columns.EMAIL, email.getText().toString().trim());
                values.put(UserTable.Columns.PHONE, phone.getText().toString().trim());
                helper.addCustomer(values);
                // The shared Customer is refreshed from the row just stored rather than from the
                // form, so other screens see what the database holds.
                Customer.getInstance().changeClient(helper.getCustomer(id));
                // apply writes the file in the background, but readers of these preferences in the
                // same process already see the new value.
                getSharedPreferences("UserInfo", MODE_PRIVATE).edit()
                        .putBoolean("isNew_Activity", newOrderScreen.isChecked()).apply();
                Toast.makeText(getApplicationContext(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is checked for null because a picker may return OK with no intent. An IOException
        // from setAvatar is shown as a toast and the screen stays open.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            try {
                mAvatarLoader.setAvatar(data);
            } catch (IOException e) {
                Toasty.error(getApplicationContext(), e.getMessage()).show();
            }
        }
    }
}
