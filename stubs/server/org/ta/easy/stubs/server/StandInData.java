/*
 * Reads the data file once, in the constructor, into lists and maps keyed by id_taxi, car id and
 * "idTaxi|phone"; a field or array that the loading reads and the file lacks makes it throw. Lists
 * keep the file's order and the maps are LinkedHashMaps, so house() and tariff() return the first
 * match in file order, and services, cars and orders are listed in load or creation order. TaxiApi
 * changes cars, customers, routes and orders in place and pre-increments lastRoute, lastOrder and
 * lastCard for new ids, so the first order is 1001. Nothing here locks; TaxiApi's synchronized
 * entry points keep access one at a time.
 */
package org.ta.easy.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TAXI SERVER STAND-IN, its world: the data file (stubs/server/data.json: services, streets with
 * houses, places, cars, customers) as loaded, and the state the stand-in keeps while it runs
 * (cars' positions, customers' bonuses and cards, routes, orders). Plus the geography it answers
 * from: haversine distances and "nearest to a point". Not the company's server.
 */
final class StandInData {

    /** One house of a street, or one place: something with an address and a point. */
    static final class Spot {
        final int id;
        final String name;
        final String city;
        final String street;
        final String home;
        final double lat;
        final double lng;

        Spot(int id, String name, String city, String street, String home, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.city = city;
            this.street = street;
            this.home = home;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** A car of a service with its driver; position and vector move with its orders. */
    static final class Car {
        final JsonObject info;
        final int id;
        final int idTaxi;
        final String carType;
        double lat;
        double lng;
        double vector;
        /** The order it serves, 0 when free. */
        int order;

        Car(JsonObject info) {
            this.info = info;
            id = info.get("id").getAsInt();
            idTaxi = info.get("id_taxi").getAsInt();
            carType = info.get("car_type").getAsString();
            lat = info.get("lat").getAsDouble();
            lng = info.get("lng").getAsDouble();
            vector = info.get("vector").getAsDouble();
        }

        void moveTo(double toLat, double toLng) {
            if (toLat != lat || toLng != lng) {
                vector = bearing(lat, lng, toLat, toLng);
            }
            lat = toLat;
            lng = toLng;
        }
    }

    /** A customer of one service, known by phone; the app holds no sign-in, so no code is checked. */
    static final class Customer {
        final String phone;
        double bonus;
        boolean privacyAgreed;
        final List<JsonObject> cards = new ArrayList<>();

        Customer(String phone, double bonus) {
            this.phone = phone;
            this.bonus = bonus;
        }
    }

    /** A route registered by set_route: its points and length. */
    static final class Route {
        final String id;
        final int idTaxi;
        final List<double[]> points;
        final double km;

        Route(String id, int idTaxi, List<double[]> points) {
            this.id = id;
            this.idTaxi = idTaxi;
            this.points = points;
            this.km = length(points);
        }
    }

    /** An order and where it stands. */
    static final class Order {
        int id;
        int idTaxi;
        String phone;
        List<double[]> points;
        List<String> names;
        double km;
        JsonObject tariff;
        int payType;
        double price;
        double bonusUsed;
        int idCar;
        String advanced;
        String message;
        LocalDateTime created;
        Instant arrivedAt;
        Instant tripAt;
        Instant doneAt;
        int status;
        boolean paid;
        int rating;
        String ratingComment;
    }

    final Map<Integer, JsonObject> services = new LinkedHashMap<>();
    final List<Spot> houses = new ArrayList<>();
    final List<Spot> places = new ArrayList<>();
    final Map<Integer, Car> cars = new LinkedHashMap<>();
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    int lastRoute = 0;
    int lastOrder = 1000;
    int lastCard = 0;

    StandInData(String path) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("services")) {
            JsonObject service = e.getAsJsonObject();
            services.put(service.getAsJsonObject("record").get("id_taxi").getAsInt(), service);
        }
        for (JsonElement e : data.getAsJsonArray("streets")) {
            JsonObject street = e.getAsJsonObject();
            for (JsonElement h : street.getAsJsonArray("houses")) {
                JsonObject house = h.getAsJsonObject();
                houses.add(new Spot(0, "", street.get("city").getAsString(), street.get("street").getAsString(),
                        house.get("home").getAsString(), house.get("lat").getAsDouble(), house.get("lng").getAsDouble()));
            }
        }
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            places.add(new Spot(p.get("id").getAsInt(), p.get("name").getAsString(), p.get("city").getAsString(),
                    p.get("street").getAsString(), p.get("home").getAsString(), p.get("lat").getAsDouble(),
                    p.get("lng").getAsDouble()));
        }
        for (JsonElement e : data.getAsJsonArray("cars")) {
            Car car = new Car(e.getAsJsonObject());
            cars.put(car.id, car);
        }
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            customers.put(c.get("id_taxi").getAsInt() + "|" + c.get("phone").getAsString(),
                    new Customer(c.get("phone").getAsString(), c.get("bonus").getAsDouble()));
        }
    }

    /**
     * The customer with this phone at this service, taken as given whatever its code (a new phone
     * is kept); an empty phone is this device's customer before a profile is saved.
     */
    Customer customer(int idTaxi, String phone) {
        String number = phone == null ? "" : phone.trim();
        String key = idTaxi + "|" + number;
        Customer customer = customers.get(key);
        if (customer == null) {
            customer = new Customer(number, 0);
            customers.put(key, customer);
        }
        return customer;
    }

    /** The tariff of the service with this car type; an empty car type gives the first one. */
    static JsonObject tariff(JsonObject service, String carType) {
        JsonArray list = service.getAsJsonObject("tariffs").getAsJsonArray("tariffs");
        for (JsonElement e : list) {
            if (carType == null || carType.isEmpty()
                    || e.getAsJsonObject().get("car_type").getAsString().equals(carType)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject additional(JsonObject service, int id) {
        for (JsonElement e : service.getAsJsonObject("tariffs").getAsJsonArray("tariff_add")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The spots within maxKm of the point, nearest first, at most limit of them. */
    static List<Spot> nearest(List<Spot> spots, final double lat, final double lng, double maxKm, int limit) {
        List<Spot> found = new ArrayList<>();
        for (Spot spot : spots) {
            if (distance(lat, lng, spot.lat, spot.lng) <= maxKm) {
                found.add(spot);
            }
        }
        found.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.lat, s.lng)));
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    /** The house or place with this street and number (a "12/3" number is looked up as "12"), or the place of this name; else null. */
    Spot house(String street, String home) {
        String number = home == null ? "" : home.split("/")[0].trim();
        for (Spot spot : houses) {
            if (spot.street.equalsIgnoreCase(street.trim()) && spot.home.equalsIgnoreCase(number)) {
                return spot;
            }
        }
        for (Spot spot : places) {
            if (spot.name.equalsIgnoreCase(street.trim())
                    || (spot.street.equalsIgnoreCase(street.trim()) && spot.home.equalsIgnoreCase(number))) {
                return spot;
            }
        }
        return null;
    }

    /** Great-circle distance in km (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Length in km of a line through the points. */
    static double length(List<double[]> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return km;
    }

    /** Compass bearing in degrees from the first point to the second. */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double f1 = Math.toRadians(lat1);
        double f2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
