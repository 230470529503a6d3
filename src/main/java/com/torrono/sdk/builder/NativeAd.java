/*
 * Loads native ads through an AdLoader, with no show step. A keyless loadAd builds a loader from
 * the unit id and the current listeners. Once a loader exists, loadAd(key) hands the bid held in
 * its pendingBids under that key to the load listener, and winBidding posts that bid's win URL.
 */
package com.torrono.sdk.builder;

import app.ad.request.AdLoader;
import app.ad.request.NativeBiddingCallback;
import ad.report.NetworkTypeProvider;

import android.content.Context;
import android.text.TextUtils;

import com.torrono.sdk.callback.AdBiddingListener;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.NativeAdLayout;

import java.util.Objects;

public class NativeAd {
   public AdLoadListener loadListener;
   public AdBiddingListener biddingListener;
   public final String unitId;
   public final Context context;
   public AdLoader adLoader;

   public NativeAd(String unitId, final Context context) {
      this.unitId = unitId;
      this.context = context;
   }

   public void bidding(AdBiddingListener listener) {
      this.biddingListener = listener;
      loadAd();
   }

   public void loadAd() {
      loadAd(null);
   }

   public void setAdListener(AdLoadListener listener) {
      loadListener = listener;
   }

   public void setNativeAdLayout(NativeAdLayout layout) {

   }

   public void loadAd(String key) {
      if (!TextUtils.isEmpty(key) && adLoader != null) {
         // Both branches make the same call when a listener is set; only the else branch can pass
         // null, which happens when no bid is held under the key.
         if (loadListener != null && adLoader.pendingBids.get(key) != null) {
            loadListener.onAdSucLoad(adLoader.pendingBids.get(key));
         } else {
            AdContent content = adLoader.pendingBids.get(key);
            if (loadListener != null) {
               loadListener.onAdSucLoad(content);
            }
         }
         return;
      }

      AdLoader.Builder builder = new AdLoader.Builder(context, unitId, "native");
      builder.biddingListener = biddingListener;
      builder.adLoadListener = loadListener;
      // A loader built here replaces the previous one; listeners set after this call are not
      // passed to it.
      adLoader = builder.build();
   }

   public void winBidding(String key) {
      if (adLoader != null && adLoader.pendingBids.get(key) != null) {
         String win_url = Objects.requireNonNull(adLoader.pendingBids.get(key)).win_nurl;
         if (win_url != null) {
            NetworkTypeProvider.post(context, win_url, new NativeBiddingCallback(this), null);
         }
      }
   }
}
