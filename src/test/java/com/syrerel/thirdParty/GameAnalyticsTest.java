/*
 * Starts the game's activity and sends an event through AdManager. A measurement event listener,
 * registered on the analytics SDK before anything is sent, must then see the event with its value
 * under exam_params. The map is concurrent because the listener may be called from a thread other
 * than the test's.
 */
package com.syrerel.thirdParty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.zalmeto.endlesstemplerun.aha.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import support.TestNetwork;

/** The game's events reach the real Firebase analytics (its own class: Firebase singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class GameAnalyticsTest {

    @Test
    public void sendEventReachesAnalytics() {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions, as Android grants them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Map<String, Bundle> events = new ConcurrentHashMap<>();
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(
                (origin, name, params, time) -> events.put(name, params));
        // The activity is set up before sendEvent, as the engine does when the game starts.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        AdManager.getInstance().sendEvent("level_up", "stage 3");

        TestNetwork.await(() -> events.containsKey("level_up"));
        // The second argument of sendEvent must arrive under the exam_params key of the event's
        // bundle.
        assertEquals("stage 3", events.get("level_up").getString("exam_params"));
    }
}
