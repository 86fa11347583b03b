package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of DnsManager, as the rest of the app is: prints the url of each key of -Dkeys.
 * Robolectric is the Android host; -Ddns.server points dnsjava at the DNS server.
 * Run it with: mvn -q test -Dtest=DnsManagerExample -Dkeys=serverAPIUrl,shopUrl -Ddns.server=127.0.0.1:5354
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    private int answers;

    @Test
    public void printUrls() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        String[] keys = System.getProperty("keys", DnsManager.SERVER_API_URL).split(",");
        for (final String key : keys) {
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + " -> " + url);
                    answers++;
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + " -> error " + code + ": " + message);
                    answers++;
                }
            });
        }
        // The host's main loop, until every key was answered
        long end = System.currentTimeMillis() + 180_000;
        while (answers < keys.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
