/*
 * Keeps the view and ad content passed in by InterstitialAdView.showAd. On attach it sends the
 * impression through the view's reportImpressions and, when the ad has impression trackers,
 * through AdEventReporter with the view's video flag; detaching does nothing.
 */
package ad.view;

import ad.report.AdEventReporter;
import app.ad.util.CollectionUtils;

import android.util.Log;
import android.view.View;

import com.torrono.sdk.response.AdContent;

/**
 * Reports an interstitial impression on the first attach to a window; reattaching does not report
 * again.
 */
public class InterstitialAttachListener implements View.OnAttachStateChangeListener {

  public final InterstitialAdView adView;
  public final AdContent content;
  public boolean impressionReported;

  public InterstitialAttachListener(InterstitialAdView adView, AdContent content) {
    this.adView = adView;
    this.content = content;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    Log.d("InterstitialAdView", "onViewAttachedToWindow");
    if (impressionReported) {
      return;
    }
    // The flag belongs to this listener instance, so each showAd call, which creates a new
    // listener, starts unreported.
    impressionReported = true;
    adView.reportImpressions(content);

    if (content != null && !CollectionUtils.isListEmpty(content.imp_trackers)) {
      AdEventReporter.reportImpression(content, adView.getContext(), "interstitial", adView.getVideoFlag(content));
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
  }

}
