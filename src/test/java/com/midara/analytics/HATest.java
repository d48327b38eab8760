package com.midara.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.midara.UnityExample;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Tests HA against a local HttpServer and Robolectric's shadows. Each test gets a fresh activity
 * and a server with three paths: /echo reflects the request back, /fail answers 500, and /hold
 * blocks until released. The HTTP tests check how doHttpsRequest encodes parameters, headers and
 * payload and how it maps failures. The device-info test runs through UnityExample's worker-thread
 * helper, and the network test feeds NetworkInfo states into the shadow ConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HATest {
    /**
     * Passed where a request has no parameters or no headers.
     */
    private static final String[] NONE = new String[0];

    private Activity activity;
    private HttpServer server;
    /**
     * held opens once /hold is entered, so a test knows the request has reached the server.
     * release lets that handler finish, and tearDown opens it so no handler thread stays blocked.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HA.SetActivity(activity);
        // The URL's authority is the bare endpoint, so the server is on the protocol's port.
        server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        // A thread pool keeps a /hold exchange waiting on release from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            // The reply is the method, raw query, X-Test header and body, separated by spaces, and
            // a missing query or header prints as null. For example, a GET with a=1 2, X-Test t
            // and no body gives "GET a=1%202 t ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/hold", exchange -> {
            held.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {}
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void fillDeviceInfoGivesTheFieldsInOrderAndTheSameAbisTwice() throws Exception {
        String[] first = UnityExample.fillDeviceInfo();
        // A second call checks that slot 16 comes out the same when the method is repeated.
        String[] second = UnityExample.fillDeviceInfo();

        assertEquals(18, first.length);
        assertEquals("0.11.1", first[0]);
        assertEquals(activity.getPackageName(), first[13]);
        assertEquals("", first[7]);
        assertFalse(first[9].isEmpty());
        assertEquals(String.join("|", Build.SUPPORTED_ABIS), second[16]);
        assertEquals(first[16], second[16]);
    }

    @Test
    public void getSendsParamsAndHeaders() {
        String[] reply = HA.doHttpsRequest("localhost", "echo", "http", new String[]{"a", "1 2"}, new String[]{"X-Test", "t"}, null);
        // The space in "1 2" is sent as %20, not +. The null body makes the request a GET with an
        // empty body, hence the trailing space.
        assertArrayEquals(new String[]{"200", "GET a=1%202 t "}, reply);
    }

    @Test
    public void postSendsThePayloadAndReadsTheReplyWhole() {
        // The reply's "é" takes bytes 127 and 128, across the reader's 128-byte chunks.
        String body = new String(new char[112]).replace('\0', 'x') + "é";
        // The reply prefix "POST null null " is 15 bytes, and with the 112 x's that is what places
        // é across the chunk boundary. A non-null payload makes the request a POST.
        String[] reply = HA.doHttpsRequest("localhost", "echo", "http", NONE, NONE, body.getBytes());
        assertArrayEquals(new String[]{"200", "POST null null " + body}, reply);
    }

    @Test
    public void anErrorStatusGives404AndNoBody() {
        // The server's 500 comes back as "404" with an empty body, the same reply the ended /hold
        // request gets below.
        assertArrayEquals(new String[]{"404", ""}, HA.doHttpsRequest("localhost", "fail", "http", NONE, NONE, null));
    }

    @Test
    public void terminateAllEndsAWaitingRequestAtOnce() throws Exception {
        AtomicReference<String[]> reply = new AtomicReference<>();
        Thread caller = new Thread(() -> reply.set(HA.doHttpsRequest("localhost", "hold", "http", NONE, NONE, null)));
        long start = System.nanoTime();
        caller.start();
        // Waiting for held makes sure the request is open before terminateAll runs. Called
        // earlier, terminateAll could run before there is anything to end.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        HA.terminateAll();
        caller.join(10000);

        assertArrayEquals(new String[]{"404", ""}, reply.get());
        // The 10-second bound is well under the handler's 30-second wait, so a pass means
        // terminateAll ended the request, not the server.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    public void connectionStatusIsNoneMobileOrWifiFirst() {
        // Wi-Fi is checked before mobile. Neither connected gives 0, mobile alone gives 2, and
        // both connected give 1.
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertEquals(0, HA.connectionStatus());

        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(2, HA.connectionStatus());

        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(1, HA.connectionStatus());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are detailed state, type, subtype 0, available flag, and state. Both
        // states follow connected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
