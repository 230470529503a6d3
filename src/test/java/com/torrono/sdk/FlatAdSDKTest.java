/*
 * Checks the config round trip. The local server serves config.json from a temporary folder. The
 * SDK's own config request stores the upload ratio and the request time in the flat_sdk_pref
 * preferences. A later initialize must send that stored time back as lastupdatetime, which is
 * checked in the bodies the server recorded for the config path.
 */
package com.torrono.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adnetwork.AdNetworkServer;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class FlatAdSDKTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configIsStoredAndItsTimeSentByTheNextInitialize() throws Exception {
        File data = tmp.getRoot();
        // Serves an upload ratio of 0.25. The default of 1 in the read below would show up if the
        // ratio was not stored.
        Files.write(new File(data, "config.json").toPath(), "{\"uploadLogRatio\":0.25}".getBytes());
        AdNetworkServer server = TestNetwork.start(data);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("flat_sdk_pref", 0);
        // The first config request is made by the SDK on its own, before this test calls
        // initialize.
        TestNetwork.await(() -> prefs.contains("last_update_time"));
        assertEquals(0.25f, prefs.getFloat("last_upload_log_ratio", 1f), 0f);
        String time = prefs.getString("last_update_time", "");
        // The stored time is in seconds, so it is compared with the clock divided by 1000, within
        // a minute.
        assertTrue(Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000) < 60);

        FlatAdSDK.initialize(app, "app-1", TestNetwork.APP_TOKEN);
        TestNetwork.await(() -> configBodies(server).size() == 2);
        // The first request has no stored time to send yet.
        assertFalse(configBodies(server).get(0).contains("lastupdatetime"));
        assertTrue(configBodies(server).get(1).contains("lastupdatetime=" + time));
        server.stop();
    }

    private static List<String> configBodies(AdNetworkServer server) {
        // Keeps only requests to the config path, in the order the server recorded them, and
        // returns their bodies.
        return server.requests.stream().filter(r -> r.path.equals(AdNetworkServer.CONFIG_PATH))
                .map(r -> r.body).collect(Collectors.toList());
    }
}
