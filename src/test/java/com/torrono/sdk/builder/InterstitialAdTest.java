/*
 * Robolectric tests drive InterstitialAd against the local ad network that TestNetwork starts in
 * setUp and tearDown stops after each test. Each load-and-show test loads "interstitial-unit" and
 * waits on the main looper until isLoaded. It then calls showAd and builds the
 * InterstitialAdActivity from the intent Robolectric recorded. The tests check the bound texts and
 * image, the back-button countdown, how many impressions reach the server, and the error log for a
 * show before load. Load results go into the shared calls list through the listener set in setUp,
 * so a test can assert that nothing was reported.
 */
package com.torrono.sdk.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import adnetwork.AdNetworkServer;

import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;
import com.torrono.sdk.ui.InterstitialAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each load callback adds one entry, in order: "loaded <title>" or "failed <code>". It stays
     * empty when neither callback runs.
     */
    private final List<String> calls = new ArrayList<>();
    private AdNetworkServer server;
    private InterstitialAd ad;

    @Before
    public void setUp() throws Exception {
        server = TestNetwork.start();
        ad = new InterstitialAd(app);
        ad.setAdListener(new AdLoadListener() {
            // A null content is written as "loaded null" instead of throwing inside the listener.
            public void onAdSucLoad(AdContent content) { calls.add("loaded " + (content == null ? null : content.title)); }
            public void onAdFailLoad(ErrorCode code) { calls.add("failed " + code); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shownInItsActivityAndClosedOnlyAfterItsCountdown() throws Exception {
        ad.setUnitId("interstitial-unit");
        ad.setAdShowListener(new AdShowListener() {
            public void onAdClosed() { calls.add("closed"); }
        });
        ad.loadAd();
        TestNetwork.await(ad::isLoaded);
        ad.showAd(app);

        // showAd only records the launch intent, so the test builds and sets up the activity from
        // that intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
        assertEquals("Sample Puzzle", activity.adView.smallTitle.getText().toString());
        assertEquals("A calm puzzle game for short breaks.", activity.adView.smallDesc.getText().toString());
        assertEquals("Install", activity.adView.adButton.getText().toString());
        assertNotNull(((BitmapDrawable) activity.adView.smallMedia.imageView.getDrawable()).getBitmap());

        // A back press before the countdown ends must leave the activity open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Running 4 s of the main looper's virtual clock lets the countdown end and show the close
        // button. The second back press then finishes the activity and fires onAdClosed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, activity.adView.closeButton.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(calls.contains("closed"));
    }

    @Test
    public void reattachedAdReportsItsImpressionOnce() throws Exception {
        ad.setUnitId("interstitial-unit");
        ad.loadAd();
        TestNetwork.await(ad::isLoaded);
        ad.showAd(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();

        // Removing the ad view and adding it back to the same parent attaches it twice, yet the
        // server must count exactly one impression for the unit.
        ViewGroup parent = (ViewGroup) activity.adView.getParent();
        parent.removeView(activity.adView);
        parent.addView(activity.adView);
        TestNetwork.await(() -> TestNetwork.received(server, "/track/imp?unit=interstitial-unit"));
        // The half second gives any second impression request time to reach the server before the
        // count is taken.
        Thread.sleep(500);
        assertEquals(1, server.requests.stream()
                .filter(r -> r.path.equals("/track/imp") && "unit=interstitial-unit".equals(r.query)).count());
    }

    @Test
    public void showingBeforeLoadReportsNotReadyAndStartsNothing() throws Exception {
        ad.setUnitId("interstitial-unit");
        // loadAd is never called, so showAd must start no activity and send an event log
        // containing errmsg with the not-ready code.
        ad.showAd(app);

        assertNull(shadowOf(app).getNextStartedActivity());
        TestNetwork.await(() -> TestNetwork.logs(server).stream().anyMatch(
                log -> log.contains("errmsg=" + ErrorCode.FLATErrorCodeAdNotReady.getCode())));
    }

    @Test
    public void unknownBidKeyShowsNothing() throws Exception {
        List<String> keys = new ArrayList<>();
        // Bidding hands back a key through the callback; any key is enough to know the bid round
        // finished.
        ad.bidding("bid-unit", (price, key) -> keys.add(key));
        TestNetwork.await(() -> !keys.isEmpty());

        ad.loadAd("no-such-key");
        // Idling runs any posted work, so a listener call or activity start would already have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(calls.isEmpty());
    }
}
