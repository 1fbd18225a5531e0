package org.ta.easy.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TAXI SERVER STAND-IN (not the taxi company's server, which can't be had here): the JDK's own
 * HTTP server on loopback only, HTTP on 127.0.0.1:80 for the app's http:// service URLs (GET
 * commands, promo, photos) and HTTPS on 127.0.0.1:443 for its https:// ones (JSON POST commands,
 * the service list host taxi-list.example, pointed here by the hosts file stubs/server/hosts).
 * The services' "ip" in stubs/server/data.json is "127.0.0.1", so one host answers both schemes
 * as the company's host would. The TLS key is the keystore in the system property stub.keystore
 * (default target/stub-server.p12, password "changeit"), made by keytool at build time; the data
 * file is the property stub.data (default stubs/server/data.json). Answers: TaxiApi.
 * <p>
 * Control, as dispatcher, driver and billing would: advanceOrder(id) or
 * GET http://127.0.0.1/stub/advance?order=ID moves an order on one stage; order(id) or
 * GET http://127.0.0.1/stub/order?id=ID reads an order as stored; only a test's own call to
 * setPaymentAccepted(b) makes card payments accepted (declined by default). start() is idempotent in a JVM, across Robolectric's class loaders and across
 * processes: a port already held by a running stand-in is reused.
 */
public final class StandInServer {

    private static final String HOST = "127.0.0.1";
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    private static final String PASSWORD = "changeit";
    /** Keys in the JVM's system properties, shared by every class loader that loads this class. */
    private static final String RUNNING = "org.ta.easy.stubs.server.running";
    static final String PAYMENT_ACCEPTED = "org.ta.easy.stubs.server.paymentAccepted";
    private static final String LOCK = "org.ta.easy.stubs.server.lock";

    private StandInServer() {
    }

    /**
     * Starts the stand-in unless it already runs (in this JVM or another process on the same
     * ports).
     *
     * @throws IllegalStateException when it can't start: data file or keystore missing, or the
     *                               ports held by something else
     */
    public static void start() {
        System.getProperties().putIfAbsent(LOCK, new Object());
        synchronized (System.getProperties().get(LOCK)) {
            if (System.getProperty(RUNNING) != null) return;
            try {
                launch();
            } catch (BindException e) {
                if (control("ping", "") == null) {
                    throw new IllegalStateException("ports " + HTTP_PORT + "/" + HTTPS_PORT + " of " + HOST
                            + " are held by something other than the stand-in", e);
                }
                System.setProperty(RUNNING, "elsewhere");
                return;
            } catch (Exception e) {
                throw new IllegalStateException("the server stand-in can't start: " + e, e);
            }
            System.setProperty(RUNNING, "here");
        }
    }

    /**
     * Moves the order on one stage (searching, car assigned, car arrived, trip, done).
     *
     * @return the order's new status code
     * @throws IllegalStateException with the stand-in's reason when it can't move on
     */
    public static int advanceOrder(int id) {
        start();
        JsonObject answer = control("advance", "order=" + id);
        if (answer == null || !answer.has("status")) {
            throw new IllegalStateException("advance " + id + ": " + (answer == null ? "no answer" : answer.get("error_data")));
        }
        return answer.get("status").getAsInt();
    }

    /**
     * The order as the stand-in stored it: {"id_order","id_taxi","route":[{"lat","lng","name"}],"tariff" (car
     * type),"pay_type","price","id_car","message","status"}.
     *
     * @throws IllegalStateException with the stand-in's reason for an unknown order
     */
    public static JsonObject order(int id) {
        start();
        JsonObject answer = control("order", "id=" + id);
        if (answer == null || !answer.has("route")) {
            throw new IllegalStateException("order " + id + ": " + (answer == null ? "no answer" : answer.get("error_data")));
        }
        return answer;
    }

    /**
     * Card payments of the stand-in in this JVM: declined (false, the default) or accepted (true). For a test's
     * own call only; no request can set it.
     */
    public static void setPaymentAccepted(boolean accepted) {
        // a Boolean, not a String: no -D setting of a start can make it
        System.getProperties().put(PAYMENT_ACCEPTED, accepted);
    }

    /**
     * A number of a service's settings (payment_system, map_type), given out by its settings and followed by its
     * answers until set again. For tests.
     */
    public static void setSetting(int idTaxi, String name, int value) {
        start();
        if (control("setting", "id_taxi=" + idTaxi + "&name=" + name + "&value=" + value) == null) {
            throw new IllegalStateException("the stand-in did not take the setting " + name);
        }
    }

    /** For a person: starts the stand-in and keeps it running. */
    public static void main(String[] args) throws InterruptedException {
        start();
        if (System.getProperty(RUNNING).equals("elsewhere")) {
            System.out.println("The taxi server stand-in already runs on " + HOST + ".");
            return;
        }
        System.out.println("Taxi server stand-in on http://" + HOST + ":" + HTTP_PORT + " and https://" + HOST + ":"
                + HTTPS_PORT + " (also https://taxi-list.example with the hosts file stubs/server/hosts).");
        System.out.println("Move an order on: curl 'http://" + HOST + "/stub/advance?order=ID'");
        System.out.println("Stop: Ctrl+C");
        Thread.currentThread().join();
    }

    private static void launch() throws Exception {
        StandInData data = new StandInData(System.getProperty("stub.data", "stubs/server/data.json"));
        SSLContext ssl = sslContext(System.getProperty("stub.keystore", "target/stub-server.p12"));
        TaxiApi api = new TaxiApi(data);
        Set<String> images = images(data);
        InetAddress loopback = InetAddress.getByName(HOST);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", exchange -> handle(exchange, api, images));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in");
                thread.setDaemon(true);
                return thread;
            }));
        }
        // Started from a daemon thread, so the servers' own threads are daemons too and a test
        // JVM ends when its tests do; main() keeps a person's JVM up itself.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        }, "stand-in start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The image paths the data names (cars' and drivers' photos, tariffs' pictures). */
    private static Set<String> images(StandInData data) {
        Set<String> images = new HashSet<>();
        for (StandInData.Car car : data.cars.values()) {
            images.add(car.info.get("image_car").getAsString());
            images.add(car.info.get("image_driver").getAsString());
        }
        for (JsonObject service : data.services.values()) {
            for (JsonElement tariff : service.getAsJsonObject("tariffs").getAsJsonArray("tariffs")) {
                images.add(tariff.getAsJsonObject().get("img").getAsString());
            }
        }
        return images;
    }

    private static void handle(HttpExchange exchange, TaxiApi api, Set<String> images) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject fields = fields(exchange);
            JsonObject answer;
            switch (path) {
                case "/taxi/client_app/get_taxi_light.php":
                    answer = api.command(fields);
                    break;
                case "/taxi_list/taxi_list_service.php":
                    if (!TaxiApi.s(fields, "get_taxi_list").equals("1")) {
                        send(exchange, 404, "text/plain", "get_taxi_list=1 expected".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    answer = api.taxiList(fields.has("lat") ? TaxiApi.s(fields, "lat") : null,
                            fields.has("lng") ? TaxiApi.s(fields, "lng") : null);
                    break;
                case "/taxi/bonus/":
                    answer = api.promo(TaxiApi.s(fields, "promo"), TaxiApi.s(fields, "id_taxi"));
                    break;
                case "/stub/advance":
                    answer = api.advance((int) TaxiApi.d(fields, "order", 0));
                    break;
                case "/stub/order":
                    answer = api.stored((int) TaxiApi.d(fields, "id", 0));
                    break;
                case "/stub/setting":
                    answer = api.setSetting((int) TaxiApi.d(fields, "id_taxi", 0), TaxiApi.s(fields, "name"),
                            (int) TaxiApi.d(fields, "value", 0));
                    break;
                case "/stub/ping":
                    answer = new JsonObject();
                    answer.addProperty("stand_in", true);
                    break;
                default:
                    if (images.contains(path)) {
                        send(exchange, 200, "image/png", image(path));
                    } else {
                        send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The request's fields: its query parameters and its body (a JSON object, or form fields),
     * PHP-style names kept as arrays: a[]=1&a[]=2 gives "a":["1","2"], r[0][lat]=1 gives
     * "r":[{"lat":"1"}].
     */
    private static JsonObject fields(HttpExchange exchange) throws IOException {
        JsonObject fields = new JsonObject();
        addForm(fields, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            for (String key : json.keySet()) fields.add(key, json.get(key));
        } else if (!text.isEmpty()) {
            addForm(fields, text);
        }
        return fields;
    }

    private static void addForm(JsonObject fields, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int bracket = key.indexOf('[');
            if (bracket < 0) {
                fields.addProperty(key, value);
                continue;
            }
            String name = key.substring(0, bracket);
            String[] parts = key.substring(bracket + 1, key.length() - 1).split("\\]\\[", -1);
            JsonArray array = fields.has(name) && fields.get(name).isJsonArray() ? fields.getAsJsonArray(name) : new JsonArray();
            fields.add(name, array);
            if (parts.length == 1 && parts[0].isEmpty()) {
                array.add(value);
            } else if (parts.length == 2 && parts[0].matches("\\d{1,3}")) {
                int index = Integer.parseInt(parts[0]);
                while (array.size() <= index) array.add(new JsonObject());
                array.get(index).getAsJsonObject().addProperty(parts[1], value);
            }
        }
    }

    /** A plain picture for an image path the data names: a square in a colour of its own. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One control call to the running stand-in (in this JVM or not); null when none answers. */
    private static JsonObject control(String action, String query) {
        try {
            URL url = new URL("http://" + HOST + ":" + HTTP_PORT + "/stub/" + action + "?" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
