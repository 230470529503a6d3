/*
 * Checks what a click does. A banner showing a static ad must start an ACTION_VIEW intent for a
 * web link, a market link or its deep link, and must hit that ad's click tracker. An
 * AdClickHandler must log its clicks with its own creative type even after another handler is
 * created. Started intents come from the Robolectric shadow activity; tracker hits and logs come
 * from the local server.
 */
package ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import adnetwork.AdNetworkServer;

import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.BannerAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class AdClickHandlerTest {

    @Test
    public void clickOpensBrowserMarketOrDeeplinkAndSendsItsClickTrackers() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.url() + "/creatives/landing.html";
        String market = "market://details?id=com.example.puzzle";

        // A plain web link is opened as it is.
        assertEquals(Uri.parse(page), click(activity, server, page, null, "browser").getData());
        assertEquals(Uri.parse(market), click(activity, server, market, null, "market").getData());
        // With a deep link present, the intent carries the deep link instead of the page and is
        // pinned to the app_bundle package.
        Intent deepLink = click(activity, server, page, "puzzle://level/1", "deeplink");
        assertEquals(Uri.parse("puzzle://level/1"), deepLink.getData());
        assertEquals("com.example.puzzle", deepLink.getPackage());
        // Each tracker URL carries its own via value, so all three clicks must have reached the
        // server separately.
        for (String via : new String[] {"browser", "market", "deeplink"}) {
            TestNetwork.await(() -> TestNetwork.received(server, "/track/click?via=" + via));
        }
        server.stop();
    }

    @Test
    public void eachHandlerReportsItsOwnPlacement() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdContent ad = new AdContent();
        ad.link = server.url() + "/creatives/landing.html";
        AdClickHandler videoClicks = new AdClickHandler(activity, "1", "native");
        // A second handler is made after the first, with type 0 and a banner placement. The click
        // log must still carry creative_type=1, so building this handler must not change what the
        // first one reports.
        new AdClickHandler(activity, "0", "banner");

        videoClicks.handleClick(ad, null);

        TestNetwork.await(() -> TestNetwork.logs(server).stream().anyMatch(log -> log.contains("act=click")));
        assertTrue(TestNetwork.logs(server).stream().anyMatch(log -> log.contains("act=click") && log.contains("creative_type=1")));
        server.stop();
    }

    /** Clicks a banner showing an ad with this link and deep link; returns what the click started. */
    private static Intent click(Activity activity, AdNetworkServer server, String link, String deepLink, String via) {
        AdContent ad = new AdContent();
        ad.show_type = "static";
        ad.link = link;
        ad.deep_link = deepLink;
        ad.app_bundle = "com.example.puzzle";
        ad.click_trackers = Collections.singletonList(server.url() + "/track/click?via=" + via);
        BannerAdView banner = new BannerAdView(activity);
        banner.showAd(ad);
        // Clicks the container the banner shows the ad in, as a tap would.
        banner.adContainer.performClick();
        // getNextStartedActivity removes the intent it returns, so each call to click sees only
        // its own.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }
}
