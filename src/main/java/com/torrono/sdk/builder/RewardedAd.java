/*
 * Loads and shows rewarded video ads through an AdLoader, with extra request parameters. A keyless
 * loadAd builds a loader that carries the unit id, the listeners, the parameters and a callback
 * that stores the delivered AdContent. Later, loadAd(key) takes the pending bid under that key,
 * reports it and shows it. showAd opens a landscape or portrait activity with the ad as JSON, and
 * winBidding posts the bid's win URL.
 */
package com.torrono.sdk.builder;

import app.ad.request.AdLoader;
import app.ad.request.RewardedBiddingCallback;
import ad.report.AdEventReporter;
import ad.report.NetworkTypeProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrono.sdk.callback.AdBiddingListener;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;
import com.torrono.sdk.ui.RewardedActivity;
import com.torrono.sdk.ui.RewardedLanActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class RewardedAd {
   public Context context;
   public String unitId;
   public AdBiddingListener biddingListener;
   public Map<String, String> requestParams;
   public AdLoadListener loadListener;
   public AdLoader adLoader;
   public String adKey;
   public AdContent adContent;
   /**
    * Shared by every instance and keyed by unit id, so two ads on the same unit overwrite each
    * other's callback.
    */
   public static final Map<String, RewardedAdCallback> rewardCallbacks = new HashMap<>();


   public RewardedAd(Context context) {
      this.context = context;
   }

   public void setAdUnitId(String unitId) {
      this.unitId = unitId;
   }

   public void bidding(String unitId, AdBiddingListener listener) {
      this.unitId = unitId;
      this.biddingListener = listener;
      loadAd();
   }

   public void setAdListener(AdLoadListener listener) {
      loadListener = listener;
   }

   public void loadAd() {
      loadAd(null);
   }

   /**
    * Uses unitId as it stands now, so set the unit id first.
    */
   public void setRewardedAdCallback(RewardedAdCallback callback) {
      rewardCallbacks.put(unitId, callback);
   }

   public void setRequestParams(Map<String, String> map) {
      this.requestParams = map;
   }

   public void loadAd(String key) {
      // A key only counts once a loader exists; until then a new loader is built, and the key is
      // ignored.
      if (!TextUtils.isEmpty(key) && adLoader != null) {
         this.adKey = key;
         if (loadListener != null && adLoader.pendingBids.get(key) != null) {
            loadListener.onAdSucLoad(adLoader.pendingBids.get(key));
         }
         showAd(context);
         return;
      }

      AdLoader.Builder builder = new AdLoader.Builder(context, unitId, "rewarded");
      builder.biddingListener = biddingListener;
      builder.adLoadListener = loadListener;
      builder.showCallback = (AdContent content) -> setAdContent(content);
      // The parameters are read at build time, so call setRequestParams before the keyless loadAd.
      builder.extraParams = requestParams;
      // Each keyless call replaces the loader, and with it the pendingBids that keys are looked up
      // in.
      adLoader = builder.build();
   }

   private void setAdContent(AdContent adContent) {
      this.adContent = adContent;
   }


   public void showAd(Context context) {
      // A bid won by its key is held by the loader, not handed to the show callback.
      if (adContent == null && adLoader != null && adLoader.pendingBids.get(adKey) != null) {
         adContent = adLoader.pendingBids.get(adKey);
      }
      // When the ad is not ready, a placeholder tagged "reward video" is reported as not ready. It
      // stays in adContent, so later calls skip the pending-bid lookup.
      if (!isLoaded()) {
         if (adContent == null) {
            adContent = new AdContent();
            adContent.unitid = unitId;
            adContent.ad_type = "reward video";
         }
         AdEventReporter.reportLoadFail(adContent, null, context, "reward video", ErrorCode.FLATErrorCodeAdNotReady.getCode());
         return;
      }
      Intent intent;
      // When getOrientation returns "1" the Lan activity is used; any other value gives the
      // default activity.
      if (AdEventReporter.getOrientation(context).equals("1")) {
         intent = new Intent(context, RewardedLanActivity.class);
      } else {
         intent = new Intent(context, RewardedActivity.class);
      }

      intent.putExtra("unitId", unitId);
      intent.putExtra("adContent", new Gson().toJson(adContent));
      // An activity started from a non-Activity context needs the new task flag.
      if (!(context instanceof Activity)){
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
   }

   public boolean isLoaded() {
      return adContent != null && adContent.isLoad;
   }

   public void winBidding(String key) {
      // Nothing is sent without a loader, a bid under the key, or a win URL on that bid.
      if (adLoader != null && adLoader.pendingBids.get(key) != null) {
         String win_url = adLoader.pendingBids.get(key).win_nurl;
         if (win_url != null) {
            NetworkTypeProvider.post(context, win_url, new RewardedBiddingCallback(this), null);
         }
      }
   }
}
