/*
 * Loads and shows interstitial ads through an AdLoader. A keyless loadAd builds a loader that
 * carries the unit id, both listeners and a callback that stores the delivered AdContent. Once a
 * loader exists, loadAd(key) takes the bid held in its pendingBids under that key, reports it to
 * the load listener and calls showAd. showAd opens a landscape or portrait activity with the ad as
 * JSON, and winBidding posts the bid's win URL.
 */
package com.torrono.sdk.builder;

import app.ad.request.AdLoader;
import app.ad.request.InterstitialBiddingCallback;
import ad.report.AdEventReporter;
import ad.report.NetworkTypeProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrono.sdk.callback.AdBiddingListener;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;
import com.torrono.sdk.ui.InterstitialAdActivity;
import com.torrono.sdk.ui.InterstitialLanActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAd {

   public AdLoader adLoader;
   public Context context;
   public String adKey;
   public String unitId;
   public AdContent adContent;
   public static Map<String, AdShowListener> adShowListeners = new HashMap<>();
   public AdBiddingListener biddingListener;
   public AdLoadListener loadListener;

   public InterstitialAd(Context context) {
      this.context = context;
   }

   public void bidding(String unitId, AdBiddingListener listener) {
      this.unitId = unitId;
      this.biddingListener = listener;
      loadAd();
   }

   public void loadAd() {
      loadAd(null);
   }

   public void setAdListener(AdLoadListener listener) {
      loadListener = listener;
   }

   /**
    * Stored in the static map under unitId as it stands now, so set the unit id first; a later
    * registration for the same id replaces this one for every instance.
    */
   public void setAdShowListener(AdShowListener listener) {
      adShowListeners.put(unitId, listener);
   }

   public void setUnitId(String unitId) {
      this.unitId = unitId;
   }

   public void loadAd(String adKey) {
      // A non-empty key only counts once a loader exists; until then, with a key or without one, a
      // new loader is built.
      if (!TextUtils.isEmpty(adKey) && adLoader != null) {
         this.adKey = adKey;
         if (loadListener != null && adLoader.pendingBids.get(adKey) != null) {
            loadListener.onAdSucLoad(adLoader.pendingBids.get(adKey));
         }
         // Showing happens even when no pending bid matches the key; showAd then takes the bid
         // held under the key, or reports not-ready when there is none.
         showAd(context);
         return;
      }

      // The listeners are copied into the builder here, so ones set after this call do not reach
      // this loader.
      AdLoader.Builder builder = new AdLoader.Builder(context, unitId, "interstitial");
      builder.biddingListener = biddingListener;
      builder.showCallback = (AdContent content) -> setAdContent(content);
      builder.adLoadListener = loadListener;
      // Each keyless call replaces the loader, and with it the pendingBids that later keys are
      // looked up in.
      adLoader = builder.build();
   }

   public boolean isLoaded() {
      return adContent != null && adContent.isLoad;
   }

   private void setAdContent(AdContent adContent) {
      this.adContent = adContent;
   }


   public void showAd(Context context) {
      // A bid won by its key is held by the loader, not handed to the show callback.
      if (adContent == null && adLoader != null && adLoader.pendingBids.get(adKey) != null) {
         adContent = adLoader.pendingBids.get(adKey);
      }
      // isLoaded needs both a content object and its isLoad flag. A placeholder built here stays
      // in adContent, so later calls skip the pending-bid lookup above.
      if (!isLoaded()) {
         if (adContent == null) {
            adContent = new AdContent();
            adContent.unitid = unitId;
            adContent.ad_type = "interstitial";
         }
         AdEventReporter.reportLoadFail(adContent, null, context, "interstitial", ErrorCode.FLATErrorCodeAdNotReady.getCode());
         return;
      }
      Intent intent;
      if (AdEventReporter.getOrientation(context).equals("1")) {
         intent = new Intent(context, InterstitialLanActivity.class);
      } else {
         intent = new Intent(context, InterstitialAdActivity.class);
      }

      intent.putExtra("unitId", unitId);
      // Gson skips the transient mVastStruct, so the activity receives only the serialisable
      // fields.
      intent.putExtra("adContent", new Gson().toJson(adContent));
      // Starting an activity from a non-Activity context needs the new task flag.
      if (!(context instanceof Activity)){
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);

   }

   /**
    * Nothing is sent without a loader, a bid under the key, or a win URL on that bid.
    */
   public void winBidding(String key) {
      if (adLoader != null && adLoader.pendingBids.get(key) != null) {
         String win_url = adLoader.pendingBids.get(key).win_nurl;
         if (win_url != null) {
            NetworkTypeProvider.post(context, win_url, new InterstitialBiddingCallback(this), null);
         }
      }
   }
}
