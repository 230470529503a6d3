/*
 * Hosts a rewarded ad full screen in the same way as RewardedActivity. onCreate reads the unit id
 * and JSON ad content from the intent, builds a RewardAdView, attaches the unit's registered
 * callback from RewardedAd.rewardCallbacks and shows the ad. Lifecycle events are forwarded to the
 * view, and back is accepted only after the ad completes.
 */
package com.torrono.sdk.ui;

import ad.report.AdEventReporter;
import ad.view.RewardAdView;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torrono.sdk.builder.RewardedAd;
import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Reward Ads Activity
 */
public class RewardedLanActivity extends Activity {
   public String unitId;
   public AdContent adContent;
   public RewardAdView adView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      unitId = getIntent().getStringExtra("unitId");
      String content = getIntent().getStringExtra("adContent");
      // A missing adContent extra makes Gson return null, and that null is what showAd receives.
      adContent = new Gson().fromJson(content, AdContent.class);
      adView = new RewardAdView(this);
      Map<String, RewardedAdCallback> rewardCallbacks = RewardedAd.rewardCallbacks;
      adView.setAdUnitId(unitId);
      if (rewardCallbacks != null && rewardCallbacks.get(unitId) != null) {
         adView.setRewardedAdCallback(rewardCallbacks.get(unitId));
      }
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // The ad is shown on the view before the view is set as the content view.
      adView.showAd(adContent);
      setContentView(adView, layoutParams);
   }


   @Override
   public void onDestroy() {
      super.onDestroy();
      if (adView != null) adView.destroy();
   }

   @Override
   public void onBackPressed() {
      // Back presses are ignored until adCompleted is set; after that the unit's
      // onRewardedAdClosed fires and a close is reported, followed by the default back handling.
      if (adView == null || adView.adCompleted) {
         Map<String, RewardedAdCallback> rewardCallbacks = RewardedAd.rewardCallbacks;
         if (rewardCallbacks != null && rewardCallbacks.get(unitId) != null) {
            if (unitId != null) {
               rewardCallbacks.get(unitId).onRewardedAdClosed();
            }
         }
         AdEventReporter.reportClose(adContent, this, "reward video");
         super.onBackPressed();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      if (adView != null) adView.resume();
   }

   @Override
   public void onStop() {
      super.onStop();
      if (adView != null) adView.stop();
   }

}
