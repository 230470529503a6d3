/*
 * Activity that displays one interstitial ad full screen: the ad comes as JSON in the "adContent"
 * extra, Gson turns it into an AdContent, and an InterstitialAdView filling the window shows it.
 * The view gets the show listener stored in InterstitialAd.adShowListeners for the "unitId" extra
 * and follows the activity through resume, stop and destroy.
 */
package com.torrono.sdk.ui;

import ad.view.InterstitialAdView;
import ad.report.AdEventReporter;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torrono.sdk.builder.InterstitialAd;
import com.torrono.sdk.response.AdContent;
import com.google.gson.Gson;

public class InterstitialLanActivity extends Activity {

    public String unitId;
    public InterstitialAdView adView;
    public AdContent adContent;

    @Override
    public void onBackPressed() {
        // Until the view is finished, back does nothing; after that, onAdClosed goes to any
        // registered listener, a close event is reported and the default back behaviour closes the
        // activity.
        if (adView == null||adView.finished) {
            if (InterstitialAd.adShowListeners != null && InterstitialAd.adShowListeners.get(unitId) != null&&unitId != null) {
                InterstitialAd.adShowListeners.get(unitId).onAdClosed();
            }
            AdEventReporter.reportClose(adContent, this, "interstitial");
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitId = getIntent().getStringExtra("unitId");
        String content = getIntent().getStringExtra("adContent");
        adContent = new Gson().fromJson(content, AdContent.class);
        adView = new InterstitialAdView(this);
        adView.setAdUnitId(unitId);
        if (InterstitialAd.adShowListeners!= null&&InterstitialAd.adShowListeners.get(unitId) != null) {
            adView.setAdShowListener(InterstitialAd.adShowListeners.get(unitId));
        }
        final FrameLayout.LayoutParams layoutParams
                = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // showAd runs before setContentView, so the view has no window yet when the ad is first
        // shown.
        adView.showAd(adContent);
        setContentView(adView,layoutParams );

    }

    @Override
    public void onStop() {
        super.onStop();
        if (adView != null)
        {
            adView.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null)
        {
            adView.destroy();
        }
    }
}
