/*
 * Reacts to a BannerAdView being attached to or detached from a window. On attach, a pending
 * impression is reported once, and also through AdEventReporter when the ad has impression
 * trackers; then a refresh is scheduled if adImpressionMap marks the banner's current ad false. On
 * detach, the banner's queued refresh runnable is removed.
 */
package ad.view;

import ad.report.AdEventReporter;
import app.ad.util.CollectionUtils;

import android.util.Log;
import android.view.View;

import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.BannerAdView;

/**
 * banner附着状态监听
 */

public class BannerAttachListener implements View.OnAttachStateChangeListener {
    public final BannerAdView bannerView;
    public final AdContent adContent;

    public BannerAttachListener(BannerAdView bannerView, AdContent adContent) {
        this.bannerView = bannerView;
        this.adContent = adContent;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        Log.d("bannerAdView", "onViewAttachToWindow");
        if (bannerView.impressionPending) {
            bannerView.reportImpressions(adContent);
            if (adContent != null && !CollectionUtils.isListEmpty(adContent.imp_trackers)) {
                AdEventReporter.reportImpression(adContent, bannerView.getContext(),
                        "banner",
                        bannerView.getVideoFlag(adContent));
            }
            BannerAdView.setImpressionPending(bannerView, false);
        }

        // Uses the banner's current adContent, which can differ from the ad given to the
        // constructor. An ad that is missing from the map, or mapped to true, is not refreshed.
        if (BannerAdView.adImpressionMap.get(bannerView.adContent) != null
                && !BannerAdView.adImpressionMap.get(bannerView.adContent)) {
            if (bannerView.adContent != null) {
                bannerView.scheduleRefresh(bannerView.adContent);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.d("bannerAdView", "onViewDetachedFromWindow");
        bannerView.handler.removeCallbacks(bannerView.refreshRunnable);
    }
}
