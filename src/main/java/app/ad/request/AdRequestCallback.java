/*
 * Receives the server reply for one AdLoader request, turns it into ad content, and starts asset
 * loading and timing reports. onSuccess decodes the JSON with Gson, rejects failed or empty
 * replies, and takes the first ad as the loader's content. Ads that carry VAST XML, up to the
 * first one without it, are parsed into a VastData tree whose values overwrite the ad's title,
 * image, trackers and video fields. For the first ad's video it picks a playable URL from the disk
 * cache, the local proxy or the raw source. It then calls prepareAssetsAsync and logs a success
 * event.
 */
package app.ad.request;

import sdk.internal.core.videocache.CacheConfig;
import app.ad.util.CollectionUtils;
import sdk.internal.core.videocache.ProxyServer;
import sdk.internal.core.videocache.file.CacheWorker;
import ad.report.AdEventReporter;
import ad.report.NetworkTypeProvider;
import ad.report.TrackerUrlBuilder;
import app.ad.vast.MediaFile;
import app.ad.vast.StaticResource;
import app.ad.vast.Tracking;
import app.ad.vast.VastCreative;
import app.ad.vast.VastData;
import app.ad.vast.VastLinear;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.response.AdResponse;
import com.torrono.sdk.response.Image;
import com.torrono.sdk.response.Response;
import com.torrono.sdk.response.StringCallbackListener;
import com.torrono.sdk.response.Video;
import com.torrono.sdk.statics.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdRequestCallback implements StringCallbackListener {
    /**
     * The loader whose adContent and elapsedTime this callback fills and whose listeners it calls.
     */
    public final AdLoader loader;

    public AdRequestCallback(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onError(Exception e) {
        Log.w("adReq", "req: adUnitId = " + loader.adUnitId + ", fail = " + e);
        if (loader.loadListener != null) {
            loader.loadListener.onAdFailLoad(ErrorCode.FLATErrorUnknown);
        }
    }

    @Override
    public void onSuccess(String result) {
        // The anonymous TypeToken subclass keeps the generic Response<AdResponse> type for Gson,
        // which a plain class literal would lose to erasure.
        Gson gson = new Gson();
        Type type = new TypeToken<Response<AdResponse>>() {
        }.getType();
        Response<AdResponse> response = gson.fromJson(result, type);
        if (response != null) {
            Log.d("adReq", "req :adUnitId = " + loader.adUnitId + ", suc : msg = " + response.msg + ", status = " + response.status);
        }
        // Any of these counts as no data: a null reply, a status other than 1, missing data, an
        // empty ad list, or a null first ad.
        if (response == null || response.status != 1 || response.data == null
                || CollectionUtils.isListEmpty(response.data.ads) || response.data.ads.get(0) == null) {
            loader.elapsedTime = String.valueOf(System.currentTimeMillis() - loader.startTime);
            if (loader.loadListener != null) {
                loader.loadListener.onAdFailLoad(ErrorCode.FLATErrorCodeNoAdData);
            }
            AdEventReporter.reportPullFail(loader.elapsedTime, loader.adUnitId, loader.context, loader.adType, ErrorCode.FLATErrorCodeNoAdData.getCode());
            // Returning here leaves adContent unset, so no asset loading starts.
            return;
        }
        //设置content
        loader.adContent = response.data.ads.get(0);
        // The loop stops at the first ad whose VAST text is empty. Ads after it keep their JSON
        // fields even if they carry VAST.
        for (AdContent adContent : response.data.ads) {
            if (TextUtils.isEmpty(adContent.getVast())) {
                break;
            }
            //解析Vast xml返回的数据
            VastData vastStruct = new VastData();
            // A new parser is made for each ad, so a failure in one ad's XML only skips that ad.
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(adContent.getVast()));
                int eventType = parser.getEventType();
                VastCreative creative = null;
                VastLinear linear = null;
                // Walks events until END_DOCUMENT and reacts to start tags only. nextText() reads
                // an element's text and leaves the parser on that element's end tag.
                for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        Log.d("xmlParser", "start name:" + name);
                        if ("AdTitle".equals(name)) {
                            vastStruct.wrapper.ad.title = parser.nextText();
                        }
                        if ("Impression".equals(parser.getName())) {
                            vastStruct.wrapper.ad.impressions.add(parser.nextText());
                        }
                        // Each Creative starts a new entry. Linear attaches to the most recent
                        // creative, and Duration, MediaFile, Tracking and the click tags attach to
                        // the most recent linear. These tags are ignored when no Creative or
                        // Linear has been seen yet.
                        if ("Creative".equals(parser.getName())) {
                            creative = new VastCreative();
                            vastStruct.wrapper.ad.creatives.add(creative);
                        }
                        if ("Linear".equals(parser.getName()) && creative != null) {
                            linear = new VastLinear();
                            creative.linear = linear;
                        }
                        if ("Duration".equals(parser.getName()) && linear != null) {
                            linear.duration = parser.nextText();
                        }
                        if ("MediaFile".equals(parser.getName()) && linear != null) {
                            MediaFile mediaFile = new MediaFile();
                            // A missing or non-numeric size attribute becomes 0; for example,
                            // width="1280" height="720" gives 1280 and 720.
                            mediaFile.height = parseIntOrDefault(parser.getAttributeValue(null, "height"), 0);
                            mediaFile.width = parseIntOrDefault(parser.getAttributeValue(null, "width"), 0);
                            mediaFile.url = parser.nextText();
                            linear.mediaFiles.add(mediaFile);
                        }
                        if ("Tracking".equals(parser.getName()) && linear != null) {
                            Tracking tracking = new Tracking();
                            // The event attribute, such as start or midpoint, is the key that
                            // findValues matches later. It is null when the attribute is absent.
                            tracking.event = parser.getAttributeValue(null, "event");
                            tracking.url = parser.nextText();
                            linear.trackings.add(tracking);
                        }
                        if ("ClickThrough".equals(parser.getName()) && linear != null) {
                            linear.clickInfo.clickThrough = parser.nextText();
                        }
                        if ("ClickTracking".equals(parser.getName()) && linear != null) {
                            linear.clickInfo.clickTrackers.add(parser.nextText());
                        }
                        if ("Description".equals(parser.getName())) {
                            vastStruct.wrapper.ad.description = parser.nextText();
                        }
                        if ("StaticResource".equals(parser.getName()) && linear != null) {
                            StaticResource resource = new StaticResource();
                            parser.nextText();
                            linear.staticResources.add(resource);
                        }
                        if ("ImageUrl".equals(parser.getName())) {
                            vastStruct.wrapper.ad.imageUrl = parser.nextText();
                        }
                        if ("ImageHeight".equals(parser.getName())) {
                            vastStruct.wrapper.ad.height = parseIntOrDefault(parser.nextText(), 0);
                        }
                        if ("ImageWidth".equals(parser.getName())) {
                            vastStruct.wrapper.ad.width = parseIntOrDefault(parser.nextText(), 0);
                        }
                        if ("Deeplink".equals(parser.getName())) {
                            vastStruct.wrapper.ad.deeplink = parser.nextText();
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                // A VAST text that cannot be read leaves the ad's own fields as they are.
                e.printStackTrace();
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                // The same applies to read errors: mVastStruct stays unset for this ad and the
                // loop moves on.
                continue;
            }
            adContent.mVastStruct = vastStruct;
            // When the check passes, the parsed values replace the JSON fields unconditionally. A
            // tag missing from the XML leaves whatever default VastData holds.
            if (vastStruct.wrapper != null && vastStruct.wrapper.ad != null) {
                //AdContent里面使用mVastStruct的数据
                adContent.title = vastStruct.wrapper.ad.title;
                adContent.desc = vastStruct.wrapper.ad.description;
                adContent.imp_trackers = vastStruct.wrapper.ad.impressions;

                // The image list is replaced with a single Image built from ImageUrl, ImageWidth
                // and ImageHeight.
                adContent.image = new ArrayList<>();
                Image image = new Image();
                image.url = adContent.mVastStruct.wrapper.ad.imageUrl;
                image.w = adContent.mVastStruct.wrapper.ad.width;
                image.h = adContent.mVastStruct.wrapper.ad.height;
                adContent.image.add(image);

                adContent.deep_link = adContent.mVastStruct.wrapper.ad.deeplink;

                //直接取第一个creative
                List<VastCreative> creativeList = adContent.mVastStruct.wrapper.ad.creatives;
                // Only the first creative is used, and only if it has a Linear.
                if (!CollectionUtils.isListEmpty(creativeList) && creativeList.get(0) != null
                        && creativeList.get(0).linear != null) {
                    VastCreative creativeTemp = creativeList.get(0);
                    adContent.link = creativeTemp.linear.clickInfo.clickThrough;
                    //clickTrackers
                    adContent.click_trackers = creativeTemp.linear.clickInfo.clickTrackers;

                    adContent.duration = creativeTemp.linear.duration;
                    //视频impression
                    adContent.video.imp_trackers = TrackerUrlBuilder.findValues("start", creativeTemp);
                    //1/4
                    adContent.video.imp2_trackers = TrackerUrlBuilder.findValues("firstQuartile", creativeTemp);
                    //2/4
                    adContent.video.imp5_trackers = TrackerUrlBuilder.findValues("midpoint", creativeTemp);
                    //3/4
                    adContent.video.imp7_trackers = TrackerUrlBuilder.findValues("thirdQuartile", creativeTemp);
                    //4/4(完成)
                    adContent.video.impf_trackers = TrackerUrlBuilder.findValues("complete", creativeTemp);
                    //判断视频横竖屏
                    try {
                        // The first media file decides orientation. For example, 1280x720 gives
                        // landscape, while 720x1280 or a square file gives portrait. With no media
                        // files the catch sets portrait and video.url keeps its JSON value.
                        MediaFile file = creativeTemp.linear.mediaFiles.get(0);
                        adContent.isLandscape = file.width > file.height;
                        //视频地址
                        adContent.video.url = file.url;
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        adContent.isLandscape = false;
                    }
                }
            }
        }

        //生成视频的缓存代理地址
        AdContent loadedContent = loader.adContent;
        Video video = loadedContent.video;
        // Without a video URL, proxyUrl is left unset.
        if (video != null && video.url != null) {
            ProxyServer proxy = FlatAdSDK.getProxy();
            // Below API 21 the raw source URL is used directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                loadedContent.proxyUrl = loadedContent.video.url;
            } else {
                String url = loadedContent.video.url;
                Objects.requireNonNull(url, "Url can't be null!");
                CacheConfig config = proxy.config;
                // The cache file name is derived from the source URL by the configured generator,
                // so the same URL always maps to the same file.
                File cacheFile = new File(config.cacheRoot, config.fileNameGenerator.generate(url));
                // A cached file wins: the file is handed to the disk-usage worker's executor, and
                // playback uses its file URI.
                if (cacheFile.exists()) {
                    CacheWorker worker = proxy.config.diskUsage;
                    worker.executor.submit(worker.new FileUsageTask(cacheFile));
                    url = Uri.fromFile(cacheFile).toString();
                } else if (proxy.isAlive()) {
                    String encodedUrl;
                    try {
                        encodedUrl = URLEncoder.encode(url, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this branch is
                        // not expected to run.
                        throw new RuntimeException("Error encoding url", e);
                    }
                    url = String.format(Locale.US, "http://%s:%d/%s", "127.0.0.1", proxy.port, encodedUrl);
                }
                loadedContent.proxyUrl = url;
            }
        }

        //生成及下载固定资源文件。
        loader.prepareAssetsAsync();

        AdContent pulledContent = loader.adContent;
        // elapsedTime therefore covers the request, parsing and proxy setup, but not image
        // loading.
        loader.elapsedTime = String.valueOf(System.currentTimeMillis() - loader.startTime);
        HashMap<String, Object> event = new HashMap<>();
        AdEventReporter.addAdInfo(event, pulledContent, loader.context);
        event.put("tm", loader.elapsedTime);
        event.put("count", "1");
        event.put("network", NetworkTypeProvider.getNetworkType(loader.context));
        AdEventReporter.addRequestIds(event, pulledContent);
        event.put("result", "suc");
        event.put("action", "ad_sdk_pull");
        AdEventReporter.uploadLog(event, loader.context);
    }

    /**
     * Surrounding whitespace is trimmed before parsing, so " 720 " gives 720, while null or "abc"
     * gives the default.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
