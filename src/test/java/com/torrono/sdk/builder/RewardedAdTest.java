/*
 * Tests RewardedAd end to end through its portrait and landscape activities. showRewardedVideo
 * starts the server, loads and shows the ad, and builds the activity class that showAd chose. It
 * also gives the video a fixed 5 s length, reports the activity as the top task and fires
 * surfaceCreated so playback begins. The callback counts rewards and records closing in the two
 * array fields. Each test then advances the main looper's virtual clock to drive the countdown and
 * checks the reward count, the reward notice on the server and whether back finishes the activity.
 */
package com.torrono.sdk.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import ad.view.RewardAdView;
import adnetwork.AdNetworkServer;

import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.ui.MediaView;
import com.torrono.sdk.ui.RewardedActivity;
import com.torrono.sdk.ui.RewardedLanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Collections;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted by onUserEarnedReward: exactly 1 after a full countdown, 0 when the ad is closed
     * early or its activity is stopped.
     */
    private final int[] rewards = {0};
    private final boolean[] closed = {false};
    private AdNetworkServer server;
    /**
     * Kept so the landscape test can fire surfaceDestroyed on the same holder's callbacks.
     */
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    /** Loads the stand-in's rewarded ad, shows it and lets its video start playing as Android would. */
    private <T extends Activity> ActivityController<T> showRewardedVideo(Class<T> activityClass) throws Exception {
        // The server is started here rather than in a @Before, so stopServer depends on every test
        // calling this helper first.
        server = TestNetwork.start();
        RewardedAd ad = new RewardedAd(app);
        ad.setAdUnitId("rewarded-unit");
        ad.setRewardedAdCallback(new RewardedAdCallback() {
            public void onRewardedAdOpened() { }
            public void onUserEarnedReward() { rewards[0]++; }
            public void onRewardedAdClosed() { closed[0] = true; }
            public void onRewardedAdFailedToShow() { }
        });
        ad.loadAd();
        TestNetwork.await(ad::isLoaded);
        ad.showAd(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Confirms the activity class that showAd picked for the current orientation.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // Robolectric decodes no video: the ad's video plays as a 5 s one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Makes the shadow ActivityManager list the ad activity as the top running task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = intent.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The ad's root view is the first child of the activity's content frame.
        RewardAdView adView = (RewardAdView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The video's surface is created once the activity is on screen.
        MediaView media = adView.centerMedia.videoView != null ? adView.centerMedia : adView.bigMedia;
        // Uses the center MediaView when it holds a video view and the big one otherwise.
        holder = shadowOf(media.videoView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work the surface callbacks posted, so playback is under way when the controller
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rewardNoticeReachesServerAndRewardIsEarnedOnceAfterCountdown() throws Exception {
        RewardedActivity activity = showRewardedVideo(RewardedActivity.class).get();
        // Backing out during the countdown must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // After 3 s of virtual time the countdown has ended. The reward and its server notice
        // arrive over the network, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestNetwork.await(() -> rewards[0] > 0);
        assertTrue(TestNetwork.received(server, "/notice/reward"));
        // Another 10 s must not grant a second reward: the final count stays 1, and back now
        // finishes and reports closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(closed[0]);
        assertEquals(1, rewards[0]);
    }

    @Test
    public void closingBeforeCountdownEndsGrantsNoReward() throws Exception {
        ActivityController<RewardedActivity> controller = showRewardedVideo(RewardedActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clicking the countdown before it ends opens a dialog. Its negative button is the choice
        // that finishes the activity, as the isFinishing check shows.
        controller.get().adView.timeDown.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The countdown must not reach its end between finish and the activity's stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Driving the rest of the lifecycle, then waiting and idling, lets any late reward
        // callback or notice show up before the checks.
        controller.pause().stop().destroy();

        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertEquals(0, rewards[0]);
        assertFalse(TestNetwork.received(server, "/notice/reward"));
    }

    @Test
    public void landscapeCountdownWaitsWhileItsActivityIsStopped() throws Exception {
        // With the landscape qualifier set, showAd starts RewardedLanActivity, which the helper
        // asserts.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<RewardedLanActivity> controller = showRewardedVideo(RewardedLanActivity.class);
        controller.pause().stop();
        // A device destroys the video's surface when its activity stops, which pauses the video.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Ten seconds pass while the activity is stopped and its surface destroyed, and no reward
        // may be granted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rewards[0]);

        // After the restart the countdown resumes and the reward arrives within a further 3 s.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestNetwork.await(() -> rewards[0] > 0);
    }
}
