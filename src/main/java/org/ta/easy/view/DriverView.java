/*
 * Compound view that inflates driver_view into itself and keeps its five child views.
 * setDriverInfo fills the three text rows from a Driver, trimming each one and hiding any row with
 * nothing to show. The two ImageViews are only exposed, and their content is left to the caller.
 */
package org.ta.easy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;

/**
 * The driver and car card shown when a car is tapped on the map: driver photo and name, car photo,
 * car with its colour, the registration number and the continue button (R.id.btnContinue) for
 * choosing this car. The photos are loaded by the caller into viewCarPhoto() and
 * viewDriverPhoto().
 */
public class DriverView extends LinearLayout {

    private ImageView mCarPhoto;
    private ImageView mDriverPhoto;
    private TextView mName;
    private TextView mCar;
    private TextView mNumber;

    public DriverView(Context context) {
        super(context);
        init(context);
    }

    public DriverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot true makes this LinearLayout the parent of the layout's views, so the
        // lookups below search inside it.
        LayoutInflater.from(context).inflate(R.layout.driver_view, this, true);
        mCarPhoto = findViewById(R.id.driver_view_car_photo);
        mDriverPhoto = findViewById(R.id.driver_view_driver_photo);
        mName = findViewById(R.id.driver_view_name);
        mCar = findViewById(R.id.driver_view_car);
        mNumber = findViewById(R.id.driver_view_number);
    }

    /**
     * Can be called again for another driver, since each row is shown or hidden afresh; driver
     * must not be null.
     */
    public void setDriverInfo(Driver driver) {
        setText(mName, driver.getName());
        String car = driver.getCar() == null ? "" : driver.getCar().trim();
        String color = driver.getColor() == null ? "" : driver.getColor().trim();
        // Example: car "Skoda" and colour "white" give "Skoda, white". Only a colour gives
        // "white", only a car keeps "Skoda", and neither leaves the row hidden.
        if (!car.isEmpty() && !color.isEmpty()) {
            car = car + ", " + color;
        } else if (car.isEmpty()) {
            car = color;
        }
        setText(mCar, car);
        setText(mNumber, driver.getNumber());
    }

    private static void setText(TextView view, String text) {
        boolean empty = text == null || text.trim().isEmpty();
        // GONE rather than INVISIBLE, so an empty row takes no space in the card.
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        view.setText(empty ? "" : text.trim());
    }

    public ImageView viewCarPhoto() {
        return mCarPhoto;
    }

    public ImageView viewDriverPhoto() {
        return mDriverPhoto;
    }
}
