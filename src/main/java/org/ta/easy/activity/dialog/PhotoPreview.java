/*
 * Loads one driver's photo full screen with Glide from the DRIVER_KEY extra. The image path is
 * turned into a URL by TaxiService, and the default user icon is used when there is no driver or
 * no path.
 */
package org.ta.easy.activity.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;

/**
 * The driver's photo on the whole screen; extra "DRIVER_KEY" is the Driver. A tap closes it.
 */
public class PhotoPreview extends AppCompatActivity {

    public static final String DRIVER_KEY = "DRIVER_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        ImageView photo = findViewById(R.id.photo_preview);
        Driver driver = getIntent().getParcelableExtra(DRIVER_KEY);
        // A missing extra and an empty path both fall back to ic_user, the same icon used as the
        // loading placeholder.
        String image = driver != null ? driver.getImageDriver() : null;
        if (image != null && !image.isEmpty()) {
            Glide.with(this)
                    .load(TaxiService.getInstance().getUrlString(image))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(photo);
        } else {
            photo.setImageResource(R.drawable.ic_user);
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
