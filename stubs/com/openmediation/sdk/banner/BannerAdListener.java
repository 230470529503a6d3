// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.banner;

import android.view.View;

import com.openmediation.sdk.utils.error.Error;

public interface BannerAdListener {
    void onBannerAdLoaded(String placementId, View adView);

    void onBannerAdClicked(String placementId);

    void onBannerAdLoadFailed(String placementId, Error error);
}
