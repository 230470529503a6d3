/*
 * Native counterpart of the interstitial attach listener. On each attach it reports impressions
 * for the layout's ad only while the layout's impressionPending flag is set, using trackers when
 * present, and then clears that flag.
 */
package ad.view;

import ad.report.AdEventReporter;
import app.ad.util.CollectionUtils;

import android.util.Log;
import android.view.View;

import com.torrono.sdk.ui.NativeAdLayout;

public class NativeAttachListener implements View.OnAttachStateChangeListener {

  public final NativeAdLayout layout;

  public NativeAttachListener(NativeAdLayout layout) {
    this.layout = layout;
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    Log.d("nativeAdView", "onViewAttachToWindow");
    if (layout.impressionPending) {
      this.layout.reportImpressions(this.layout.adContent);
      if (this.layout.adContent != null && !CollectionUtils.isListEmpty(this.layout.adContent.imp_trackers)) {
        AdEventReporter.reportImpression(this.layout.adContent,
                this.layout.getContext(), "native", this.layout
                        .getVideoFlag(this.layout.adContent));
      }
      // The flag lives on the layout, so once it is cleared, every NativeAttachListener built on
      // that layout skips reporting.
      NativeAdLayout.setImpressionPending(this.layout, false);
    }
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
  }
}
