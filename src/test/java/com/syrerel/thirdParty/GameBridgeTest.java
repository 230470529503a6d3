/*
 * Checks the bridge between the engine and the Android side. Each test starts UnityPlayerActivity
 * afresh, calls AdManager or PermissionsUtil as the engine would, and asserts on the views, on
 * UnityPlayer.messages, on toasts or on the recorded location results. Setup clears the static
 * message list and replaces PermissionsUtil's singleton with a recording subclass. Both happen
 * before the activity is built, so nothing left from earlier tests or from the swap order can
 * reach the assertions.
 */
package com.syrerel.thirdParty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.openmediation.sdk.utils.model.Scene;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;
import com.unity3d.player.UnityPlayer;
import com.zalmeto.endlesstemplerun.aha.R;
import com.zalmeto.endlesstemplerun.aha.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The game's bridge as the engine drives it: UnityPlayerActivity started, then AdManager and PermissionsUtil called. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    /**
     * The two permissions requestLocation must ask for, in this order. They are also passed back
     * as the result's permissions.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Filled by the replacement PermissionsUtil: 1 when granted and 0 when failed, as the tests
     * below assert.
     */
    private final List<Integer> locationResults = new ArrayList<>();
    private UnityPlayerActivity activity;

    @Before
    public void startGame() throws Exception {
        // The list is static, so messages from earlier tests are cleared first.
        UnityPlayer.messages.clear();
        // The location result only reaches PermissionsUtil's public hook: record it there.
        Field instance = PermissionsUtil.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Set through reflection on the private static field. From then on getInstance, and with
        // it the activity's result handling, reaches this recording subclass.
        instance.set(null, new PermissionsUtil() {
            @Override
            public void requestLocationCallback(int state) {
                locationResults.add(state);
            }
        });
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void startsWithBannerContainerThatTakesTheBanner() {
        ViewGroup container = activity.findViewById(R.id.banner_ad_container);
        // The banner container must sit directly in mainLayout, and the engine view must be its
        // first child.
        assertSame(activity.mainLayout, container.getParent());
        assertTrue(activity.mainLayout.getChildAt(0) instanceof UnityPlayer);

        // showAd(3) is the call that must put exactly one view, the banner, into the container.
        AdManager.getInstance().showAd(3);

        assertEquals(1, container.getChildCount());
        assertEquals("Banner ad", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void rewardedAdReachesEngineAsAdSucceed() {
        AdManager.getInstance().showAd(1);

        // Type 1 is the rewarded ad, reported to the engine as AdSucceed with the same number.
        assertEquals(List.of("AdManager.AdSucceed(1)"), UnityPlayer.messages);
    }

    @Test
    public void quickShowCallsFromTheEngineThreadEachShowTheirOwnAd() throws Exception {
        // Calls from a background thread, as the engine makes them. Work posted to the main looper
        // only runs when idle() drains it below.
        Thread engine = new Thread(() -> {
            AdManager.getInstance().showAd(3);
            AdManager.getInstance().showAd(1);
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = activity.findViewById(R.id.banner_ad_container);
        // Exactly one banner and one AdSucceed(1): the two quick calls must neither swap nor merge
        // their ad types.
        assertEquals(1, container.getChildCount());
        assertEquals(List.of("AdManager.AdSucceed(1)"), UnityPlayer.messages);
    }

    @Test
    public void purchaseReachesEngineAsPurchaseSucceedWithToast() {
        AdManager.getInstance().purchase(7);

        assertEquals(List.of("AdManager.PurchaseSucceed(ok)"), UnityPlayer.messages);
        // purchase must report PurchaseSucceed with "ok" to the engine and also show a toast.
        assertEquals("Purchase Succeed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedLocationResultComesBackThroughActivity() {
        PermissionsUtil.getInstance().requestLocation();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code the activity sees must equal rquestCodeLocation, or the result is not
        // routed back to PermissionsUtil.
        assertEquals(PermissionsUtil.rquestCodeLocation, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        // Feeds the result straight to the activity, as the system would after the dialog.
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[] {GRANTED, GRANTED});

        assertEquals(List.of(1), locationResults);
    }

    @Test
    public void deniedOrEmptyLocationResultFails() {
        int code = PermissionsUtil.rquestCodeLocation;
        // One denied permission out of two fails the whole request with 0.
        activity.onRequestPermissionsResult(code, LOCATION, new int[] {GRANTED, DENIED});
        // Empty arrays, which Android delivers when a request is cancelled, also fail with 0.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);

        assertEquals(List.of(0, 0), locationResults);
    }

    @Test
    public void rewardedAfterClosedEarnsNoReward() throws Exception {
        // RewardedVideoAd keeps its listener in a static field; it is read here by reflection so
        // callbacks can be fired directly.
        Field field = RewardedVideoAd.class.getDeclaredField("listener");
        field.setAccessible(true);
        RewardedVideoListener listener = (RewardedVideoListener) field.get(null);

        listener.onRewardedVideoAdClosed(Scene.DEFAULT);
        // A reward that comes after the close is too late. Only one message is sent, and it is
        // AdFailed.
        listener.onRewardedVideoAdRewarded(Scene.DEFAULT);

        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("AdManager.AdFailed("));
    }
}
