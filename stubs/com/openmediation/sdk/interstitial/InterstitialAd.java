// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.interstitial;

import com.openmediation.sdk.OmAds;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

/**
 * Ready from OmAds.init on; showAd calls the listener at once: showed, closed.
 */
public class InterstitialAd {
    private static InterstitialAdListener listener;

    public static void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public static boolean isReady() {
        return OmAds.isInit();
    }

    public static void showAd() {
        if (!isReady()) {
            listener.onInterstitialAdShowFailed(Scene.DEFAULT, new Error("not ready"));
            return;
        }
        listener.onInterstitialAdShowed(Scene.DEFAULT);
        listener.onInterstitialAdClosed(Scene.DEFAULT);
    }
}
