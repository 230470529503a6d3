package ad.view;

import ad.report.AdEventReporter;
import app.ad.util.CollectionUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torrono.sdk.callback.ShowListener;
import com.torrono.sdk.response.AdContent;

import java.io.File;

/**
 * 广告点击处理类
 */

public class AdClickHandler {

    public Context context;
    public String creativeType;
    public String reportKey;

    public AdClickHandler(Context context, String creativeType, String reportKey) {
        this.context = context;
        this.creativeType = creativeType;
        this.reportKey = reportKey;
    }

    /**
     * Expects adContent.link to be non-null whenever deep_link is empty, since the later branches
     * call startsWith and contains on it. A link that matches none of the four default branches
     * does nothing here and is not reported.
     */
    public void handleClick(AdContent adContent, ShowListener notifyListener) {

        String link = adContent.link;

        //当请求广告请求时指定监听, 点击后首先回调, 若不需默认处理广告点击可返回true
        if (notifyListener != null && notifyListener.onAdClicked()) {
            // 对内上报
            if (adContent.isDeepLinkAction()) {
                // The checks run in the order deeplink, apk, browser, market, so an ad that
                // matches several kinds is reported under the first one. An ad that matches none
                // is not reported at all.
                AdEventReporter.reportClick(adContent, context, creativeType, "deeplink",
                        "click", reportKey);
            } else if (adContent.isApkAction()) {
                AdEventReporter.reportClick(adContent, context, creativeType, "apk",
                        "click", reportKey);
            } else if (adContent.isBrowserAction()) {
                AdEventReporter.reportClick(adContent, context, creativeType, "browser",
                        "click", reportKey);
            } else if (adContent.isGpMarketAction()) {
                AdEventReporter.reportClick(adContent, context, creativeType, "market",
                        "click", reportKey);
            }
            // Returning here skips the default handling below, so the listener owns the rest of
            // the click.
            return;
        }

        //1. 若此广告包含deeplink
        if (adContent.deep_link != null && !TextUtils.isEmpty(adContent.deep_link)) {
            // direct to the deeplink
            CollectionUtils.openDeeplink(context, adContent.app_bundle, adContent.deep_link, link, adContent, creativeType, reportKey);
        } else if (link.startsWith("market://")) {
            // direct to google play
            CollectionUtils.openMarket(context, link, adContent, creativeType, reportKey);
        } else if (link.contains(".apk")) {
            // direct download by system download manager
            String appName = adContent.app_name;
            // Any failure while building or enqueuing the download is caught, logged and shown as
            // a toast. The click is still reported as "apk" afterwards.
            try {
                // 创建下载任务
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
                // Lets the media scanner index the finished file.
                request.allowScanningByMediaScanner();
                //显示下载界面
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file goes to the app's external Downloads directory. File.getName keeps only
                // the last path segment, so an app_name of "games/Foo" is saved as "Foo.apk". A
                // null name falls back to the fixed name "appName.apk".
                request.setDestinationInExternalFilesDir(context,
                        Environment.DIRECTORY_DOWNLOADS, appName == null ? "appName.apk" : new File(appName + ".apk").getName());
                // 获取下载管理器
                DownloadManager downloadManager =
                        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The returned download id is not kept, so nothing here follows the download's
                // progress or result.
                downloadManager.enqueue(request);
                Toast.makeText(context, "downloading...", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("AdClicker", e.getMessage());
                Toast.makeText(context, "download error", Toast.LENGTH_LONG).show();
            }
            // Sent after the try block, so the click is reported as "apk" whether or not the
            // download was enqueued.
            AdEventReporter.reportClick(adContent, context, creativeType, "apk",
                    "click", reportKey);

        } else if (link.startsWith("http://") || link.startsWith("https://")) {
            // direct to the browser
            CollectionUtils.openBrowser(context, link, adContent, creativeType, reportKey);
        }
    }
}
