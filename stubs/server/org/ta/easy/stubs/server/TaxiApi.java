/*
 * Each entry point is synchronized on the one TaxiApi, so requests from the server's thread pool
 * change the StandInData world one at a time. command() reads the command name and run()
 * dispatches it; a Refusal, or an exception from a field of the wrong shape, becomes an error
 * object under that same name, so StandInServer still sends it with status 200. The field readers
 * s, d and b never throw: an absent or non-plain field gives "", the default or false, so handlers
 * check what they need and refuse with code 2. Orders reach statuses 1 to 4 only through
 * advance(), and cancelOrder sets 5.
 */
package org.ta.easy.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * TAXI SERVER STAND-IN, its answers: every command the app sends to get_taxi_light.php (as JSON
 * POST fields or GET parameters, both read the same way), the service list and the promo check,
 * each computed from the request and the StandInData world. An answer is the command's object
 * under the command's name; a refused request gets {"error":N,"error_data":"..."} there, with the
 * app's ServerFails codes: 1 phone or code not accepted (no phone for an order), 2 wrong or unknown data, 3 refused. Plus
 * the dispatcher's and driver's part (advance) and the billing switch. Not the company's server.
 */
final class TaxiApi {

    /** A refused request: the error code and text of the answer. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static final DateTimeFormatter ADVANCED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[] STATUS = {"searching for a car", "car assigned", "car arrived", "trip", "done",
            "cancelled"};

    private final StandInData mData;
    private int mTokens = 0;

    TaxiApi(StandInData data) {
        mData = data;
    }

    /** The answer to one command of get_taxi_light.php. */
    synchronized JsonObject command(JsonObject f) {
        String command = s(f, "command");
        JsonObject answer = new JsonObject();
        try {
            answer.add(command, run(command, f));
        } catch (Refusal r) {
            answer.add(command, error(r.code, r.getMessage()));
        } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            // a field of the wrong shape (an object where a value belongs, text for a number)
            answer.add(command, error(2, "wrong request data: " + e.getMessage()));
        }
        return answer;
    }

    private JsonElement run(String command, JsonObject f) throws Refusal {
        switch (command) {
            case "get_settings":
                return getSettings(f);
            case "nearest":
                return nearest(f);
            case "geocode":
                return geocode(f);
            case "info_cars":
                return infoCars(f);
            case "info_point":
                return infoPoint(f);
            case "map_nearest":
                return mapNearest(f);
            case "set_route":
                return setRoute(f);
            case "get_price":
                return getPrice(f);
            case "get_price_by_tariffs":
                return getPriceByTariffs(f);
            case "create_order":
                return createOrder(f, routeDetails(f.get("route_details")), s(f, "tariff"), f.get("tariff_add"));
            case "new_order":
                return createOrder(f, routeDetails(f.get("route")), s(f, "car_type"), f.get("add_tariff"));
            case "cancel_order":
                return cancelOrder(f);
            case "get_order_status":
                return orderStatus(order(f));
            case "privacy_policy_agree":
                customer(f).privacyAgreed = b(f, "agree");
                return result();
            case "get_bonus": {
                JsonObject answer = new JsonObject();
                answer.addProperty("bonus", customer(f).bonus);
                return answer;
            }
            case "get_trips":
                return getTrips(f);
            case "rate_driver":
                return rateDriver(f);
            case "order_pay_info":
                return orderPayInfo(order(f));
            case "pay_order":
                return payOrder(f);
            case "confirm_pay":
                return confirmPay(f);
            case "get_payment_token":
                return paymentToken(f);
            case "get_cards":
                return getCards(customer(f));
            case "add_card":
                return addCard(f);
            case "set_default_card":
            case "delete_card":
                return manageCard(f, command.equals("delete_card"));
            default:
                throw new Refusal(2, "unknown command: " + command);
        }
    }

    // ---- service, list, promo ----

    private JsonObject service(JsonObject f) throws Refusal {
        JsonObject service = mData.services.get((int) d(f, "id_taxi", 0));
        if (service == null) throw new Refusal(2, "unknown taxi service: " + s(f, "id_taxi"));
        return service;
    }

    private int idTaxi(JsonObject service) {
        return service.getAsJsonObject("record").get("id_taxi").getAsInt();
    }

    private StandInData.Customer customer(JsonObject f) throws Refusal {
        return mData.customer(idTaxi(service(f)), s(f, "phone"));
    }

    /** The service list: services whose area holds the point, nearest first; all without a point. */
    synchronized JsonObject taxiList(String lat, String lng) {
        List<JsonObject> list = new ArrayList<>(mData.services.values());
        if (lat != null && lng != null) {
            final double la = Double.parseDouble(lat);
            final double ln = Double.parseDouble(lng);
            list.removeIf(s -> distanceTo(s, la, ln) > s.get("area_km").getAsDouble());
            list.sort((a, b) -> Double.compare(distanceTo(a, la, ln), distanceTo(b, la, ln)));
        }
        JsonArray array = new JsonArray();
        for (JsonObject service : list) array.add(service.getAsJsonObject("record"));
        JsonObject answer = new JsonObject();
        answer.add("taxi_list", array);
        return answer;
    }

    private static double distanceTo(JsonObject service, double lat, double lng) {
        JsonObject record = service.getAsJsonObject("record");
        return StandInData.distance(lat, lng, record.get("lat").getAsDouble(), record.get("lng").getAsDouble());
    }

    /** /taxi/bonus/?promo=&id_taxi=: whether the code is one of the service's and what it gives. */
    synchronized JsonObject promo(String code, String idTaxi) {
        JsonObject answer = new JsonObject();
        JsonObject promo = new JsonObject();
        answer.add("promo", promo);
        JsonObject f = new JsonObject();
        f.addProperty("id_taxi", idTaxi == null ? "" : idTaxi);
        JsonObject service;
        try {
            service = service(f);
        } catch (Refusal r) {
            promo.addProperty("error", r.code);
            promo.addProperty("error_data", r.getMessage());
            promo.addProperty("message", r.getMessage());
            return answer;
        }
        String currency = service.getAsJsonObject("record").get("currency").getAsString();
        for (JsonElement e : service.getAsJsonArray("promo")) {
            JsonObject p = e.getAsJsonObject();
            if (code != null && p.get("code").getAsString().equalsIgnoreCase(code.trim())) {
                promo.addProperty("status", 1);
                promo.addProperty("bonus", p.get("bonus").getAsDouble());
                promo.addProperty("message", String.format(Locale.US, "Promo code %s: %s %s of bonuses",
                        p.get("code").getAsString(), p.get("bonus").getAsString(), currency));
                return answer;
            }
        }
        promo.addProperty("status", 0);
        promo.addProperty("message", String.format("Promo code %s is not valid", code));
        return answer;
    }

    private JsonObject getSettings(JsonObject f) throws Refusal {
        JsonObject service = service(f);
        JsonObject settings = service.getAsJsonObject("settings").deepCopy();
        settings.addProperty("privacy_policy_agree", customer(f).privacyAgreed);
        JsonObject answer = new JsonObject();
        answer.addProperty("version", service.get("version").getAsString());
        answer.add("settings", settings);
        answer.add("tariffs", service.get("tariffs"));
        answer.add("info", service.get("info"));
        return answer;
    }

    // ---- map: places, addresses, cars ----

    private JsonArray nearest(JsonObject f) throws Refusal {
        service(f);
        JsonArray array = new JsonArray();
        for (StandInData.Spot place : StandInData.nearest(mData.places, lat(f), lng(f), 3, 10)) {
            array.add(point(place));
        }
        return array;
    }

    private JsonArray infoPoint(JsonObject f) throws Refusal {
        return nearest(f);
    }

    private JsonElement geocode(JsonObject f) throws Refusal {
        service(f);
        StandInData.Spot spot = nearestSpot(lat(f), lng(f), 0.5);
        if (spot == null) return JsonNull.INSTANCE;
        JsonObject answer = new JsonObject();
        answer.addProperty("city", spot.city);
        answer.addProperty("street", spot.street);
        answer.addProperty("home", spot.home);
        answer.addProperty("placeName", spot.name);
        return answer;
    }

    private JsonArray mapNearest(JsonObject f) throws Refusal {
        service(f);
        List<StandInData.Spot> spots = new ArrayList<>(mData.houses);
        spots.addAll(mData.places);
        JsonArray array = new JsonArray();
        for (StandInData.Spot spot : StandInData.nearest(spots, lat(f), lng(f), 1, 10)) {
            JsonObject item = new JsonObject();
            item.add("coords", latLng(spot.lat, spot.lng));
            item.addProperty("placeName", spot.name);
            item.addProperty("city", spot.city);
            item.addProperty("street", spot.street);
            item.addProperty("home", spot.home);
            array.add(item);
        }
        return array;
    }

    private JsonArray infoCars(JsonObject f) throws Refusal {
        int idTaxi = idTaxi(service(f));
        final double lat = lat(f);
        final double lng = lng(f);
        List<StandInData.Car> near = new ArrayList<>();
        for (StandInData.Car car : mData.cars.values()) {
            if (car.idTaxi == idTaxi && StandInData.distance(lat, lng, car.lat, car.lng) <= 5) near.add(car);
        }
        near.sort((a, b) -> Double.compare(StandInData.distance(lat, lng, a.lat, a.lng),
                StandInData.distance(lat, lng, b.lat, b.lng)));
        JsonArray array = new JsonArray();
        for (StandInData.Car car : near) array.add(driver(car));
        return array;
    }

    private StandInData.Spot nearestSpot(double lat, double lng, double maxKm) {
        List<StandInData.Spot> spots = new ArrayList<>(mData.houses);
        spots.addAll(mData.places);
        List<StandInData.Spot> found = StandInData.nearest(spots, lat, lng, maxKm, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonObject point(StandInData.Spot place) {
        JsonObject item = new JsonObject();
        item.addProperty("id", place.id);
        item.addProperty("name", place.name);
        item.addProperty("lat", place.lat);
        item.addProperty("lng", place.lng);
        return item;
    }

    private static JsonObject driver(StandInData.Car car) {
        JsonObject driver = car.info.deepCopy();
        driver.remove("id_taxi");
        driver.remove("car_type");
        driver.addProperty("status", car.order == 0 ? 1 : 2);
        driver.addProperty("transfer", false);
        driver.addProperty("lat", car.lat);
        driver.addProperty("lng", car.lng);
        driver.addProperty("vector", car.vector);
        return driver;
    }

    // ---- route and price ----

    private JsonObject setRoute(JsonObject f) throws Refusal {
        int idTaxi = idTaxi(service(f));
        List<double[]> points = new ArrayList<>();
        JsonElement sent = f.get("points");
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                points.add(new double[]{d(p, "lat", Double.NaN), d(p, "lng", Double.NaN)});
            }
        }
        if (points.isEmpty() || points.stream().anyMatch(p -> Double.isNaN(p[0]) || Double.isNaN(p[1]))) {
            throw new Refusal(2, "route points missing");
        }
        StandInData.Route route = new StandInData.Route(String.valueOf(++mData.lastRoute), idTaxi, points);
        mData.routes.put(route.id, route);
        JsonArray line = new JsonArray();
        line.add(latLng(points.get(0)[0], points.get(0)[1]));
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            int steps = Math.max(1, (int) Math.ceil(StandInData.distance(a[0], a[1], b[0], b[1]) / 0.2));
            for (int k = 1; k <= steps; k++) {
                line.add(latLng(a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", route.id);
        answer.add("route", line);
        answer.addProperty("distance", Math.round(route.km * 10) / 10.0);
        answer.addProperty("duration", minutes(mData.services.get(idTaxi), route.km));
        return answer;
    }

    private StandInData.Route route(JsonObject f, int idTaxi) throws Refusal {
        StandInData.Route route = mData.routes.get(s(f, "id_route"));
        if (route == null || route.idTaxi != idTaxi) throw new Refusal(2, "unknown route: " + s(f, "id_route"));
        return route;
    }

    private JsonObject getPrice(JsonObject f) throws Refusal {
        JsonObject service = service(f);
        StandInData.Route route = route(f, idTaxi(service));
        JsonObject tariff = tariff(service, s(f, "tariff"));
        return price(service, tariff, route.km, f.get("tariff_add"), advanced(f) != null, b(f, "use_bonuses"),
                bonusOf(service, f));
    }

    private JsonArray getPriceByTariffs(JsonObject f) throws Refusal {
        JsonObject service = service(f);
        StandInData.Route route = route(f, idTaxi(service));
        boolean advanced = advanced(f) != null;
        double bonus = bonusOf(service, f);
        JsonArray array = new JsonArray();
        for (JsonElement e : service.getAsJsonObject("tariffs").getAsJsonArray("tariffs")) {
            JsonObject tariff = e.getAsJsonObject();
            JsonObject price = price(service, tariff, route.km, f.get("tariff_add"), advanced, b(f, "use_bonuses"), bonus);
            JsonObject item = new JsonObject();
            item.addProperty("tariff", tariff.get("car_type").getAsString());
            item.add("base_price", price.get("base_price"));
            item.add("price", price.get("price"));
            array.add(item);
        }
        return array;
    }

    /** The customer's bonus balance when the service uses bonuses, else 0. */
    private double bonusOf(JsonObject service, JsonObject f) {
        if (!service.getAsJsonObject("settings").get("use_bonus_system").getAsBoolean()) return 0;
        return mData.customer(idTaxi(service), s(f, "phone")).bonus;
    }

    private static JsonObject tariff(JsonObject service, String carType) throws Refusal {
        JsonObject tariff = StandInData.tariff(service, carType);
        if (tariff == null) throw new Refusal(2, "unknown tariff: " + carType);
        return tariff;
    }

    /**
     * The price of a route of km on the tariff: boarding plus the rate per km, at least the
     * tariff's minimum, plus the additional services; a pre-order adds the service's markup, the tariff's discount comes off. The
     * bonus part: what the balance may pay (at most the service's share of the price, once the
     * balance reaches its minimum); "price" is what is left to pay when bonuses are used.
     */
    private static JsonObject price(JsonObject service, JsonObject tariff, double km, JsonElement adds,
                                    boolean advanced, boolean useBonus, double balance) throws Refusal {
        JsonObject pricing = service.getAsJsonObject("pricing");
        double base = Math.max(tariff.get("min_price").getAsDouble(),
                tariff.get("boarding").getAsDouble() + tariff.get("per_km").getAsDouble() * km);
        if (adds != null && adds.isJsonArray()) {
            for (JsonElement id : adds.getAsJsonArray()) {
                JsonObject add = StandInData.additional(service, (int) Double.parseDouble(id.getAsString()));
                if (add == null) throw new Refusal(2, "unknown additional service: " + id.getAsString());
                base += add.get("price").getAsDouble();
            }
        }
        // the pre-order markup less the tariff's discount, both in the service's unit: percent or amount
        boolean percent = pricing.get("markup_is_percent").getAsBoolean();
        double difference = (advanced ? pricing.get("pre_order_markup").getAsDouble() : 0)
                - (tariff.has("discount") ? tariff.get("discount").getAsDouble() : 0);
        base = Math.round(percent ? base * (1 + difference / 100) : base + difference);
        double min = pricing.get("bonus_min").getAsDouble();
        double available = Math.floor(base * pricing.get("bonus_max_share").getAsDouble());
        double real = balance > 0 && balance >= min ? Math.min(balance, available) : 0;

        JsonObject answer = new JsonObject();
        answer.addProperty("base_price", base);
        answer.addProperty("price", useBonus ? base - real : base);
        answer.addProperty("difference", difference);
        answer.addProperty("is_percent", percent);
        JsonObject limit = new JsonObject();
        limit.addProperty("min", base);
        limit.addProperty("max", Math.round(base * (1 + pricing.get("propose_max_percent").getAsDouble() / 100)));
        JsonObject propose = new JsonObject();
        propose.addProperty("step", pricing.get("propose_step").getAsDouble());
        propose.add("limit", limit);
        answer.add("propose_price", propose);
        JsonObject bonus = new JsonObject();
        bonus.addProperty("min", min);
        bonus.addProperty("balance", balance);
        bonus.addProperty("available", available);
        bonus.addProperty("real", real);
        answer.add("bonus", bonus);
        return answer;
    }

    private static int minutes(JsonObject service, double km) {
        return (int) Math.ceil(km / service.getAsJsonObject("pricing").get("avg_speed_kmh").getAsDouble() * 60);
    }

    // ---- orders ----

    /** The route points of create_order (route_details) or new_order (route[i][..]) as objects. */
    private static List<JsonObject> routeDetails(JsonElement sent) {
        List<JsonObject> list = new ArrayList<>();
        if (sent == null || !sent.isJsonArray()) return list;
        for (JsonElement e : sent.getAsJsonArray()) {
            if (e == null || !e.isJsonObject()) continue;
            JsonObject p = e.getAsJsonObject();
            JsonObject coords = p.has("coords") && p.get("coords").isJsonObject() ? p.getAsJsonObject("coords") : p;
            JsonObject point = p.deepCopy();
            point.addProperty("lat", d(coords, "lat", 0));
            point.addProperty("lng", d(coords, "lng", 0));
            list.add(point);
        }
        return list;
    }

    private JsonObject createOrder(JsonObject f, List<JsonObject> details, String carType, JsonElement adds)
            throws Refusal {
        JsonObject service = service(f);
        int idTaxi = idTaxi(service);
        StandInData.Customer customer = customer(f);
        if (customer.phone.isEmpty()) throw new Refusal(1, "Save your phone number in Profile settings to order a taxi");
        JsonObject settings = service.getAsJsonObject("settings");

        List<double[]> points = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (JsonObject p : details) {
            String street = s(p, "street");
            double lat = d(p, "lat", 0);
            double lng = d(p, "lng", 0);
            if (lat == 0 && lng == 0) {
                StandInData.Spot house = street.isEmpty() ? null : mData.house(street, s(p, "home"));
                if (house == null) throw new Refusal(2, "address not found: " + street + " " + s(p, "home"));
                lat = house.lat;
                lng = house.lng;
            }
            points.add(new double[]{lat, lng});
            names.add(placeName(street, s(p, "home"), s(p, "point"), lat, lng));
        }
        if (points.isEmpty() && mData.routes.containsKey(s(f, "id_route"))) {
            for (double[] p : route(f, idTaxi).points) {
                points.add(p);
                names.add(placeName("", "", "", p[0], p[1]));
            }
        }
        if (points.isEmpty()) throw new Refusal(2, "the order has no route");
        if (points.size() < 2 && settings.get("require_end_address").getAsBoolean()) {
            throw new Refusal(2, "the destination is required");
        }
        JsonObject tariff = tariff(service, carType);
        int payType = (int) d(f, "pay_type", 0);
        String orderType = tariff.get("order_type_in_app").getAsString();
        if (payType < 0 || payType > 2 || (payType == 2 && orderType.equals("1"))
                || (payType != 2 && orderType.equals("2"))
                || (payType == 1 && !service.getAsJsonObject("record").get("use_cashless_payment").getAsBoolean())) {
            throw new Refusal(3, "this payment type is not taken for the tariff " + tariff.get("name").getAsString());
        }
        int idCar = (int) d(f, "id_car", 0);
        if (idCar > 0) {
            StandInData.Car car = mData.cars.get(idCar);
            if (car == null || car.idTaxi != idTaxi) throw new Refusal(2, "unknown car: " + idCar);
            if (car.order != 0) throw new Refusal(3, "the car is busy");
        }
        String advanced = advanced(f);
        double km = StandInData.length(points);
        JsonObject price = price(service, tariff, km, adds, advanced != null, b(f, "use_bonuses"), bonusOf(service, f));
        double bonusUsed = b(f, "use_bonuses") ? price.getAsJsonObject("bonus").get("real").getAsDouble() : 0;

        StandInData.Order order = new StandInData.Order();
        order.id = ++mData.lastOrder;
        order.idTaxi = idTaxi;
        order.phone = customer.phone;
        order.points = points;
        order.names = names;
        order.km = km;
        order.tariff = tariff;
        order.payType = payType;
        // a proposed price is the whole price the customer offers instead of the calculated one
        double proposed = d(f, "propose_price", 0);
        order.price = (proposed > 0 ? proposed : price.get("base_price").getAsDouble()) - bonusUsed;
        order.bonusUsed = bonusUsed;
        order.idCar = idCar;
        order.advanced = advanced;
        order.message = s(f, "message");
        order.created = LocalDateTime.now();
        mData.orders.put(order.id, order);
        customer.bonus -= bonusUsed;

        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("id_order", String.valueOf(order.id));
        return answer;
    }

    /** How a route point is named in trips: street and house, else the point's name, else the nearest address. */
    private String placeName(String street, String home, String point, double lat, double lng) {
        if (!street.trim().isEmpty()) return (street.trim() + " " + home.trim()).trim();
        if (!point.trim().isEmpty()) return point.trim();
        StandInData.Spot spot = nearestSpot(lat, lng, 0.5);
        if (spot != null) return spot.name.isEmpty() ? spot.street + " " + spot.home : spot.name;
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    /** The "advanced" time of a pre-order, null for an order now; a malformed one is refused. */
    private static String advanced(JsonObject f) throws Refusal {
        String advanced = s(f, "advanced");
        if (advanced.isEmpty()) return null;
        try {
            LocalDateTime.parse(advanced, ADVANCED);
        } catch (DateTimeParseException e) {
            throw new Refusal(2, "wrong pre-order time: " + advanced);
        }
        return advanced;
    }

    /** The customer's own order named by id_order. */
    private StandInData.Order order(JsonObject f) throws Refusal {
        StandInData.Customer customer = customer(f);
        StandInData.Order order = mData.orders.get((int) d(f, "id_order", 0));
        if (order == null || order.idTaxi != idTaxi(service(f)) || !order.phone.equals(customer.phone)) {
            throw new Refusal(2, "unknown order: " + s(f, "id_order"));
        }
        return order;
    }

    private JsonObject cancelOrder(JsonObject f) throws Refusal {
        StandInData.Order order = order(f);
        if (order.status >= 3) throw new Refusal(3, "the order can no longer be cancelled (" + STATUS[order.status] + ")");
        order.status = 5;
        freeCar(order);
        StandInData.Customer customer = customer(f);
        customer.bonus += order.bonusUsed;
        order.bonusUsed = 0;
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("id_order", String.valueOf(order.id));
        return answer;
    }

    private void freeCar(StandInData.Order order) {
        StandInData.Car car = mData.cars.get(order.idCar);
        if (car != null && car.order == order.id) car.order = 0;
    }

    private JsonObject orderStatus(StandInData.Order order) {
        JsonObject service = mData.services.get(order.idTaxi);
        String currency = service.getAsJsonObject("record").get("currency").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("id_order", String.valueOf(order.id));
        answer.addProperty("status", order.status);
        answer.addProperty("price", order.price);
        answer.addProperty("need_pay", order.status == 4 && order.payType == 2 && !order.paid ? 1 : 0);
        answer.addProperty("info", String.format(Locale.US, "%.1f km, %.0f %s", order.km, order.price, currency));
        StandInData.Car car = mData.cars.get(order.idCar);
        String time;
        switch (order.status) {
            case 0:
                time = order.advanced != null ? "Pre-order for " + order.advanced : "Searching for a car";
                break;
            case 1:
                time = String.format(Locale.US, "Arrives in %d min", minutes(service, StandInData.distance(
                        car.lat, car.lng, order.points.get(0)[0], order.points.get(0)[1])));
                break;
            case 2:
                time = "The car is waiting";
                break;
            case 3:
                time = String.format(Locale.US, "On the way, about %d min", minutes(service, order.km));
                break;
            default:
                time = order.status == 4 ? "Trip finished" : "Order cancelled";
                break;
        }
        answer.addProperty("time_arrival", time);
        if (car != null && order.status >= 1 && order.status <= 4) answer.add("driver", driver(car));
        return answer;
    }

    /**
     * The dispatcher's and driver's step: searching -> car assigned (the car asked for, else the
     * nearest free car of the tariff's type, else any free car of the service) -> car arrived
     * (the car at the pick-up point) -> trip -> done (the car at the last point, free again).
     */
    synchronized JsonObject advance(int id) {
        JsonObject answer = new JsonObject();
        StandInData.Order order = mData.orders.get(id);
        try {
            if (order == null) throw new Refusal(2, "unknown order: " + id);
            double[] start = order.points.get(0);
            double[] end = order.points.get(order.points.size() - 1);
            switch (order.status) {
                case 0:
                    StandInData.Car car = order.idCar > 0 ? mData.cars.get(order.idCar) : freeCar(order, true);
                    if (car == null) car = freeCar(order, false);
                    if (car == null || car.order != 0) throw new Refusal(3, order.idCar > 0 ? "the car asked for is busy" : "no free car");
                    car.order = order.id;
                    order.idCar = car.id;
                    break;
                case 1:
                    mData.cars.get(order.idCar).moveTo(start[0], start[1]);
                    break;
                case 2:
                    StandInData.Car driving = mData.cars.get(order.idCar);
                    driving.vector = StandInData.bearing(start[0], start[1], end[0], end[1]);
                    break;
                case 3:
                    mData.cars.get(order.idCar).moveTo(end[0], end[1]);
                    freeCar(order);
                    break;
                default:
                    throw new Refusal(3, "the order is " + STATUS[order.status]);
            }
            order.status++;
            if (order.status == 2) order.arrivedAt = Instant.now();
            if (order.status == 3) order.tripAt = Instant.now();
            if (order.status == 4) order.doneAt = Instant.now();
            answer.addProperty("id_order", String.valueOf(order.id));
            answer.addProperty("status", order.status);
            answer.addProperty("stage", STATUS[order.status]);
        } catch (Refusal r) {
            answer = error(r.code, r.getMessage());
        }
        return answer;
    }

    /** The stored order as the stand-in took it (for tests and a person): what create_order / new_order kept. */
    synchronized JsonObject stored(int id) {
        StandInData.Order order = mData.orders.get(id);
        if (order == null) return error(2, "unknown order: " + id);
        JsonObject answer = new JsonObject();
        answer.addProperty("id_order", order.id);
        answer.addProperty("id_taxi", order.idTaxi);
        JsonArray route = new JsonArray();
        for (int i = 0; i < order.points.size(); i++) {
            JsonObject point = latLng(order.points.get(i)[0], order.points.get(i)[1]);
            point.addProperty("name", order.names.get(i));
            route.add(point);
        }
        answer.add("route", route);
        answer.addProperty("tariff", order.tariff.get("car_type").getAsString());
        answer.addProperty("pay_type", order.payType);
        answer.addProperty("price", order.price);
        answer.addProperty("id_car", order.idCar);
        answer.addProperty("message", order.message);
        answer.addProperty("status", order.status);
        return answer;
    }

    private StandInData.Car freeCar(StandInData.Order order, boolean sameType) {
        StandInData.Car best = null;
        double[] start = order.points.get(0);
        for (StandInData.Car car : mData.cars.values()) {
            if (car.idTaxi != order.idTaxi || car.order != 0) continue;
            if (sameType && !car.carType.equals(order.tariff.get("car_type").getAsString())) continue;
            if (best == null || StandInData.distance(start[0], start[1], car.lat, car.lng)
                    < StandInData.distance(start[0], start[1], best.lat, best.lng)) best = car;
        }
        return best;
    }

    private JsonObject getTrips(JsonObject f) throws Refusal {
        StandInData.Customer customer = customer(f);
        int idTaxi = idTaxi(service(f));
        JsonArray current = new JsonArray();
        JsonArray past = new JsonArray();
        for (StandInData.Order order : mData.orders.values()) {
            if (order.idTaxi != idTaxi || !order.phone.equals(customer.phone)) continue;
            JsonObject trip = new JsonObject();
            trip.addProperty("id_order", String.valueOf(order.id));
            trip.addProperty("date", order.advanced != null ? order.advanced : order.created.format(ADVANCED));
            trip.addProperty("route", String.join(" - ", order.names));
            trip.addProperty("price", String.format(Locale.US, "%.2f", order.price));
            trip.addProperty("status", STATUS[order.status]);
            (order.status >= 4 ? past : current).add(trip);
        }
        JsonObject answer = new JsonObject();
        answer.add("current", current);
        answer.add("past", past);
        return answer;
    }

    private JsonObject rateDriver(JsonObject f) throws Refusal {
        StandInData.Order order = order(f);
        int rating = (int) d(f, "rating", 0);
        if (order.status != 4) throw new Refusal(3, "only a finished trip is rated");
        if (rating < 1 || rating > 5) throw new Refusal(2, "a rating is 1 to 5");
        order.rating = rating;
        order.ratingComment = s(f, "comment");
        return result();
    }

    // ---- payment (billing stand-in: unpaid unless setPaymentAccepted(true)) ----

    /** A test's own call to StandInServer.setPaymentAccepted sets it; nothing else can. */
    private static boolean paymentAccepted() {
        return Boolean.TRUE.equals(System.getProperties().get(StandInServer.PAYMENT_ACCEPTED));
    }

    synchronized JsonObject setSetting(int idTaxi, String name, int value) {
        JsonObject settings = mData.services.get(idTaxi).getAsJsonObject("settings");
        settings.addProperty(name, value);
        return settings;
    }

    private JsonObject orderPayInfo(StandInData.Order order) {
        LocalDateTime created = order.created;
        JsonObject answer = new JsonObject();
        answer.addProperty("id_order", String.valueOf(order.id));
        answer.addProperty("date", created.format(DATE));
        answer.addProperty("time", created.format(TIME));
        answer.addProperty("ride_time", order.tripAt == null ? 0
                : Duration.between(order.tripAt, order.doneAt != null ? order.doneAt : Instant.now()).toMinutes());
        answer.addProperty("waiting_time", order.arrivedAt == null ? 0
                : Duration.between(order.arrivedAt, order.tripAt != null ? order.tripAt : Instant.now()).toMinutes());
        answer.addProperty("length", Math.round(order.km * 10) / 10.0);
        answer.addProperty("price", order.price);
        answer.addProperty("paid", order.paid ? 1 : 0);
        return answer;
    }

    /**
     * pay_order: 0 nothing to pay online, 1 the saved card was charged, 2 no card saved: the
     * gateway's payment page (data.url, paid there through the app's billing stand-in); a decline
     * is refused.
     */
    private JsonObject payOrder(JsonObject f) throws Refusal {
        StandInData.Order order = order(f);
        StandInData.Customer customer = customer(f);
        if (order.status != 4) throw new Refusal(3, "the order is " + STATUS[order.status]);
        JsonObject answer = new JsonObject();
        if (order.paid || order.payType != 2) {
            answer.addProperty("status", 0);
            return answer;
        }
        String idCard = s(f, "id_card");
        JsonObject card = null;
        for (JsonObject c : customer.cards) {
            if (idCard.isEmpty() ? c.get("default").getAsInt() == 1 : c.get("id").getAsString().equals(idCard)) card = c;
        }
        if (card == null && idCard.isEmpty()) {
            JsonObject data = new JsonObject();
            data.addProperty("url", "https://" + mData.services.get(order.idTaxi).getAsJsonObject("record")
                    .get("ip").getAsString() + "/pay/?id_order=" + order.id);
            data.addProperty("method", "GET");
            data.addProperty("body", "");
            answer.addProperty("status", 2);
            answer.add("data", data);
            return answer;
        }
        if (card == null) throw new Refusal(2, "no saved card to charge");
        if (!paymentAccepted()) throw new Refusal(3, "payment declined");
        order.paid = true;
        answer.addProperty("status", 1);
        return answer;
    }

    /** confirm_pay: the gateway's reference of a payment; counts only while payments are accepted. */
    private JsonObject confirmPay(JsonObject f) throws Refusal {
        StandInData.Order order = order(f);
        if (s(f, "reference").isEmpty()) throw new Refusal(2, "no payment reference");
        if (!paymentAccepted()) throw new Refusal(3, "payment declined");
        order.paid = true;
        return result();
    }

    private JsonObject paymentToken(JsonObject f) throws Refusal {
        JsonObject service = service(f);
        customer(f);
        int system = service.getAsJsonObject("settings").get("payment_system").getAsInt();
        if (system <= 0 || system != (int) d(f, "id_pay_sys", 0)) {
            throw new Refusal(2, "no payment system " + s(f, "id_pay_sys") + " at this service");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", "token-" + idTaxi(service) + "-" + system + "-" + (++mTokens));
        return answer;
    }

    private static JsonObject getCards(StandInData.Customer customer) {
        JsonArray cards = new JsonArray();
        for (JsonObject card : customer.cards) cards.add(card);
        JsonObject answer = new JsonObject();
        answer.add("cards", cards);
        return answer;
    }

    private JsonObject addCard(JsonObject f) throws Refusal {
        StandInData.Customer customer = customer(f);
        String number = s(f, "card").replace(" ", "");
        if (number.isEmpty() || s(f, "reference").isEmpty()) throw new Refusal(2, "no card or gateway reference");
        if (number.matches("\\d{10,19}")) {
            number = number.substring(0, 6) + "******" + number.substring(number.length() - 4);
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", ++mData.lastCard);
        card.addProperty("card", number);
        card.addProperty("default", customer.cards.isEmpty() ? 1 : 0);
        customer.cards.add(card);
        JsonObject answer = result();
        answer.addProperty("id", card.get("id").getAsInt());
        return answer;
    }

    private JsonObject manageCard(JsonObject f, boolean delete) throws Refusal {
        StandInData.Customer customer = customer(f);
        JsonObject card = null;
        for (JsonObject c : customer.cards) {
            if (c.get("id").getAsString().equals(s(f, "id_card"))) card = c;
        }
        if (card == null) throw new Refusal(2, "unknown card: " + s(f, "id_card"));
        if (delete) {
            customer.cards.remove(card);
            if (card.get("default").getAsInt() == 1 && !customer.cards.isEmpty()) {
                customer.cards.get(0).addProperty("default", 1);
            }
        } else {
            for (JsonObject c : customer.cards) c.addProperty("default", c == card ? 1 : 0);
        }
        return result();
    }

    // ---- helpers ----

    private static JsonObject result() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("result", true);
        return answer;
    }

    static JsonObject error(int code, String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        answer.addProperty("error_data", text);
        return answer;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject point = new JsonObject();
        point.addProperty("lat", lat);
        point.addProperty("lng", lng);
        return point;
    }

    private static double lat(JsonObject f) throws Refusal {
        double lat = d(f, "lat", Double.NaN);
        if (Double.isNaN(lat)) throw new Refusal(2, "lat missing");
        return lat;
    }

    private static double lng(JsonObject f) throws Refusal {
        double lng = d(f, "lng", Double.NaN);
        if (Double.isNaN(lng)) throw new Refusal(2, "lng missing");
        return lng;
    }

    /** A field as text: "" when absent or not a plain value. */
    static String s(JsonObject f, String key) {
        JsonElement e = f.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    /** A field as a number (text with a decimal comma too); def when absent or not a number. */
    static double d(JsonObject f, String key, double def) {
        try {
            return Double.parseDouble(s(f, key).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A field as a flag: true or 1. */
    static boolean b(JsonObject f, String key) {
        String value = s(f, key);
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
