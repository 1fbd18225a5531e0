/*
 * Carries one route point between screens and the server. It is filled from a service JSON object,
 * through setters or from a Parcel, and placeConstructor turns it into display text. Setters store
 * an empty string for null, so getters and placeConstructor can trim and join without null checks.
 * dataType and placeId have setters but no getters here and travel only through the Parcel.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * One point of a route: a named place (point) and/or a postal address with its coordinates, plus
 * the porch details the customer adds (housing, entrance, room). Text fields are never null, an
 * absent value is an empty string.
 */
public class AddressPush implements Parcelable {

    /**
     * The platform finds CREATOR by name to rebuild an AddressPush from a Parcel; it delegates to
     * the Parcel constructor.
     */
    public static final Creator<AddressPush> CREATOR = new Creator<AddressPush>() {
        @Override
        public AddressPush createFromParcel(Parcel in) {
            return new AddressPush(in);
        }

        @Override
        public AddressPush[] newArray(int size) {
            return new AddressPush[size];
        }
    };

    /**
     * Which line placeConstructor builds: POINT is the place name line, ADDRESS the postal line.
     */
    public enum Place {
        POINT,
        ADDRESS
    }

    /**
     * The field defaults give a new object empty strings and 0 coordinates, so the no-argument
     * constructor already keeps the non-null rule.
     */
    private int dataType = 0;
    private String placeId = "";
    private String point = "";
    private String oneStr = "";
    private String country = "";
    private String city = "";
    private String street = "";
    private String house = "";
    private String housing = "";
    private String entrance = "";
    private String room = "";
    private double latitude = 0;
    private double longitude = 0;

    public AddressPush() {
    }

    /**
     * Reads a place in the shape the service sends in route_details: "coords" {lat, lng} (or
     * plain lat and lng), city, street, home, entrance and point (or name, as in the nearest
     * places answer).
     */
    public AddressPush(JSONObject obj) {
        // When "coords" is present, lat and lng are read only from it and any top-level ones are
        // ignored. A missing coordinate becomes 0.
        JSONObject coords = obj.optJSONObject("coords");
        JSONObject source = coords != null ? coords : obj;
        latitude = source.optDouble("lat", 0);
        longitude = source.optDouble("lng", 0);
        // "point" wins over "name", so {"name":"Station"} gives the point "Station", and an object
        // with neither gives an empty point.
        point = obj.optString("point", obj.optString("name", ""));
        city = obj.optString("city", "");
        street = obj.optString("street", "");
        house = obj.optString("home", "");
        // housing, room, country and oneStr are not read from JSON and keep their empty defaults.
        entrance = obj.optString("entrance", "");
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    protected AddressPush(Parcel in) {
        dataType = in.readInt();
        placeId = in.readString();
        point = in.readString();
        oneStr = in.readString();
        country = in.readString();
        city = in.readString();
        street = in.readString();
        house = in.readString();
        housing = in.readString();
        entrance = in.readString();
        room = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(dataType);
        dest.writeString(placeId);
        dest.writeString(point);
        dest.writeString(oneStr);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeString(house);
        dest.writeString(housing);
        dest.writeString(entrance);
        dest.writeString(room);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * A value of only spaces counts as blank, so a point of "  " is treated as absent.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * POINT gives the place name, or "street, house" when there is no name. ADDRESS gives the one
     * line address when set, otherwise "street, house, city" from the parts that are present. An
     * address with nothing filled in gives an empty string, which callers show as a map point.
     */
    public String placeConstructor(Place place) {
        // With street "Main", house "5", city "Kyiv" and no oneStr, streetLine is "Main, 5".
        // ADDRESS gives "Main, 5, Kyiv", and POINT with an empty point gives "Main, 5".
        String streetLine = join(street, house);
        if (place == Place.POINT) {
            return !isBlank(point) ? point.trim() : streetLine;
        }
        // A set oneStr replaces the parts entirely; the city is not appended to it.
        if (!isBlank(oneStr)) {
            return oneStr.trim();
        }
        return join(streetLine, city);
    }

    /**
     * Adds ", " only between two non-blank parts, so join("", "Kyiv") gives "Kyiv" and
     * join("Main", " ") gives "Main".
     */
    private static String join(String first, String second) {
        StringBuilder builder = new StringBuilder();
        if (!isBlank(first)) builder.append(first.trim());
        if (!isBlank(second)) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(second.trim());
        }
        return builder.toString();
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setPlaceId(String placeId) {
        // Every String setter goes through notNull, so objects built in code keep the rule that
        // text fields are never null.
        this.placeId = notNull(placeId);
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = notNull(point);
    }

    public boolean isPointExist() {
        return !isBlank(point);
    }

    public String getOneStr() {
        return oneStr;
    }

    public void setOneStr(String oneStr) {
        this.oneStr = notNull(oneStr);
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = notNull(city);
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = notNull(street);
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = notNull(house);
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = notNull(housing);
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = notNull(entrance);
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = notNull(room);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on each call; an unset address gives 0, 0.
     */
    public LatLng getLatitudeLongitude() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // Shows the ADDRESS line, which is empty when no address part and no oneStr is set.
        return "AddressPush{point='" + point + '\'' +
                ", address='" + placeConstructor(Place.ADDRESS) + '\'' +
                ", lat=" + latitude +
                ", lng=" + longitude + '}';
    }
}
