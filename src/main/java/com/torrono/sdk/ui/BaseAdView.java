/*
 * Abstract FrameLayout base for the ad views, holding the unit id and a destroyed flag and
 * providing shared helpers to report loads, impressions and overlay clicks and to open links. The
 * pause, resume, stop and resetClickState hooks do nothing here, so subclasses override them;
 * destroy only sets the flag, which reportImpressions checks before sending anything.
 */
package com.torrono.sdk.ui;

import app.ad.util.CollectionUtils;
import ad.report.AdClickTracker;
import ad.report.AdEventReporter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.torrono.sdk.response.AdContent;

public abstract class BaseAdView extends FrameLayout {


    /**
     * Set by destroy and never cleared; once it is true, reportImpressions sends nothing.
     */
    public boolean destroyed;
    public String adUnitId;

    public BaseAdView(Context context) {
        super(context);
        getUrl();
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getUrl();
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getUrl();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Constant link opened from the tip views; the constructors call it and ignore the result.
     */
    public String getUrl() {
        return "https://www.sdkprovider.example/en/privacy-policy";
    }

    /**
     * Returns "1" when the ad has a video whose URL is non-empty, and "0" in every other case.
     */
    public String getVideoFlag(AdContent adContent) {
        if (adContent.video != null && !TextUtils.isEmpty(adContent.video.url)) {
            return "1";
        } else {
            return "0";
        }
    }

    public void reportImpressions(AdContent adContent) {
        Log.d("AdView", "reportAdImpression");
        if (!destroyed && adContent != null) {
            if (!CollectionUtils.isListEmpty(adContent.imp_trackers)) {
                // The attempt count for the "reportImpressions" key is set to 1, then each tracker
                // is sent under that key in list order.
                AdClickTracker.attemptCounts.put("reportImpressions", 1);
                for (int i = 0; i < adContent.imp_trackers.size(); i++) {
                    AdClickTracker.sendReport("reportImpressions", adContent.imp_trackers.get(i), null);
                }
            }
        }
    }

    public void reportAdEvent(AdContent adContent, String format) {
        // Duration is the milliseconds since adContent.start; for example, a start 1200 ms ago
        // gives "1200".
        String duration = String.valueOf(System.currentTimeMillis() - adContent.start);
        String size, isImageGif;
        // Without a first image, size and the GIF flag are sent as empty strings; otherwise width
        // 320 and height 50 give "320*50", and the flag is "true" when the URL contains ".gif".
        if (CollectionUtils.isListEmpty(adContent.image) || adContent.image.get(0) == null) {
            size = "";
            isImageGif = "";
        } else {
            size = adContent.image.get(0).w + "*" + adContent.image.get(0).h;
            isImageGif = adContent.image.get(0).url.contains(".gif") ? "true" : "false";
        }
        AdEventReporter.reportLoadSuccess(adContent, size, duration, getContext(),
                isImageGif, format);
    }

    public void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the view's context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void reportOverlayEvent(AdContent adContent, String adType) {
        String videoAd;
        // The "video" and "vast" show types count as video ads ("1"); any other type, or none,
        // gives "0".
        if (adContent.show_type != null && (adContent.show_type.equals("video")||adContent.show_type.equals("vast"))) {
            videoAd = "1";
        } else {
            videoAd = "0";
        }
        AdEventReporter.reportClick(adContent, getContext(), videoAd,
                null, "overlay", adType);
    }

    public void resetClickState() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void destroy() {
        destroyed = true;
    }
}
