/*
 * Turns the route points of an order into URL query parameters, one group per point, appended in
 * route order to one string that the caller attaches to the request. Each value passes through
 * Uri.encode, while the bracketed keys are written as they are. handPriority decides whether
 * coordinates are included, and the city falls back to a localized label for a point that has
 * neither place part.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.net.Uri;

import org.ta.easy.R;

/**
 * Builds the route part of the GET "new_order" query (servers below api 52): for every route point
 * i the parameters route[i][lat], route[i][lng], route[i][city], route[i][street],
 * route[i][home], route[i][entrance] and route[i][point], each starting with "&", in the same
 * shape as route_details of the JSON create request.
 */
public class BuildAddressQuery {

    /**
     * With handPriority the typed address leads: coordinates are sent only for points without a
     * street. Without it coordinates are sent for every point.
     */
    public String buildAddress(Context context, Order order, boolean handPriority) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < order.getRoad().size(); i++) {
            AddressPush address = order.getRoad(i);
            String prefix = "&route[" + i + "]";
            // A street of only spaces counts as none, so that point gets coordinates and its
            // street value falls back to the point name.
            boolean hasStreet = !address.getStreet().trim().isEmpty();

            // Example: with handPriority true and street "Main", no lat or lng is sent for that
            // point; with handPriority false they are sent for every point.
            if (!handPriority || !hasStreet) {
                append(builder, prefix, "lat", String.valueOf(address.getLatitude()));
                append(builder, prefix, "lng", String.valueOf(address.getLongitude()));
            }

            String city = address.getCity();
            // A bare map position is named by the map_point label, as in the JSON request.
            if (address.placeConstructor(AddressPush.Place.POINT).isEmpty()
                    && address.placeConstructor(AddressPush.Place.ADDRESS).isEmpty()) {
                city = context.getString(R.string.map_point);
            }
            append(builder, prefix, "city", city);
            // An empty street falls back to the point name.
            append(builder, prefix, "street", hasStreet ? address.getStreet() : address.getPoint());
            append(builder, prefix, "home", joinSlash(address.getHouse(), address.getHousing()));
            append(builder, prefix, "entrance", joinSlash(address.getEntrance(), address.getRoom()));
            append(builder, prefix, "point", address.getPoint());
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String prefix, String key, String value) {
        // Only the value is encoded, so "Main St" goes out as "&route[0][street]=Main%20St" while
        // the brackets of the key stay raw.
        builder.append(prefix).append('[').append(key).append("]=").append(Uri.encode(value));
    }

    /**
     * "12" and "3" give "12/3"; an empty part is left out.
     */
    private static String joinSlash(String first, String second) {
        // When both parts are empty the empty second part is returned, so the parameter is sent as
        // "home=" rather than "/".
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + "/" + second;
    }
}
