/*
 * Turns a map point into an address by sending the taxi server's geocode command as a GET built
 * from the point, and passes the result to a GeoCodingListener. The constructor fires the query at
 * once, so the position and listener must be stored before getQuery runs. The base class then
 * calls onParse with the body text, or onError on a transport failure. Each of these ends in one
 * listener call, and in no call when the listener is null.
 */
package org.ta.easy.queries;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Asks the taxi server for the address of a point (command "geocode"). The query starts from the
 * constructor; the listener is called on the main thread. The address keeps the asked point's
 * coordinates.
 */
public class GeoCoding extends OkAsyncQuery {

    private final LatLng mPosition;
    private final GeoCodingListener mListener;

    public GeoCoding(LatLng position, GeoCodingListener listener) {
        mPosition = position;
        mListener = listener;
        // Runs last because the callbacks read mPosition and mListener. The Options are built from
        // the TaxiService and Customer singletons as they are at this moment.
        getQuery(new Options(TaxiService.getInstance(), Customer.getInstance()).getPointCommandUri("geocode", position));
    }

    @Override
    protected void onParse(ResponseBody body, String result, String request, int code) {
        // With no listener there is nobody to tell, so the answer is not even parsed.
        if (mListener == null) {
            return;
        }
        // A null body text is treated as no answer and reported as a timeout rather than as a
        // parse error.
        if (result == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            // optJSONObject gives null when geocode is missing or is not an object, which is the
            // empty case below. Only text that is not JSON throws here.
            JSONObject geocode = new JSONObject(result).optJSONObject("geocode");
            AddressPush address = new AddressPush();
            // The coordinates are set before the empty check, so both onEmpty paths below already
            // carry them.
            address.setLatitude(mPosition.latitude);
            address.setLongitude(mPosition.longitude);
            if (geocode == null) {
                // No address is known for this point.
                mListener.onEmpty(address);
                return;
            }
            // Missing fields become empty strings, so the setters never receive null.
            String city = geocode.optString("city", "");
            String street = geocode.optString("street", "");
            String home = geocode.optString("home", "");
            String place = geocode.optString("placeName", "");
            address.setCity(city);
            address.setStreet(street);
            address.setHouse(home);
            address.setPoint(place);
            // The one-line text is built from the fields just set, so this line must follow the
            // four setters.
            address.setOneStr(address.placeConstructor(AddressPush.Place.ADDRESS));
            // City or house alone is not enough. An answer with only a city, and no street or
            // place name, still goes to onEmpty even though the address is partly filled.
            if (street.isEmpty() && place.isEmpty()) {
                mListener.onEmpty(address);
            } else {
                mListener.onSuccess(address);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    protected void onError(IOException e, int code) {
        if (mListener != null) {
            // The code alone picks the fail: 0 gives HTTP_TIMEOUT, and any other value, for
            // example 500, gives HTTP_OTHER.
            mListener.onError(code == 0 ? ServerFails.HTTP_TIMEOUT : ServerFails.HTTP_OTHER);
        }
    }

    public interface GeoCodingListener {
        /** An address was found. */
        void onSuccess(AddressPush addressPush);

        /** Nothing is known at the point: the address holds only its coordinates. */
        void onEmpty(AddressPush addressPush);

        void onError(ServerFails fails);
    }
}
