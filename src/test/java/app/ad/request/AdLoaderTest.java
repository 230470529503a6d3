/*
 * Loads ads through the public native, rewarded and interstitial classes against a local ad
 * network server and checks what reaches the AdLoadListener. The cases are a JSON native ad with
 * its images cached, a VAST video ad with its progress trackers, bidding with a win notice, an
 * empty unit id refused before any ad request, a reply with no ads, and a server that has stopped.
 * Each test awaits the listener's fields, which the SDK fills from its own threads.
 */
package app.ad.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ad.report.AdBitmapCache;
import adnetwork.AdNetworkServer;

import android.app.Application;

import com.torrono.sdk.builder.InterstitialAd;
import com.torrono.sdk.builder.NativeAd;
import com.torrono.sdk.builder.RewardedAd;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import support.TestNetwork;

/** Loading ads through the public ad classes against the stand-in network. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps the last result of each callback, so the tests can poll these fields instead of
     * blocking.
     */
    static class Listener implements AdLoadListener {
        AdContent ad;
        ErrorCode error;

        @Override
        public void onAdSucLoad(AdContent content) {
            ad = content;
        }

        @Override
        public void onAdFailLoad(ErrorCode code) {
            error = code;
        }
    }

    @Test
    public void jsonAdLoadsWithItsImageAndIcon() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Listener listener = new Listener();
        NativeAd ad = new NativeAd("native-unit", app);
        ad.setAdListener(listener);
        ad.loadAd();
        TestNetwork.await(() -> listener.ad != null);
        assertEquals("Sample Recipes", listener.ad.title);
        // The tracker URL points at the running server with the unit id in its query, so the
        // expected list is built from server.url().
        assertEquals(Collections.singletonList(server.url() + "/track/imp?unit=native-unit"), listener.ad.imp_trackers);
        // Both bitmaps must already be in the shared cache, under the ad's image and icon ids, by
        // the time the success callback fires.
        assertNotNull(AdBitmapCache.bitmapCache.get(listener.ad.imageId));
        assertNotNull(AdBitmapCache.bitmapCache.get(listener.ad.iconId));
        assertTrue(TestNetwork.received(server, "/creatives/native.png"));
        server.stop();
    }

    @Test
    public void vastAdIsParsed() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Listener listener = new Listener();
        RewardedAd ad = new RewardedAd(app);
        ad.setAdUnitId("rewarded-unit");
        ad.setAdListener(listener);
        ad.loadAd();
        TestNetwork.await(() -> listener.ad != null);
        AdContent content = listener.ad;
        String url = server.url();
        assertEquals("Sample Quest", content.title);
        assertEquals(url + "/creatives/landing.html", content.link);
        // Each VAST progress event lands in its own list: start in imp, first quartile in imp2,
        // midpoint in imp5, third quartile in imp7 and complete in impf.
        assertEquals(Collections.singletonList(url + "/track/video?event=start"), content.video.imp_trackers);
        assertEquals(Collections.singletonList(url + "/track/video?event=firstQuartile"), content.video.imp2_trackers);
        assertEquals(Collections.singletonList(url + "/track/video?event=midpoint"), content.video.imp5_trackers);
        assertEquals(Collections.singletonList(url + "/track/video?event=thirdQuartile"), content.video.imp7_trackers);
        assertEquals(Collections.singletonList(url + "/track/video?event=complete"), content.video.impf_trackers);
        // The creative served for this unit must be parsed as landscape.
        assertTrue(content.isLandscape);
        assertTrue(ad.isLoaded());
        server.stop();
    }

    @Test
    public void biddingHandsOverPriceAndKeyAndSendsTheWinNotice() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        // One-element arrays let the lambda store results that the test thread then reads.
        float[] price = {0};
        String[] key = {null};
        InterstitialAd ad = new InterstitialAd(app);
        ad.bidding("bid-unit", (p, k) -> {
            price[0] = p;
            key[0] = k;
        });
        TestNetwork.await(() -> key[0] != null);
        // 1.25 is the price the server's bid reply carries for bid-unit. A delta of 0 demands an
        // exact match.
        assertEquals(1.25f, price[0], 0f);
        // Handing back the key from the bidding callback must make the SDK send the win notice.
        ad.winBidding(key[0]);
        TestNetwork.await(() -> TestNetwork.received(server, "/notice/win?unit=bid-unit"));
        server.stop();
    }

    @Test
    public void emptyUnitIdFailsWithoutAnAdRequest() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Listener listener = new Listener();
        InterstitialAd ad = new InterstitialAd(app);
        ad.setUnitId("");
        ad.setAdListener(listener);
        ad.loadAd();
        // Asserted right after loadAd without waiting, so this error must be delivered
        // synchronously.
        assertEquals(ErrorCode.FLATErrorCodeNoUnitId, listener.error);
        // A log is still uploaded for the refused load, but the ad path must never be requested.
        TestNetwork.await(() -> TestNetwork.received(server, AdNetworkServer.LOG_PATH));
        assertFalse(TestNetwork.received(server, AdNetworkServer.ADS_PATH));
        server.stop();
    }

    @Test
    public void noAdsAndFailedRequestsReachTheListener() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Listener noAds = new Listener();
        InterstitialAd ad = new InterstitialAd(app);
        ad.setUnitId("unit-without-ads");
        ad.setAdListener(noAds);
        ad.loadAd();
        TestNetwork.await(() -> noAds.error != null);
        // The server has no ads for this unit, which must reach the listener as NoAdData. A
        // failure log with format=interstitial follows.
        assertEquals(ErrorCode.FLATErrorCodeNoAdData, noAds.error);
        TestNetwork.await(() -> TestNetwork.logs(server).stream().anyMatch(
                log -> log.contains("result=fail") && log.contains("format=interstitial")));

        // Stopping the server first makes the next load fail at the network. That must reach the
        // listener as FLATErrorUnknown rather than NoAdData.
        server.stop();
        Listener failed = new Listener();
        ad.setAdListener(failed);
        ad.setUnitId("interstitial-unit");
        ad.loadAd();
        TestNetwork.await(() -> failed.error != null);
        assertEquals(ErrorCode.FLATErrorUnknown, failed.error);
    }
}
