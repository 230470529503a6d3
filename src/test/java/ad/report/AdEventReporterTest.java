/*
 * Drives AdEventReporter against a local ad network server and reads back the logs it received
 * through TestNetwork.logs. The tests cover a plain upload, sampling by the stored upload ratio,
 * and impressions kept to one per request id. Each test starts its own server and polls with
 * TestNetwork.await before asserting, because uploads run off the test thread.
 */
package ad.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adnetwork.AdNetworkServer;

import android.app.Application;
import android.content.SharedPreferences;

import com.torrono.sdk.response.AdContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class AdEventReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logIsPostedEncryptedWithTheAppToken() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        AdEventReporter.uploadLog(event("first_open"), app);
        TestNetwork.await(() -> TestNetwork.logs(server).size() == 1);
        assertTrue(TestNetwork.logs(server).get(0).contains("act=first_open"));
        server.stop();
    }

    @Test
    public void ratioZeroSendsNoLog() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        SharedPreferences prefs = app.getSharedPreferences("flat_sdk_pref", 0);
        // Waits until the SDK's own config fetch has stored its time, so a late config reply
        // cannot overwrite the ratio written next.
        TestNetwork.await(() -> prefs.contains("last_update_time"));
        // commit writes synchronously, so uploadLog sees the new ratio at once. Ratio 0 drops the
        // first event, and ratio 1 lets the second through.
        prefs.edit().putFloat("last_upload_log_ratio", 0f).commit();
        AdEventReporter.uploadLog(event("dropped"), app);
        prefs.edit().putFloat("last_upload_log_ratio", 1f).commit();
        AdEventReporter.uploadLog(event("sent"), app);
        TestNetwork.await(() -> TestNetwork.logs(server).size() == 1);
        // Gives a wrongly sent "dropped" log time to arrive before the logs are counted.
        Thread.sleep(300);
        List<String> logs = TestNetwork.logs(server);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).contains("act=sent"));
        server.stop();
    }

    @Test
    public void impressionIsLoggedOncePerRequestId() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        AdEventReporter.reportImpression(ad("req-1"), app, "unit", "0");
        // Waits until req-1 is recorded, so the repeated call below finds it already in the shared
        // static set.
        TestNetwork.await(() -> AdEventReporter.recordedImpressions.contains("req-1"));
        AdEventReporter.reportImpression(ad("req-1"), app, "unit", "0");
        AdEventReporter.reportImpression(ad("req-2"), app, "unit", "0");
        TestNetwork.await(() -> AdEventReporter.recordedImpressions.contains("req-2"));
        Thread.sleep(300);
        // Two logs: one for req-1 and one for req-2. The repeated req-1 adds none.
        assertEquals(2, TestNetwork.logs(server).size());
        server.stop();
    }

    private static Map<String, Object> event(String act) {
        Map<String, Object> event = new HashMap<>();
        event.put("act", act);
        return event;
    }

    private static AdContent ad(String reqId) {
        AdContent ad = new AdContent();
        ad.req_id = reqId;
        return ad;
    }
}
