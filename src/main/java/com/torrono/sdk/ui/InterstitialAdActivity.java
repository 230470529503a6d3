/*
 * Full-screen host for one interstitial ad, which is rebuilt from the JSON in the "adContent"
 * intent extra and shown in an InterstitialAdView that fills the activity. The show listener
 * registered in InterstitialAd.adShowListeners under the "unitId" extra is handed to the view, and
 * onResume, onStop and onDestroy are passed on to it.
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

public class InterstitialAdActivity extends Activity {

    public String unitId;
    public InterstitialAdView adView;
    public AdContent adContent;

    @Override
    public void onBackPressed() {
        // Back presses are ignored until the view reports finished; after that the registered
        // listener gets onAdClosed, a close is reported and the activity finishes.
        if (adView == null||adView.finished) {
            if (InterstitialAd.adShowListeners != null && InterstitialAd.adShowListeners.get(unitId) != null&&unitId!=null) {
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
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The ad is shown before the view becomes the content view, so the view is not yet
        // attached when showing starts.
        adView.showAd(adContent);
        setContentView(adView, layoutParams);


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
