/*
 * Checks that tracker URLs reach the network without loading any ad. The tests build AdContent by
 * hand with trackers pointing at the local server, call BannerAdView.reportImpressions or
 * MediaView.loadAd directly and poll the server's request list. The video tests register media
 * info for the content's URL, so ShadowMediaPlayer plays a video of known length and the test
 * fires the surface callbacks itself.
 */
package com.torrono.sdk.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetworkServer;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.torrono.sdk.response.AdContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import support.TestNetwork;

/** Impression and video progress trackers reaching the ad network. */
@RunWith(RobolectricTestRunner.class)
public class AdTrackersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void impressionTrackersAreSent() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        AdContent ad = new AdContent();
        // A single absolute URL; received matches it as a substring of the request's path plus
        // query.
        ad.imp_trackers = Collections.singletonList(server.url() + "/track/imp?unit=banner");
        new BannerAdView(app).reportImpressions(ad);
        TestNetwork.await(() -> TestNetwork.received(server, "/track/imp?unit=banner"));
        server.stop();
    }

    @Test
    public void videoStartAndProgressTrackersAreSent() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        AdContent ad = new AdContent();
        ad.proxyUrl = server.url() + "/creatives/video.mp4";
        // Each progress stage gets one URL, told apart only by its event query value.
        ad.video.imp_trackers = tracker(server, "start");
        ad.video.imp2_trackers = tracker(server, "q1");
        ad.video.imp5_trackers = tracker(server, "mid");
        ad.video.imp7_trackers = tracker(server, "q3");
        ad.video.impf_trackers = tracker(server, "end");
        // MediaInfo(10_000, 0) is a 10 s video with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ad.proxyUrl), null),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        MediaView view = new MediaView(app);
        view.loadAd(ad, "unit", false, null);
        view.videoView.surfaceCallback.surfaceCreated(view.videoView.getHolder());
        // 22 steps of 500 ms give 11 s of virtual time, past the 10 s end, so even the "end"
        // tracker fires.
        for (int i = 0; i < 22; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        for (String event : new String[] {"start", "q1", "mid", "q3", "end"}) {
            TestNetwork.await(() -> TestNetwork.received(server, "/track/video?event=" + event));
        }
        server.stop();
    }

    @Test
    public void videoStartsWhenItsSurfaceChangesBeforeItIsPrepared() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        AdContent ad = new AdContent();
        ad.proxyUrl = server.url() + "/creatives/video.mp4";
        // A 100 ms preparation delay means surfaceChanged arrives while the player is still
        // preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ad.proxyUrl), null),
                new ShadowMediaPlayer.MediaInfo(10_000, 100));
        // The player's state machine forbids seeking or starting before it is prepared.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // ASSERT makes any start or seek before preparation throw, so this test fails if the view
        // acts on surfaceChanged too early.
        MediaView view = new MediaView(app);
        view.loadAd(ad, "unit", false, null);
        SurfaceHolder holder = view.videoView.getHolder();
        view.videoView.surfaceCallback.surfaceCreated(holder);
        view.videoView.surfaceCallback.surfaceChanged(holder, 0, 320, 240);
        // One second covers the 100 ms preparation, after which the player must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.videoView.mediaPlayer.isPlaying());
        server.stop();
    }

    private static List<String> tracker(AdNetworkServer server, String event) {
        return Collections.singletonList(server.url() + "/track/video?event=" + event);
    }
}
