/*
 * Runs DnsManager against a real DNS server on loopback and checks what each callback receives. A
 * dnsmasq process, started once per class on a free port, serves three TXT strings of the form
 * key|url under one name, and the dns.server property points lookups at it. Before each test,
 * reflection clears DnsManager's static instance and cache, so no test sees another's refresh.
 * Each test asks for urls through a recording callback, then drains the queued lookups and the
 * main looper before checking the recorded answers in order.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DnsManager against Debian's dnsmasq on loopback, serving the TXT records of txt-records.example.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * The url the tests expect before any record was read; the next two are what the record
     * serves.
     */
    private static final String DEFAULT_API_URL = "http://www.portal.example/gestion/api/v1";
    private static final String DNS_API_URL = "http://api.dns.example/v2";
    private static final String SHOP_URL = "http://shop.example/";

    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released at once for dnsmasq
        // to take.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The empty config file and the no-resolv and no-hosts options leave only these TXT
        // strings to answer; emptyUrl has nothing after the bar.
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
                "--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv",
                "--no-hosts", "--pid-file=",
                "--txt-record=txt-records.example,serverAPIUrl|" + DNS_API_URL,
                "--txt-record=txt-records.example,shopUrl|" + SHOP_URL,
                "--txt-record=txt-records.example,emptyUrl|")
                .inheritIO().start();
        // Set before any lookup, so the resolver configuration reads this server.
        System.setProperty("dns.server", "127.0.0.1:" + port);
        // Polls the TCP port, which the lookups use, up to 51 times, 100 ms apart, rethrowing the
        // last failure if dnsmasq never listens.
        for (int i = 0; ; i++) {
            try (Socket listening = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsmasq.destroy();
    }

    /** Every test starts from the default urls of a new DnsManager. */
    @Before
    public void newDnsManager() throws Exception {
        // Setting instance to null makes the next getInstance build a new manager.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    @Test
    public void knownUrlIsGivenAtOnceFromMemoryAndOnlyOnce() throws Exception {
        // The default url comes back synchronously, and the refresh must not answer the same
        // caller a second time.
        Calls calls = find(DnsManager.SERVER_API_URL);
        assertEquals(Arrays.asList(DEFAULT_API_URL), calls);
        finishRefresh();
        assertEquals(Arrays.asList(DEFAULT_API_URL), calls);
    }

    @Test
    public void urlOfTheDnsRecordIsLookedUpAndItsUrlsUpdateMemory() throws Exception {
        // A key without a default gets no answer until the record was read.
        Calls calls = find("shopUrl");
        assertTrue(calls.isEmpty());
        finishRefresh();
        assertEquals(Arrays.asList(SHOP_URL), calls);

        // The record's url now replaces the built-in default.
        assertEquals(Arrays.asList(DNS_API_URL), find(DnsManager.SERVER_API_URL));
        // A key of the record without url is stored empty
        assertEquals(Arrays.asList(""), find("emptyUrl"));
        // A default url that the record lacks stays
        assertEquals(Arrays.asList("http://www.portal.example/"), find(DnsManager.SERVER_URL));
        finishRefresh();
    }

    @Test
    public void urlThatCantBeFoundGivesAnErrorAndKeepsMemory() throws Exception {
        // Both keys are still pending here; each gets a -2 error once the record was read.
        Calls unknown = find("unknownUrl");
        Calls empty = find("emptyUrl");
        finishRefresh();
        assertEquals(Arrays.asList(missingUrl("unknownUrl")), unknown);
        assertEquals(Arrays.asList(missingUrl("emptyUrl")), empty);

        // With no active network, NetworkUtils reports offline, and a -1 error is expected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Calls offline = find("unknownUrl");
        finishRefresh();
        assertEquals(Arrays.asList("error -1: " + context.getString(R.string.networking_noInternet_message)),
                offline);

        // The failed lookups left the default url in place.
        assertEquals(Arrays.asList(DEFAULT_API_URL), find(DnsManager.SERVER_API_URL));
        finishRefresh();
    }

    private String missingUrl(String key) {
        return "error -2: " + context.getString(R.string.dns_missing_url, key, "txt-records.example");
    }

    private Calls find(String key) {
        Calls calls = new Calls();
        DnsManager.getInstance().findUrlFromDns(context, key, calls);
        return calls;
    }

    /** Waits for the lookups under way, which run one after another, then runs their callbacks. */
    private static void finishRefresh() throws InterruptedException {
        // The marker task runs only after every lookup queued before it on the serial executor;
        // the latch fails the test after 60 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Runs the callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What DnsManager gave a caller, in order. */
    private static class Calls extends ArrayList<String> implements GetUrlCallback {

        @Override
        public void onUrlFound(String url) {
            add(url);
        }

        @Override
        public void onError(String message, int code) {
            // Errors are recorded as text with their code, so a whole list compares with one
            // assertEquals.
            add("error " + code + ": " + message);
        }
    }
}
