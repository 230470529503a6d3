/*
 * Binds a native ad's content to views that the host app supplies through setters, and wires up
 * its clicks. showAd inflates the tip overlay once, fills in title, description, icon, button and
 * media, and sets the click handlers. If the container is already attached to a window it reports
 * impressions at once, and it registers a NativeAttachListener once per layout. Container and
 * button clicks go to an AdClickHandler flagged "1" for video ads and "0" otherwise, then to the
 * click trackers. destroy releases the media view and drops the ad's bitmaps from the shared
 * cache.
 */
package com.torrono.sdk.ui;

import app.ad.util.CollectionUtils;
import ad.view.AdClickHandler;
import ad.view.NativeAttachListener;
import ad.report.AdBitmapCache;
import ad.report.AdClickTracker;
import ad.report.AdEventReporter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrono.sdk.R;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.response.AdContent;

public class NativeAdLayout extends BaseAdView {

   public View containerView;
   public TextView titleView;
   public TextView descView;
   public ImageView iconView;
   public TextView ctaButton;
   public MediaView mediaView;
   public AdShowListener adShowListener;
   public ImageView tipIcon;
   public TextView tipText;
   public AdContent adContent;


   /**
    * Cleared by the first tip tap; while it is false, tip taps open the link.
    */
   public boolean tipPending = true;
   /**
    * Changed in this class only through setImpressionPending.
    */
   public boolean impressionPending = true;
   /**
    * Keeps the attach listener from being added to the container more than once across repeated
    * showAd calls.
    */
   public boolean attachListenerPending = true;

   /**
    * The listener is notified and the tip layout inflated even for null content. The tip layout is
    * inflated into this view on the first call only; later calls rebind the same tip views.
    */
   public void showAd(AdContent content) {
      if (adShowListener != null) {
         adShowListener.onAdShowed();
      }
      if (tipIcon == null) {
         View view = LayoutInflater.from(getContext()).inflate(R.layout.tip_layout, this, true);
         tipIcon = view.findViewById(R.id.flat_ad_iv_tip);
         tipText = view.findViewById(R.id.flat_ad_tv_tip);
      }
      this.adContent = content;
      if (content == null) {
         return;
      }
      reportAdEvent(adContent, "native");
      bindContent(adContent);
      bindClicks(getUrl());
      bindContainerClick();
      // Created on every call but registered only on the first call that has a container.
      NativeAttachListener nativeAttachListener = new NativeAttachListener(this);

      if (containerView != null) {
         if (attachListenerPending) {
            containerView.addOnAttachStateChangeListener(nativeAttachListener);

            attachListenerPending = false;
         }
         // A window token means the container is already attached, so impressions are reported
         // now; reportImpression is also called, but only when the content has impression
         // trackers.
         if (containerView.getWindowToken() != null) {
            reportImpressions(adContent);

            if (adContent != null && !CollectionUtils.isListEmpty(adContent.imp_trackers)) {

               AdEventReporter.reportImpression(
                       adContent,
                       getContext(),
                       "native",
                       getVideoFlag(adContent)
               );
            }
         }
      }
   }


   /**
    * Each field is bound only when both the view and the value are non-null, so views without a
    * value keep what they showed. The button is made visible only when ad_btn is present.
    */
   public final void bindContent(AdContent adContent) {
      if (titleView != null && adContent.title != null) {
         titleView.setText(adContent.title);
      }
      if (descView != null && adContent.desc != null) {
         descView.setText(adContent.desc);
      }
      if (iconView != null && adContent.iconId != null) {
         iconView.setImageBitmap(AdBitmapCache.bitmapCache.get(adContent.iconId));
      }

      if (ctaButton != null && adContent.ad_btn != null) {
         ctaButton.setVisibility(VISIBLE);
         ctaButton.setText(adContent.ad_btn);
         ctaButton.setOnClickListener(view -> onButtonClick(adContent, view));
      }

      // A "video" ad plays only with a video URL. It is loaded looping, so onPrepared keeps it
      // silent, and with a null topActName it plays whatever activity is on top.
      if (mediaView != null && adContent.show_type != null) {
         if (adContent.show_type.equals("video") && adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {
            mediaView.loadAd(adContent, "native", true, null);
         } else if (adContent.show_type.equals("static") && !CollectionUtils.isListEmpty(adContent.image) && !TextUtils.isEmpty(adContent.image.get(0).url)){

            // A static ad needs a non-empty image list whose first entry has a URL; any other
            // show_type leaves the media view untouched.
            mediaView.setContentImage(adContent);
         }
      }

   }

   /**
    * Ignored when no ad has been shown. The "1" or "0" flag passed to AdClickHandler marks whether
    * the ad has a video URL.
    */
   private void onContainerClick(View view) {
      if (adContent == null){
         return;
      }
      AdClickHandler adClickHandler;
      if (adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {

         adClickHandler = new AdClickHandler(getContext(), "1", "native");
      } else {

         adClickHandler = new AdClickHandler(getContext(), "0", "native");
      }
      adClickHandler.handleClick(adContent, adShowListener);
      AdClickTracker.reportClickTrackers(adContent);
   }

   /**
    * Works like onContainerClick but uses the content captured when the button was bound, which
    * bindContent has already dereferenced.
    */
   private void onButtonClick(AdContent content, View view) {
      AdClickHandler adClickHandler;
      if (content.video != null && !TextUtils.isEmpty(content.video.url)) {
         adClickHandler = new AdClickHandler(getContext(), "1", "native");
      } else {
         adClickHandler = new AdClickHandler(getContext(), "0", "native");
      }
      adClickHandler.handleClick(content, adShowListener);
      AdClickTracker.reportClickTrackers(content);
   }



   /**
    * The first tap reveals the tip text and restyles the icon and text as white on a black
    * background; any later tap opens the link. Either way an overlay event is reported.
    */
   private void onTipClick(String url, View view) {

      if (tipPending) {
         tipText.setVisibility(VISIBLE);
         tipPending = false;

         tipIcon.setImageResource(R.mipmap.ad_icon_white);
         tipText.setBackgroundResource(R.drawable.shape_black_tip_bg);
         tipText.setTextColor(getContext().getResources().getColor(R.color.white));
      } else {

         openLink(url);
      }
      reportOverlayEvent(adContent, "native");
   }

   /**
    * A tap on the tip text always opens the link, unlike the icon's first tap.
    */
   private void onDetailClick(String url, View view) {

      openLink(url);
      reportOverlayEvent(adContent, "native");
   }

   public final void bindContainerClick() {
      if (containerView != null) {
         containerView.setOnClickListener(this::onContainerClick);
      }
   }

   /**
    * tipIcon and tipText must already be inflated, which showAd does before it calls this;
    * resetClickState runs first.
    */
   public void bindClicks(String url) {
      resetClickState();
      tipIcon.setOnClickListener(view -> onTipClick(url, view));
      tipText.setOnClickListener(view -> onDetailClick(url, view));
   }

   @Override
   public void destroy() {
      super.destroy();
      if (mediaView != null) mediaView.release();

      // Bitmaps are removed from the shared cache by id, so any other view relying on the same ids
      // loses those cache entries too.
      if (adContent != null) {
         AdBitmapCache.bitmapCache.remove(adContent.imageId);
         AdBitmapCache.bitmapCache.remove(adContent.iconId);
      }
   }

   public NativeAdLayout(Context context) {
      super(context);
   }

   public NativeAdLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public NativeAdLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void setIcon(final ImageView imageView) {
      iconView = imageView;
   }

   public void setTitle(final TextView textView) {
      titleView = textView;
   }

   public void setDescribe(final TextView textView) {
      descView = textView;
   }

   public void setContainer(View adContainer) {
      this.containerView = adContainer;
   }

   public void setMedia(MediaView mediaView) {
      this.mediaView = mediaView;
   }

   public MediaView getMediaView() {
      return mediaView;
   }

   public void setButton(final TextView button) {
      ctaButton = button;
   }

   public void setAdShowListener(AdShowListener adShowListener) {
      this.adShowListener = adShowListener;
   }

   /**
    * Static setter that returns the value it stored, so it can be used inside an expression.
    */
   public static boolean setImpressionPending(NativeAdLayout layout, boolean impressionPending) {
      layout.impressionPending = impressionPending;
      return impressionPending;
   }
}
