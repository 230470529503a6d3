/*
 * Checks AdClickTracker's retries. A local HttpServer answers every request with 500 and counts
 * the hits. A report sent to it must be tried exactly three times, and afterwards the key's
 * attempt counter must be back at 1.
 */
package ad.report;

import static org.junit.Assert.assertEquals;

import adnetwork.AdNetworkServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class AdClickTrackerTest {

    @Test
    public void failingTrackerIsTriedThreeTimes() throws Exception {
        AdNetworkServer network = TestNetwork.start();
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the tracker
        // URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            attempts.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Sets the key's counter to 1 before sending, the same value the await below expects once
        // the retries end.
        AdClickTracker.attemptCounts.put("reportImpressions", 1);
        AdClickTracker.sendReport("reportImpressions",
                "http://127.0.0.1:" + failing.getAddress().getPort() + "/imp", null);
        // The third failure resets the key's counter to 1: no further try.
        TestNetwork.await(() -> attempts.get() == 3 && AdClickTracker.attemptCounts.get("reportImpressions") == 1);
        // Waits past the third attempt, so that any fourth try would be counted before the
        // assertion.
        Thread.sleep(300);
        assertEquals(3, attempts.get());
        failing.stop(0);
        network.stop();
    }
}
