// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.banner;

import android.app.ActivityThread;
import android.widget.TextView;

import com.openmediation.sdk.OmAds;
import com.openmediation.sdk.utils.error.Error;

/**
 * loadAd hands the listener a new text view at once; before OmAds.init it fails instead, and after
 * destroy it does nothing.
 */
public class BannerAd {
    private final String placementId;
    private BannerAdListener listener;

    public BannerAd(String placementId, BannerAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Ignored here, while the real SDK sizes the banner from it.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void loadAd() {
        if (listener == null) {
            return;
        }
        if (!OmAds.isInit()) {
            listener.onBannerAdLoadFailed(placementId, new Error("not initialized"));
            return;
        }
        // Like real SDKs, it finds the application itself (init is given no context).
        TextView adView = new TextView(ActivityThread.currentApplication());
        adView.setText("Banner ad");
        listener.onBannerAdLoaded(placementId, adView);
    }

    public void destroy() {
        listener = null;
    }
}
