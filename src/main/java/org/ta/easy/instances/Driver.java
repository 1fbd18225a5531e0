/*
 * Holds an unchanging driver and car, built either from the server's JSON object or from a Parcel
 * so it can travel between Android components. The Parcel constructor and writeToParcel must read
 * and write the same fields in the same order. getLatLng builds the map position from the two
 * stored coordinates.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * A driver with his car, as the server sends it for cars near a point and for the car assigned to
 * an order. Car status: 1 free, 2 busy, 3 resting.
 */
public class Driver implements Parcelable {

    /**
     * Android uses this to rebuild Driver objects from a Parcel, including the driver inside an
     * Order's parcel.
     */
    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    private final int id;
    private final int status;
    private final boolean transfer;
    private final float vector;
    private final double latitude;
    private final double longitude;
    private final String name;
    private final String phone;
    private final String car;
    private final String color;
    private final String number;
    private final String imageCar;
    private final String imageDriver;

    /**
     * Missing text fields become empty strings, missing numbers 0.
     */
    public Driver(JSONObject obj) {
        id = obj.optInt("id", 0);
        status = obj.optInt("status", 0);
        transfer = obj.optBoolean("transfer", false);
        // The JSON value is read as a double and narrowed to float; a missing vector gives 0.
        vector = (float) obj.optDouble("vector", 0);
        // Missing coordinates give 0, 0 rather than an absent position.
        latitude = obj.optDouble("lat", 0);
        longitude = obj.optDouble("lng", 0);
        name = obj.optString("name", "");
        phone = obj.optString("phone", "");
        car = obj.optString("car", "");
        color = obj.optString("color", "");
        number = obj.optString("number", "");
        imageCar = obj.optString("image_car", "");
        imageDriver = obj.optString("image_driver", "");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * made in both.
     */
    protected Driver(Parcel in) {
        id = in.readInt();
        status = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false.
        transfer = in.readByte() != 0;
        vector = in.readFloat();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Strings read from a parcel are null where null was written, which is why isPhoneEmpty
        // checks for null.
        name = in.readString();
        phone = in.readString();
        car = in.readString();
        color = in.readString();
        number = in.readString();
        imageCar = in.readString();
        imageDriver = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeByte((byte) (transfer ? 1 : 0));
        dest.writeFloat(vector);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(car);
        dest.writeString(color);
        dest.writeString(number);
        dest.writeString(imageCar);
        dest.writeString(imageDriver);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A car on a transfer is turned along its way rather than by the server's vector.
     */
    public boolean isTransfer() {
        return transfer;
    }

    /**
     * Heading of the car in degrees.
     */
    public float getVector() {
        return vector;
    }

    public LatLng getLatLng() {
        // A new LatLng is built on each call from the two stored doubles.
        return new LatLng(latitude, longitude);
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPhoneEmpty() {
        // A phone of only spaces counts as empty.
        return phone == null || phone.trim().isEmpty();
    }

    /**
     * Car make and model.
     */
    public String getCar() {
        return car;
    }

    public String getColor() {
        return color;
    }

    /**
     * Registration number of the car.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Server path of the car photo, empty when there is none.
     */
    public String getImageCar() {
        return imageCar;
    }

    /**
     * Server path of the driver photo, empty when there is none.
     */
    public String getImageDriver() {
        return imageDriver;
    }

    /**
     * Holds the driver and car but not the position, so the same car compares equal as it moves.
     */
    @Override
    public String toString() {
        return "Driver{id=" + id +
                ", status=" + status +
                ", transfer=" + transfer +
                ", name='" + name + '\'' +
                ", car='" + car + '\'' +
                ", color='" + color + '\'' +
                ", number='" + number + '\'' + '}';
    }
}
