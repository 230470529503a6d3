/*
 * Builds an ad request from a unit id and ad type, sends it, and later turns the returned ad into
 * cached bitmaps before it notifies listeners. Builder.build() creates the loader, which copies
 * the builder's listeners and extra params, and then posts the request with an AdRequestCallback
 * that holds this loader. That callback fills adContent and then calls prepareAssetsAsync.
 * prepareAssetsAsync loads the image and icon bitmaps on a new thread and posts loadedNotifier to
 * the main thread. startTime is set in build() and is read back by the callback to compute
 * elapsedTime for its events.
 */
package app.ad.request;

import app.ad.util.CollectionUtils;
import app.ad.data.AdRequestParams;
import ad.report.AdEventReporter;
import ad.report.AdBitmapCache;
import ad.report.NetworkTypeProvider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torrono.sdk.BuildConfig;
import com.torrono.sdk.callback.AdBiddingListener;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.ShowCallbackListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AdLoader {
    public final String adType;
    public final String adUnitId;
    public final Context context;
    public final AdBiddingListener biddingListener;
    public final ShowCallbackListener showCallback;
    public final AdLoadListener loadListener;
    /**
     * Ads on the bid path, keyed by the random request id that is handed to the bidding listener.
     * This class only adds entries.
     */
    public final Map<String, AdContent> pendingBids = new HashMap<>();
    /**
     * Filled in build() only when the unit id is non-empty; otherwise it stays null.
     */
    public Map<String, String> requestParams;
    public String requestUrl;
    public String elapsedTime;
    /**
     * Wall-clock time taken just before the request is posted. The callback subtracts it from the
     * reply time to get elapsedTime.
     */
    public long startTime;
    /**
     * The first ad of the response, set by AdRequestCallback before prepareAssetsAsync is called.
     * prepareAssets and loadedNotifier both dereference it without a null check.
     */
    public AdContent adContent;
    public Map<String, String> extraParams;

    /**
     * Reads each builder field once, so changes made to the builder afterwards do not reach this
     * loader.
     */
    public AdLoader(AdLoader.Builder builder) {
        this.adUnitId = Builder.getAdUnitId(builder);
        this.context = Builder.getContext(builder);
        this.adType = Builder.getAdType(builder);
        this.biddingListener = Builder.getBiddingListener(builder);
        this.showCallback = Builder.getShowCallback(builder);
        this.loadListener = Builder.getLoadListener(builder);
        this.extraParams = Builder.getExtraParams(builder);
    }

    /**
     * Bound to the main looper, so loadedNotifier, and every listener call on the asset path with
     * it, runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on a worker thread. It stamps start and gives the image and the icon fresh random cache
     * keys. It then loads the first image and the app icon into the shared bitmapCache under those
     * keys and hands completion to the main thread. The image step is skipped when the image list
     * is empty, but the icon is always loaded.
     */
    private void prepareAssets() {
        adContent.start = System.currentTimeMillis();
        adContent.iconId = UUID.randomUUID().toString();
        adContent.imageId = UUID.randomUUID().toString();
        if (!CollectionUtils.isListEmpty(adContent.image)) {
            Bitmap img = new AdBitmapCache().loadBitmap(adContent.image.get(0).url, adContent, adType, context);
            //图片过大时压缩
            if (img != null && img.getByteCount() > 500000) {
                // Example: a 1000x600 ARGB_8888 bitmap is 2,400,000 bytes, which is over 500000.
                // Re-encoding it as JPEG and decoding with inSampleSize 2 gives 500x300, about
                // 600,000 bytes. A zero width or height drops the image instead.
                if (img.getWidth() != 0 && img.getHeight() != 0) {
                    Log.i("ImageLoadUtil", "\u538b\u7f29\u524d\u5927\u5c0f" + img.getByteCount());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // At quality 100 the JPEG step loses little detail; the size drop comes from
                    // the sampling at decode time. Any alpha channel is lost, because JPEG has
                    // none.
                    img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytes = stream.toByteArray();
                    img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    Log.i("ImageLoadUtil", "\u538b\u7f29\u540e\u5927\u5c0f" + img.getByteCount());
                } else {
                    img = null;
                }
            }
            AdBitmapCache.bitmapCache.put(adContent.imageId, img);
        }
        Bitmap icon = new AdBitmapCache().loadBitmap(adContent.app_icon, adContent, null, context);
        AdBitmapCache.bitmapCache.put(adContent.iconId, icon);
        // Posting, rather than calling directly, keeps every listener callback off this worker
        // thread.
        mainHandler.post(this.loadedNotifier);
    }

    /**
     * Each call starts a new, unpooled thread. Call it only after adContent is set.
     */
    public final void prepareAssetsAsync() {
        new Thread(this::prepareAssets).start();
    }

    /**
     * Marks the ad as loaded, then either routes it to bidding or delivers it. When a bidding
     * listener is set, the load and show listeners are not called here.
     */
    public final Runnable loadedNotifier = new Runnable() {
        @Override
        public void run() {
            adContent.isLoad = true;
            if (biddingListener != null) {
                //竞价广告单独处理
                String requestId = UUID.randomUUID().toString();
                // The ad is stored under the same random id that is passed to getBidding, so that
                // id refers to this ad in pendingBids.
                pendingBids.put(requestId, adContent);
                biddingListener.getBidding(adContent.bid_price, requestId);
            } else {
                // When both listeners are set, both are called, the load listener first.
                if (loadListener != null) {
                    loadListener.onAdSucLoad(adContent);
                }
                //广告数据直接以showCallback返回
                if (showCallback != null) {
                    showCallback.showBack(adContent);
                }

            }
        }
    };

    /**
     * Callers set the public listener and extraParams fields directly, after construction and
     * before build(), because the loader copies them at that point.
     */
    public static class Builder {
        public final String adUnitId;
        public final Context context;
        public final String adType;
        public AdBiddingListener biddingListener;
        public ShowCallbackListener showCallback;
        public AdLoadListener adLoadListener;
        public Map<String, String> extraParams;

        public Builder(Context context, String adUnitId, String adType) {
            this.context = context;
            this.adUnitId = adUnitId;
            this.adType = adType;
        }


        /**
         * Creates the loader and sends the request at once. The loader is returned in both
         * branches, even when no request is sent.
         */
        public AdLoader build() {
            AdLoader adLoader = new AdLoader(this);
            // A null or empty unit id reports failure synchronously and sends nothing, so
            // requestParams and startTime stay unset.
            if (TextUtils.isEmpty(adLoader.adUnitId)) {
                if (adLoader.loadListener != null) {
                    adLoader.loadListener.onAdFailLoad(ErrorCode.FLATErrorCodeNoUnitId);
                }
                AdEventReporter.reportPullFail(adLoader.elapsedTime, adLoader.adUnitId, adLoader.context, adLoader.adType, ErrorCode.FLATErrorCodeNoUnitId.getCode());
            } else {
                adLoader.requestParams = new HashMap<>();
                adLoader.requestParams.put("unitid", adLoader.adUnitId);

                // adType must be non-null here. Only native and banner add ad_type. Rewarded
                // merges extraParams instead, and because putAll runs after unitid is added, it
                // can overwrite unitid. Any other type sends unitid alone.
                if (adLoader.adType.equals("native")) {
                    adLoader.requestParams.put("ad_type", adLoader.adType);
                    adLoader.requestParams.put("video_support", "1");
                } else if (adLoader.adType.equals("banner")) {
                    adLoader.requestParams.put("ad_type", "banner");
                } else if (adLoader.adType.equals("rewarded")) {
                    if (adLoader.extraParams != null) {
                        adLoader.requestParams.putAll(adLoader.extraParams);
                    }
                }

                AdRequestParams requestParams = new AdRequestParams(adLoader.requestParams);
                //广告请求事件
                HashMap<String, Object> event = new HashMap<>();
                event.put("format", AdEventReporter.formatAdType(adLoader.adType));
                event.put("app", adLoader.context.getPackageName());
                event.put("result", "start");
                event.put("cver", BuildConfig.VERSION_NAME);
                event.put("tagid", adLoader.adUnitId);
                event.put("action", "ad_sdk_pull");
                AdEventReporter.uploadLog(event, adLoader.context);
                Log.d("adReq", requestParams.params.toString());
                // Taken just before posting, so elapsedTime covers the network round trip and the
                // parsing done in the callback.
                adLoader.startTime = System.currentTimeMillis();
                adLoader.requestUrl = CollectionUtils.adsUrl;
                // The reply arrives at an AdRequestCallback that holds this loader.
                NetworkTypeProvider.post(adLoader.context, adLoader.requestUrl, new AdRequestCallback(adLoader), requestParams.params);
            }
            return adLoader;
        }

        public static String getAdUnitId(AdLoader.Builder builder) {
            return builder.adUnitId;
        }

        public static Context getContext(Builder builder) {
            return builder.context;
        }

        public static String getAdType(Builder builder) {
            return builder.adType;
        }

        public static AdBiddingListener getBiddingListener(Builder builder) {
            return builder.biddingListener;
        }

        public static ShowCallbackListener getShowCallback(Builder builder) {
            return builder.showCallback;
        }

        public static AdLoadListener getLoadListener(Builder builder) {
            return builder.adLoadListener;
        }

        /**
         * The return type is a raw Map, so the constructor's assignment to Map<String, String>
         * goes through an unchecked conversion.
         */
        public static Map getExtraParams(AdLoader.Builder builder) {
            return builder.extraParams;
        }

    }
}
