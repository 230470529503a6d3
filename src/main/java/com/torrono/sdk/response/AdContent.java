/*
 * Ad payload deserialised by Gson and carried between loaders and show activities as JSON. Fields
 * mirror the response keys, and the vast XML arrives under the key "xml". Helper methods derive
 * the first image URL and the kind of click action from the string fields.
 */
package com.torrono.sdk.response;

import app.ad.util.CollectionUtils;
import app.ad.vast.VastData;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdContent {
   public String title;
   public String desc;

   public List<Image> image;


   public List<String> click_trackers; // 点击上报
   public int skip_after; // 展示多长时间后可跳过
   public String app_name;
   @SerializedName("app_bundle")
   public String app_bundle; // 包名
   public String app_icon;
   public String app_category;
   public String app_size;
   public String app_ver;
   public String unitid; // 該广告所属的广告位id
   public float bid_price;
   public String advertiser_name; // 广告商标识
   public String req_id; // request响应后生成id
   public String imp_id;
   /**
    * Starts as an empty Video, so it is non-null unless deserialisation overwrites it.
    */
   public Video video = new Video();
   public List<String> imp_trackers; // 展示上报
   public String link;
   public String ad_type;
   public String ad_btn;
   public String html;
   public String show_type;
   public String creative_id;
   public String campaign_id;
   public int priority;
   public String action;
   public String platform;
   public String deep_link; // deeplink url
   public long start; // 视频开启play时间
   public int is_mute; // 静音状态
   public int refresh_time; // 刷新间隔时间
   /**
    * null means no orientation was set, which is distinct from false.
    */
   public Boolean isLandscape = null; // 是否是横屏模式
   public int is_cta;
   public String duration;
   public int showtimes; // 广告展示次数
   public String refreshInterval; // 自动刷新间隔
   public String proxyUrl;
   public String ctaDesc;    // 跳转按钮描述
   public Reward reward_info; // 激励视频奖励信息
   /**
    * transient, so Gson neither reads nor writes it, and it is lost when showAd serialises the ad.
    */
   public transient VastData mVastStruct;
   public String win_nurl;
   public String imageId;
   public String iconId;
   /**
    * The builders' isLoaded requires this flag as well as a non-null object.
    */
   public boolean isLoad;

   /**
    * Filled from the JSON key "xml" and read only through getVast.
    */
   @SerializedName("xml")
   private String vast;

   /**
    * Returns "" when isListEmpty reports no images; otherwise it returns the first entry's url.
    */
   public String getFirstImageUrl() {
      if (!CollectionUtils.isListEmpty(image)) {
         return image.get(0).url;
      }
      return "";
   }

   public String getVast() {
      return vast;
   }

   /**
    * The match ignores case, so "APK" counts as well.
    */
   public boolean isApkAction() {
      return !TextUtils.isEmpty(action) && "apk".equalsIgnoreCase(action);
   }

   public boolean isGpMarketAction() {
      return !TextUtils.isEmpty(action) && "market".equalsIgnoreCase(action);
   }

   public boolean isBrowserAction() {
      return !TextUtils.isEmpty(action) && "browser".equalsIgnoreCase(action);
   }

   /**
    * Depends on deep_link alone, not on action, so it can be true together with one of the action
    * checks.
    */
   public boolean isDeepLinkAction() {
      return !TextUtils.isEmpty(deep_link);
   }
}
