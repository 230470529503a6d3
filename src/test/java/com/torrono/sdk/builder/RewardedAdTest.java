package com.torrono.sdk.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import adnetwork.AdNetworkServer;

import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.ui.RewardedActivity;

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
    private final int[] rewards = {0};
    private final boolean[] closed = {false};
    private AdNetworkServer server;

    /** Loads the stand-in's rewarded ad, shows it and lets its video start playing as Android would. */
    private ActivityController<RewardedActivity> showRewardedVideo() throws Exception {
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
        assertEquals(RewardedActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric decodes no video: the ad's video plays as a 5 s one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<RewardedActivity> controller = Robolectric.buildActivity(RewardedActivity.class, intent).setup();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, RewardedActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The video's surface is created once the activity is on screen.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().adView.centerMedia.videoView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rewardNoticeReachesServerAndRewardIsEarnedOnceAfterCountdown() throws Exception {
        RewardedActivity activity = showRewardedVideo().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestNetwork.await(() -> rewards[0] > 0);
        assertTrue(TestNetwork.received(server, "/notice/reward"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(closed[0]);
        assertEquals(1, rewards[0]);
    }

    @Test
    public void closingBeforeCountdownEndsGrantsNoReward() throws Exception {
        ActivityController<RewardedActivity> controller = showRewardedVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.get().adView.timeDown.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertEquals(0, rewards[0]);
        assertFalse(TestNetwork.received(server, "/notice/reward"));
    }
}
