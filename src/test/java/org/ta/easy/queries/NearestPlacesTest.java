/*
 * Checks NearestPlaces, which looks up places around the fixed CINEMA point and reports either a
 * list of AddressPush or a ServerFails. ask builds settings from a JSON string, starts the query
 * and polls until the listener fills the shared one-slot mResult, and first reads the first place
 * from it. The api version given to QueryHost.useService and the map_type in the settings decide
 * which server is asked. That is either the taxi server configured through StandInServer, or a map
 * service whose host QueryHost.takeAllHosts sends to a loopback server with a canned answer.
 */
package org.ta.easy.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.AppHost;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NearestPlacesTest {

    private static final LatLng CINEMA = new LatLng(46.9746, 31.9944);

    /**
     * Holds whichever callback ran: a List on success or a ServerFails on error. Null means no
     * answer yet, which is what ask waits on.
     */
    private final Object[] mResult = new Object[1];

    private void ask(String settings) throws Exception {
        new NearestPlaces(new TaxiServiceSettings(new JSONObject(settings)), CINEMA, new NearestPlaces.OnNearestPlacesListen() {
            @Override
            public void onError(ServerFails error) {
                mResult[0] = error;
            }

            @Override
            public void onSuccess(List<AddressPush> list) {
                mResult[0] = list;
            }
        });
        assertTrue(AppHost.waitFor(() -> mResult[0] != null, 10000));
    }

    /**
     * Fails with ClassCastException if the query reported an error, since the slot then holds a
     * ServerFails.
     */
    @SuppressWarnings("unchecked")
    private AddressPush first() {
        return ((List<AddressPush>) mResult[0]).get(0);
    }

    @Test
    public void serviceOwnPlacesComeFromTheTaxiServer() throws Exception {
        AppHost.startServer();
        QueryHost.useService(1, "127.0.0.1", "0.5.3");
        ask("{\"use_local_autocomplete\":true}");
        assertEquals("Cinema", first().getPoint());
        assertEquals(CINEMA.latitude, first().getLatitude(), 1e-6);
    }

    @Test
    public void visicomAnswerAsTheTaxiServerGivesItFromApi50() throws Exception {
        // Sets map_type 2 for service 1 through StandInServer, and with version 0.5.3 the taxi
        // server must return the place already split into street, house and city.
        StandInServer.setSetting(1, "map_type", 2);
        QueryHost.useService(1, "127.0.0.1", "0.5.3");
        ask("{\"map_type\":2}");
        assertEquals("Cinema", first().getPoint());
        assertEquals("Soborna St", first().getStreet());
        assertEquals("12", first().getHouse());
        assertEquals("Mykolaiv", first().getCity());
    }

    @Test
    public void yandexMapFromApi50GetsTheServicePlacesFromTheTaxiServer() throws Exception {
        AppHost.startServer();
        QueryHost.useService(2, "127.0.0.1", "0.5.1");
        ask("{\"map_type\":3}");
        assertEquals("Cinema", first().getPoint());
        assertEquals(CINEMA.longitude, first().getLongitude(), 1e-6);
    }

    @Test
    public void visicomAnswerBelowApi50() throws Exception {
        // The canned GeoJSON gives coordinates as [longitude, latitude]. The request's near
        // parameter must list longitude first with the comma encoded as %2C, and the parsed place
        // must still get latitude 46.9746 and longitude 31.9944.
        try (QueryHost visicom = new QueryHost(200, "{\"type\":\"FeatureCollection\",\"features\":[{\"properties\":"
                + "{\"name\":\"Cinema\",\"address\":\"Mykolaiv,Soborna St,12\"},"
                + "\"geo_centroid\":{\"type\":\"Point\",\"coordinates\":[31.9944,46.9746]}}]}").takeAllHosts()) {
            QueryHost.useService(1, "127.0.0.1", "0.4.9");
            ask("{\"map_type\":2,\"map_key\":\"k\"}");
            assertTrue(visicom.requests.get(0), visicom.requests.get(0).startsWith("/data-api/5.0/uk/geocode.json?near=31.9944%2C46.9746"));
            assertEquals("Cinema", first().getPoint());
            assertEquals("Soborna St", first().getStreet());
            assertEquals(46.9746, first().getLatitude(), 1e-6);
            assertEquals(31.9944, first().getLongitude(), 1e-6);
        }
    }

    @Test
    public void googleAnswerLosesTheCityInTheStreet() throws Exception {
        // The Google request must put latitude first. The vicinity "Soborna St 12, Mykolaiv" must
        // yield the street "Soborna St 12", dropping everything after the comma.
        try (QueryHost google = new QueryHost(200, "{\"results\":[{\"place_id\":\"p1\",\"name\":\"Cinema\","
                + "\"vicinity\":\"Soborna St 12, Mykolaiv\",\"geometry\":{\"location\":{\"lat\":46.9746,\"lng\":31.9944}}}],"
                + "\"status\":\"OK\"}").takeAllHosts()) {
            QueryHost.useService(1, "127.0.0.1", "0.5.3");
            ask("{\"map_type\":0,\"map_key\":\"k\"}");
            assertTrue(google.requests.get(0).startsWith("/maps/api/place/nearbysearch/json?location=46.9746%2C31.9944"));
            assertEquals("Cinema", first().getPoint());
            assertEquals("Soborna St 12", first().getStreet());
            assertEquals(31.9944, first().getLongitude(), 1e-6);
        }
    }

    @Test
    public void noAnswerIsATimeoutAndABadAnswerAServerError() throws Exception {
        // The server is stopped before use, so its port no longer answers and the query must
        // report HTTP_TIMEOUT.
        QueryHost closed = new QueryHost(200, "");
        closed.close();
        QueryHost.useService(1, closed.address(), "0.5.3");
        ask("{\"use_local_autocomplete\":true}");
        assertEquals(ServerFails.HTTP_TIMEOUT, mResult[0]);

        try (QueryHost bad = new QueryHost(200, "<html>busy</html>")) {
            QueryHost.useService(1, bad.address(), "0.5.3");
            // Cleared so that ask's wait sees the second answer instead of returning at once on
            // the first one.
            mResult[0] = null;
            ask("{\"use_local_autocomplete\":true}");
            assertEquals(ServerFails.SERVER_ERROR, mResult[0]);
        }
    }
}
