package ad.view;

import app.ad.util.CollectionUtils;

import android.view.View;

import com.torrono.sdk.response.AdContent;

import ad.report.AdEventReporter;

/**
 * Reports impressions the first time the owner view is attached to a window. Tracker impressions
 * are reported only when imp_trackers is non-empty.
 */
public class RewardAttachListener implements View.OnAttachStateChangeListener {
  public final RewardAdView owner;
  public final AdContent adContent;
  public boolean impressionReported;

  public RewardAttachListener(RewardAdView owner, AdContent adContent) {
    this.owner = owner;
    this.adContent = adContent;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    if (impressionReported) {
      return;
    }
    impressionReported = true;
    owner.reportImpressions(adContent);
    if (adContent != null && !CollectionUtils.isListEmpty(adContent.imp_trackers)) {
      AdEventReporter.reportImpression(
          adContent, 
          owner.getContext(), 
          "reward video", 
          owner.getVideoFlag(adContent)
      );
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    // 视图被移除，可以在此处做一些释放或取消操作
  }
}
