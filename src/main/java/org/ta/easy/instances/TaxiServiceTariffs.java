/*
 * Parses the tariffs and the additional services from a JSON object into two lists of Tariff, and
 * keeps the object's text for the settings row written by getContentValues. The Cursor constructor
 * reads that text back through the JSON constructor. Array entries that are not objects are
 * skipped. Both the outer object and each Tariff can cross process boundaries as Parcelables:
 * writeToParcel and the Parcel constructors must write and read their fields in exactly the same
 * order, or every field after a mismatch is read wrongly.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's tariffs, in the order the server lists them, and the additional services that can
 * be added to an order. Stored as JSON in the settings table under the type "tariffs".
 */
public class TaxiServiceTariffs implements Parcelable {

    public static final Creator<TaxiServiceTariffs> CREATOR = new Creator<TaxiServiceTariffs>() {
        @Override
        public TaxiServiceTariffs createFromParcel(Parcel in) {
            return new TaxiServiceTariffs(in);
        }

        @Override
        public TaxiServiceTariffs[] newArray(int size) {
            return new TaxiServiceTariffs[size];
        }
    };

    /**
     * Null after the no-argument constructor or a null object, so getContentValues then stores a
     * null title.
     */
    private String _json;
    private final List<Tariff> _tariffs = new ArrayList<>();
    private final List<Tariff> _additional = new ArrayList<>();

    public TaxiServiceTariffs() {
    }

    /**
     * Reads the "tariffs" and "tariff_add" arrays. A null object gives empty lists.
     */
    public TaxiServiceTariffs(JSONObject obj) {
        if (obj == null) return;
        _json = obj.toString();
        readList(obj.optJSONArray("tariffs"), _tariffs);
        readList(obj.optJSONArray("tariff_add"), _additional);
    }

    /**
     * Column 0 must hold the JSON text stored by getContentValues.
     */
    public TaxiServiceTariffs(Cursor cursor) throws JSONException {
        this(new JSONObject(cursor.getString(0)));
    }

    /**
     * Reads in the order writeToParcel writes: the JSON string first, then the tariffs, then the
     * additional services.
     */
    protected TaxiServiceTariffs(Parcel in) {
        _json = in.readString();
        // readTypedList fills the lists that already exist, which is why they can stay final.
        in.readTypedList(_tariffs, Tariff.CREATOR);
        in.readTypedList(_additional, Tariff.CREATOR);
    }

    private static void readList(JSONArray array, List<Tariff> list) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and these are skipped, so
            // list positions can differ from server positions: for an array of object, 5, object,
            // the second object ends up at index 1.
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(new Tariff(item));
        }
    }

    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        // Same row layout as the info: the type in "val" and the JSON in "title", which the Cursor
        // constructor expects as column 0.
        cv.put("val", "tariffs");
        cv.put("title", _json);
        return cv;
    }

    public List<Tariff> getTariffList() {
        // The list itself, in server order; getTariff indexes into it.
        return _tariffs;
    }

    /**
     * Tariff at a list position. Throws IndexOutOfBoundsException outside the list.
     */
    public Tariff getTariff(int index) {
        return _tariffs.get(index);
    }

    /**
     * Additional services (id and name) whose ids go into the order's tariff_add.
     */
    public List<Tariff> getAdditionalList() {
        return _additional;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json);
        dest.writeTypedList(_tariffs);
        dest.writeTypedList(_additional);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * One tariff. car_type is the code the server takes as "tariff"; order_type_in_app says how it
     * may be paid: "0" cash, cashless or card, "1" cash or cashless, "2" card only.
     */
    public static class Tariff implements Parcelable {

        public static final Creator<Tariff> CREATOR = new Creator<Tariff>() {
            @Override
            public Tariff createFromParcel(Parcel in) {
                return new Tariff(in);
            }

            @Override
            public Tariff[] newArray(int size) {
                return new Tariff[size];
            }
        };

        /**
         * 0 when the key is missing.
         */
        private final int id;
        private final String name;
        private final String carType;
        private final String orderTypeInApp;
        private final String img;
        private final String note;
        private final String description;

        public Tariff(JSONObject obj) {
            id = obj.optInt("id", 0);
            name = obj.optString("name", "");
            carType = obj.optString("car_type", "");
            // A missing key falls back to "0", the code that allows all three ways of paying.
            orderTypeInApp = obj.optString("order_type_in_app", "0");
            img = obj.optString("img", "");
            note = obj.optString("note", "");
            description = obj.optString("description", "");
        }

        /**
         * Must read fields in the same order as writeToParcel: id, name, car type, payment code,
         * img, note, description.
         */
        protected Tariff(Parcel in) {
            id = in.readInt();
            name = in.readString();
            carType = in.readString();
            orderTypeInApp = in.readString();
            img = in.readString();
            note = in.readString();
            description = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(carType);
            dest.writeString(orderTypeInApp);
            dest.writeString(img);
            dest.writeString(note);
            dest.writeString(description);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * A negative id marks the default tariff.
         */
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCarType() {
            return carType;
        }

        /**
         * The payment code string as received, with the values listed on the class.
         */
        public String getOrder_type_in_app() {
            return orderTypeInApp;
        }

        /**
         * Server path of the tariff picture.
         */
        public String getImg() {
            return img;
        }

        public String getNote() {
            return note;
        }

        public String getDescription() {
            return description;
        }
    }
}
