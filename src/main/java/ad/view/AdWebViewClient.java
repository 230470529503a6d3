/*
 * Serves as the WebView client for HTML ad creatives: it times each page load, reports when
 * loading starts and succeeds, and treats any navigation away from the ad's own HTML as a click.
 * onPageStarted must run before onPageFinished, because the load time is the gap between their two
 * timestamps, held in lastStartTime. On a click it notifies the listener, then handles banners,
 * then opens the URL by its scheme, and finally fires the click trackers.
 */
package ad.view;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.ui.BannerAdView;

import ad.report.AdClickTracker;
import ad.report.AdEventReporter;

public class AdWebViewClient extends WebViewClient {
  public final AdContent adContent;
  public final Context context;
  public final String adType;
  public final AdShowListener listener;
  public final Handler handler;
  public final Runnable timeoutTask; // 定时器任务
  /**
   * Set by onPageStarted and read by onPageFinished to work out the load duration in milliseconds.
   */
  public long lastStartTime;

  public AdWebViewClient(AdContent adContent, Context context, String adType, AdShowListener listener, Handler handler, Runnable timeoutTask) {
    this.adContent = adContent;
    this.context = context;
    this.adType = adType;
    this.listener = listener;
    this.handler = handler;
    this.timeoutTask = timeoutTask;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // Example: a start at 1000 ms and a finish at 1350 ms reports "350".
    long time = System.currentTimeMillis() - lastStartTime;
    String timeStr = String.valueOf(time);
    AdEventReporter.reportLoadSuccess(adContent, null, timeStr, context, null, adType);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    lastStartTime = System.currentTimeMillis();
    AdEventReporter.reportLoadStart(adContent, context, adType);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning false lets the WebView load a URL equal to the ad's html field by itself; any
    // other URL counts as a user click and is handled here.
    if (TextUtils.equals(adContent.html, url)) return false;
    if (listener != null) listener.onAdClicked();

    // For banners the click also counts as an impression and cancels the pending timeout task, so
    // handler and timeoutTask must be non-null for this ad type.
    if (adType.equals("banner")) {
      BannerAdView.adImpressionMap.put(adContent, true);
      handler.removeCallbacks(timeoutTask);
    }
    if (url.startsWith("market://")) {
      CollectionUtils.openMarket(
          FlatAdSDK.appContext,
          url,
          adContent,
          "0",
          adType
      );
    } else if (url.startsWith("http://") || url.startsWith("https://")) {
      CollectionUtils.openBrowser(FlatAdSDK.appContext, url, adContent, "0", adType);
    } else {
      CollectionUtils.openDeeplink(
          FlatAdSDK.appContext,
          adContent.app_bundle,
          url,
          url,
          adContent,
          "0",
          adType
      );
    }
    AdClickTracker.reportClickTrackers(adContent);
    // true stops the WebView from loading the URL, since it has already been opened outside it.
    return true;
  }
}
