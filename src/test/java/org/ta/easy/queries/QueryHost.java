/*
 * Gives query tests two tools. One is a loopback HttpServer that records every request's path and
 * query and answers all of them with one fixed status and body. The other is useService, which
 * installs a TaxiService and its customer the way choosing a service does. takeAllHosts writes an
 * OkHttpClient into the static field from AppHost.clientField, so every app query is rerouted to
 * this server. close stops the server and writes null back, so try-with-resources undoes both.
 */
package org.ta.easy.queries;

import android.content.ContentValues;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.AppHost;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;

/**
 * Test helper: a current service and customer as the service list makes them, and a loopback server answering
 * every request with one code and body, for the hosts and error paths the server stand-in does not serve.
 */
public final class QueryHost implements Closeable {

    /** Path and query of every request the loopback server got. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Bound to port 0, so the system picks a free port, which address() and takeAllHosts read
     * back.
     */
    private final HttpServer mServer;

    public QueryHost(final int code, final String body) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // Recorded before answering, so once the app's callback has run the test can read the
            // request. The list is copy-on-write because the handler thread writes while the test
            // thread reads.
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count. With com.sun's HttpServer a length of 0, as for
            // an empty body, means chunked transfer.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
    }

    public String address() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Sends every query of the app to the loopback server, whatever host its url names. */
    public QueryHost takeAllHosts() throws Exception {
        final int port = mServer.getAddress().getPort();
        setClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build());
        return this;
    }

    @Override
    public void close() {
        mServer.stop(0);
        // Nulling the field removes the redirect, so later queries use their real hosts again.
        setClient(null);
    }

    private static void setClient(OkHttpClient client) {
        try {
            // The field is static, hence the null target; a reflection failure becomes an
            // AssertionError that fails the test.
            AppHost.clientField().set(null, client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the service current with the stand-in's customer of it, as choosing it in the list does. */
    public static TaxiService useService(int id, String ip, String version) throws Exception {
        // A minimal service JSON is enough for changeTaxi. The version string set next decides
        // which request form the queries use, and the customer row reuses the service id as its id
        // before being read back and made current.
        TaxiService.getInstance().changeTaxi(new TaxiService(new JSONObject().put("id_taxi", id).put("ip", ip)
                .put("name", "Taxi").put("city", "Mykolaiv").put("country", "Ukraine")));
        TaxiService.getInstance().setApi(version);
        ContentValues customer = new ContentValues();
        customer.put(UserTable.Columns.ID, id);
        customer.put(UserTable.Columns.PHONE, "+380501234567");
        BaseHelper helper = new BaseHelper(RuntimeEnvironment.getApplication());
        helper.addCustomer(customer);
        Customer.getInstance().changeClient(helper.getCustomer(id));
        return TaxiService.getInstance();
    }
}
