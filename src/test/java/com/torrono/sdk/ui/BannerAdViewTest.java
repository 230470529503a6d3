/*
 * Tests BannerAdView inside a Robolectric activity. One test binds static content directly. Others
 * load "banner-unit" from a copy of the example data whose refresh_time has been edited, then
 * check refresh timing and how clicks and pause/resume affect it. A refresh is detected by a new
 * adLoader or adContent instance and by counting requests to the ads path. The last test checks
 * bid keys: after a won bid, loading with an unknown key leaves adContent null.
 */
package com.torrono.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import adnetwork.AdNetworkServer;
import app.ad.request.AdLoader;

import com.torrono.sdk.R;
import com.torrono.sdk.response.AdContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    @Test
    public void staticAdShowsItsTextsInTheSmallLayout() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner_size attribute "2" is read by the constructor and shows up as bannerSize 2.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.banner_size, "2").build();
        BannerAdView banner = new BannerAdView(activity, attrs);
        AdContent ad = new AdContent();
        ad.show_type = "static";
        ad.title = "Temple Run";
        ad.desc = "Run for the gold";
        ad.ad_btn = "Play";

        banner.showAd(ad);

        assertEquals(2, banner.bannerSize);
        assertEquals(View.VISIBLE, banner.adContainer.getVisibility());
        assertEquals("Temple Run", banner.titleView.getText().toString());
        assertEquals("Run for the gold", banner.descView.getText().toString());
        assertEquals("Play", banner.buttonView.getText().toString());
        server.stop();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void shownAndRefreshedAfterRefreshTime() throws Exception {
        // The copied data gives the banner a 30 s refresh_time.
        AdNetworkServer server = TestNetwork.start(dataWithBannerRefreshTime(30));
        BannerAdView banner = loadedBannerOnScreen();
        assertEquals("Sample Weather", banner.titleView.getText().toString());

        // The old loader and content are kept to detect a refresh by object identity.
        AdLoader loader = banner.adLoader;
        AdContent first = banner.adContent;
        // At 29 s the loader is unchanged. One more second reaches 30 s, and a new ad arrives,
        // making 2 ad requests: the first load plus one refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertSame(loader, banner.adLoader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestNetwork.await(() -> banner.adContent != first);
        assertEquals(2, adRequests(server));
        server.stop();
    }

    @Test
    public void clickedBannerIsNotRefreshed() throws Exception {
        AdNetworkServer server = TestNetwork.start(dataWithBannerRefreshTime(30));
        BannerAdView banner = loadedBannerOnScreen();

        AdLoader loader = banner.adLoader;
        // After a click, 60 s of virtual time (two refresh periods) must pass with the same
        // loader.
        banner.adContainer.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertSame(loader, banner.adLoader);
        server.stop();
    }

    @Test
    public void resumingKeepsASingleRefreshPending() throws Exception {
        AdNetworkServer server = TestNetwork.start(dataWithBannerRefreshTime(30));
        BannerAdView banner = loadedBannerOnScreen();

        // A pause followed by a resume must leave exactly one refresh pending. After 30 s there
        // are 2 requests, and the half-second wait lets any duplicate arrive before counting.
        banner.pause();
        banner.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestNetwork.await(() -> adRequests(server) >= 2);
        Thread.sleep(500);
        assertEquals(2, adRequests(server));
        server.stop();
    }

    @Test
    public void unknownBidKeyAfterAShownWonBidShowsNoAd() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity);
        activity.setContentView(banner);
        String[] key = {null};
        banner.bidding("bid-unit", (price, k) -> key[0] = k);
        TestNetwork.await(() -> key[0] != null);
        // The key from the bid callback is marked won and then loaded, before the unknown key is
        // tried.
        banner.winBidding(key[0]);
        TestNetwork.await(() -> banner.biddingWon);
        banner.loadAd(key[0]);

        banner.loadAd("no-such-key");

        assertNull(banner.adContent);
        server.stop();
    }

    /**
     * Attaches a banner to a new activity and waits until its first ad content is set.
     */
    private static BannerAdView loadedBannerOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity);
        activity.setContentView(banner);
        banner.setAdUnitId("banner-unit");
        banner.loadAd();
        TestNetwork.await(() -> banner.adContent != null);
        return banner;
    }

    private static long adRequests(AdNetworkServer server) {
        return server.requests.stream().filter(r -> r.path.equals(AdNetworkServer.ADS_PATH)).count();
    }

    /** examples/data copied to a temp folder, its banner ad given a refresh_time. */
    private File dataWithBannerRefreshTime(int seconds) throws Exception {
        Path from = new File("examples/data").toPath();
        Path to = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets a for-each loop walk the stream through its iterator.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(f)) {
                    Files.createDirectories(to.resolve(from.relativize(f)).getParent());
                    Files.copy(f, to.resolve(from.relativize(f)));
                }
            }
        }
        Path banner = to.resolve("ads/banner-unit.json");
        // Only the exact text "refresh_time": 0 is replaced. With different spacing in the JSON
        // nothing changes and the refresh tests time out.
        Files.writeString(banner, Files.readString(banner).replace("\"refresh_time\": 0", "\"refresh_time\": " + seconds));
        return to.toFile();
    }
}
