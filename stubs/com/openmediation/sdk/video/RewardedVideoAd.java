// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.video;

import com.openmediation.sdk.OmAds;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

/**
 * Ready from OmAds.init on; showAd plays the whole video at once, calling the listener:
 * showed, started, ended, rewarded, closed.
 */
public class RewardedVideoAd {
    private static RewardedVideoListener listener;

    public static void setAdListener(RewardedVideoListener adListener) {
        listener = adListener;
    }

    public static boolean isReady() {
        return OmAds.isInit();
    }

    public static void showAd() {
        if (!isReady()) {
            listener.onRewardedVideoAdShowFailed(Scene.DEFAULT, new Error("not ready"));
            return;
        }
        listener.onRewardedVideoAdShowed(Scene.DEFAULT);
        listener.onRewardedVideoAdStarted(Scene.DEFAULT);
        listener.onRewardedVideoAdEnded(Scene.DEFAULT);
        listener.onRewardedVideoAdRewarded(Scene.DEFAULT);
        listener.onRewardedVideoAdClosed(Scene.DEFAULT);
    }
}
