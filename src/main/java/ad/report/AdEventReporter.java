/*
 * Turns ad lifecycle events into log lines and uploads them. Each report method fills a map with
 * the event's act and action names, plus app and ad identifiers from addAdInfo and addRequestIds,
 * then hands it to uploadLog. uploadLog prepends device details, flattens both maps to
 * backtick-separated text, encrypts it with AES/CBC keyed by the app token, samples it against a
 * stored ratio and passes it to reportWithRetry. That method posts to reportUrl, so reportUrl must
 * be set before any report is sent. Impressions go out at most once per request id.
 */
package ad.report;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torrono.sdk.BuildConfig;
import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.response.StringCallbackListener;
import com.torrono.sdk.ui.MediaView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdEventReporter {
  /**
   * Base endpoint; the app id is appended as a query parameter on each post.
   */
  public static String reportUrl;
  /**
   * Request ids whose impression upload succeeded; checked before sending another impression.
   */
  public static Set<String> recordedImpressions = new HashSet<>();
  /**
   * One counter shared by every in-flight upload, so failures of different reports draw on the
   * same retry budget.
   */
  public static int retryCount = 1;

  public static void uploadLog(final Map<String, Object> params, final Context context) {
    HashMap deviceInfo = new HashMap();
    deviceInfo.put("anm", "adsdk");
    deviceInfo.put("ver", String.valueOf(CollectionUtils.getVersionCode(context)));
    deviceInfo.put("did", DeviceIds.getAndroidId(context));
    deviceInfo.put("gaid", DeviceIds.getGaid(context));
    deviceInfo.put("pf", "android");
    deviceInfo.put("os", String.valueOf(Build.VERSION.SDK_INT));
    deviceInfo.put("brd", Build.MANUFACTURER);
    deviceInfo.put("mod", Build.MODEL);
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
    String country = telephonyManager.getNetworkCountryIso();
    if (TextUtils.isEmpty(country)) {
      country = Locale.getDefault().getCountry();
    }

    deviceInfo.put("cou", country);
    deviceInfo.put("slan", Locale.getDefault().getDisplayLanguage());
    deviceInfo.put("pkg", context.getPackageName());
    // HashMap.toString gives {k1=v1, k2=v2}; stripping the braces and turning each ", " into a
    // backtick gives k1=v1`k2=v2. Key order follows the hash map, not insertion, and a ", " inside
    // a value is replaced as well.
    String deviceText = deviceInfo.toString();
    String devicePart = deviceText.substring(1, deviceText.length() - 1);
    devicePart = devicePart.replace(", ", "`");
    // These are written into the caller's map, so after the call the caller's map also holds type,
    // logtime and log_id.
    params.put("type", 0);
    long logTime = System.currentTimeMillis();
    params.put("logtime", logTime);
    params.put("log_id", UUID.randomUUID());
    String paramsPart = params.toString();
    paramsPart = paramsPart.substring(1, paramsPart.length() - 1);
    paramsPart = paramsPart.replace(", ", "`");
    String logLine = devicePart + "|||" + paramsPart;
    Log.d("logReport",logLine);
    String encrypted = null;
    if (!TextUtils.isEmpty(logLine)) {
      try {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        int blockSize = cipher.getBlockSize();
        byte[] plain = logLine.getBytes();
        int plainLength = plain.length;
        int paddedLength = plainLength;
        // NoPadding: zero-fill up to a whole number of blocks
        if (plainLength % blockSize != 0) {
          // With 16-byte AES blocks, a 37-byte line leaves a remainder of 5 and is padded by 11 to
          // 48 bytes; a 48-byte line is left as is.
          paddedLength = plainLength + (blockSize - plainLength % blockSize);
        }

        byte[] padded = new byte[paddedLength];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        // The same app token bytes serve as both key and IV, so the token must encode to exactly
        // 16 bytes for the IV and a valid AES key size, or init throws and is caught below.
        IvParameterSpec iv = new IvParameterSpec(FlatAdSDK.getAppToken().getBytes());
        SecretKeySpec key = new SecretKeySpec(FlatAdSDK.getAppToken().getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        encrypted = Base64.encodeToString(cipher.doFinal(padded), Base64.DEFAULT);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // nextFloat is in [0, 1), so the default ratio of 1.0 uploads every line, and a stored ratio
    // of 0.25 uploads about one line in four.
    float sample = new Random().nextFloat();
    float uploadRatio = FlatAdSDK.appContext.getSharedPreferences("flat_sdk_pref", Context.MODE_PRIVATE).getFloat("last_upload_log_ratio", 1.0F);
    // only a sampled share of the logs is uploaded
    if (sample <= uploadRatio) {
      String act = String.valueOf(params.get("act"));
      // act goes through String.valueOf, so a map with no act yields the text null, as in
      // pull-fail reports; req_id is cast and is null there.
      reportWithRetry(encrypted, context,(String) params.get("req_id"),act);
    }
    Log.d("logReport",String.valueOf(FlatAdSDK.appContext.getSharedPreferences("flat_sdk_pref", Context.MODE_PRIVATE).getFloat("last_upload_log_ratio", 1.0F)));

   }

  public static void reportWithRetry(final String body, final Context context, String reqId,final String act)  {
    HashMap commonParams = new HashMap();
    // commonParams is sent as form fields alongside the encrypted body.
    CollectionUtils.fillCommonParams(commonParams, context);
    // Only impressions are deduplicated; a request id already in the set stops the upload before
    // any network call.
    if(act.equals("imp")){
      if(recordedImpressions.contains(reqId)){
        Log.d("logReport","already record");
        return;
      }
    }
   String url = reportUrl + "?appid=" + FlatAdSDK.getAppId();
    StringCallbackListener stringCallbackListener = new StringCallbackListener() {
      @Override
      public void onSuccess(String response) {
        Log.d("logReport","suc： "+act+" "+response+" status "+response);
        // The id is recorded only after the server answers, so two impressions for one request
        // both go out if the second is sent before the first succeeds.
        if(act.equals("imp")){
          recordedImpressions.add(reqId);
        }

        retryCount=1;
      }

      @Override
      public void onError(Exception e) {
        // Trace: counts 1, 2 and 3 each resend and the count then reaches 4, which resets to 1.
        // With no other upload sharing the counter, one failing report makes up to three resends.
        if(retryCount<=3){
          reportWithRetry(body, context,reqId,act);
          Log.d("logReport","retry");
          retryCount++;
        }
        else {
          retryCount=1;
        }

        Log.d("logReport","fail "+String.valueOf(e));
      }
    };
    NetworkTypeProvider.postAsync(context, url, stringCallbackListener, commonParams, true,body);

  }

  /**
   * Creative type 1 also records the video's played flag and play seconds from MediaView; the
   * other arguments are passed through as given.
   */
  public static void reportClick(AdContent content, Context context, String creativeType, String click, String act, String reportKey) {
    HashMap params = new HashMap();
    if (!TextUtils.isEmpty(creativeType)) {
      if (creativeType.equals("1")) {
        params.put("is_played", MediaView.getIsPlayed().toString());
        params.put("play_sec", String.valueOf(MediaView.getPlaySec()));
      }
    }

    params.put("act", act);
    String orientation = getOrientation(context);
    params.put("is_horizon", orientation);
    // Compares the ad's app bundle with each installed package name; a null or empty bundle, or an
    // empty package list, gives false.
    String appBundle = content.app_bundle;
    boolean installed = false;
    if (appBundle != null && !appBundle.isEmpty()) {
      PackageManager packageManager = context.getPackageManager();
      List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
      if (installedPackages != null && !installedPackages.isEmpty()) {
        int index = 0;

        while (true) {
          if (index >= installedPackages.size()) {
            installed = false;
            break;
          }

          if (appBundle.equals(installedPackages.get(index).packageName)) {
            installed = true;
            break;
          }

          ++index;
        }
      }
    }

    params.put("is_download_ok", String.valueOf(installed));
    params.put("creative_type", creativeType);
    params.put("click", click);
    params.put("dsp", content.platform);
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("action", "ad_sdk_action");
    uploadLog(params, context);
  }

  /**
   * Adds the four request identifiers that tie an event to one served ad; every report built from
   * an AdContent calls it.
   */
  public static void addRequestIds(Map params, AdContent content) {
    params.put("req_id", content.req_id);
    params.put("imp_id", content.imp_id);
    params.put("creative_id", content.creative_id);
    params.put("campaign_id", content.campaign_id);
  }

  public static void reportPlayFail(AdContent content, Context context, String reportKey) {
    HashMap params = new HashMap();
    params.put("act", "play_fail");
    params.put("dsp", content.platform);
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("action", "ad_video_action");
    uploadLog(params, context);
  }

  public static void reportClose(AdContent content, Context context, String reportKey) {
    HashMap params = new HashMap();
    params.put("act", "close");
    params.put("dsp", content.platform);
    String orientation = getOrientation(context);
    params.put("is_horizon", orientation);
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("action", "ad_sdk_action");
    uploadLog(params, context);
  }

  public static void reportImpression(AdContent content, Context context, String reportKey, String creativeType) {
    HashMap params = new HashMap();
    params.put("act", "imp");
    params.put("dsp", content.platform);
    String orientation = getOrientation(context);
    params.put("is_horizon", orientation);
    params.put("creative_type", creativeType);
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("action", "ad_sdk_action");
    uploadLog(params, context);
  }

  public static void addAdInfo(Map params, AdContent content, Context context) {
    params.put("app", context.getPackageName());
    params.put("format", formatAdType(content.ad_type));
    params.put("tagid", content.unitid);
    params.put("cver", BuildConfig.VERSION_NAME);
  }

  public static void reportVideoAction(AdContent content, String act, Context context, String reportKey) {
    HashMap params = new HashMap();
    params.put("act", act);
    params.put("dsp", content.platform);
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("action", "ad_video_action");
    uploadLog(params, context);
  }

  /**
   * Load events share the action ad_sdk_load and are told apart by act: start, suc or fail.
   */
  public static void reportLoadStart(AdContent content, Context context, String reportKey) {
    HashMap params = new HashMap();
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("act", "start");
    params.put("action", "ad_sdk_load");
    uploadLog(params, context);
  }

  /**
   * Takes no AdContent, so the identifiers come from the arguments and the network label from
   * NetworkTypeProvider; count is always 1.
   */
  public static void reportPullFail(String time, String unitId, Context context, String adType, int errorCode) {
    HashMap params = new HashMap();
    params.put("tm", time);
    String packageName = context.getPackageName();
    params.put("app", packageName);
    params.put("format", formatAdType(adType));
    params.put("tagid", unitId);
    params.put("cver", BuildConfig.VERSION_NAME);
    params.put("count", "1");
    String networkType = NetworkTypeProvider.getNetworkType(context);
    params.put("network", networkType);
    params.put("result", "fail");
    params.put("errmsg", errorCode);
    params.put("action", "ad_sdk_pull");
    uploadLog(params, context);
  }

  public static void reportLoadSuccess(AdContent content, String size, String loadTime, Context context, String isGif, String reportKey) {
    HashMap params = new HashMap();
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("is_gif", isGif);
    params.put("act", "suc");
    params.put("size", size);
    params.put("load_tm", loadTime);
    params.put("action", "ad_sdk_load");
    uploadLog(params, context);
  }

  public static void reportLoadFail(AdContent content, String loadTime, Context context, String reportKey, int errorCode) {
    HashMap params = new HashMap();
    addAdInfo(params, content, context);
    addRequestIds(params, content);
    params.put("act", "fail");
    params.put("load_tm", loadTime);
    params.put("action", "ad_sdk_load");
    params.put("errmsg", errorCode);
    uploadLog(params, context);
  }

  /**
   * A null ad type becomes an empty string; for example, Banner becomes banner.
   */
  public static String formatAdType(String adType) {
    return adType != null ? adType.toLowerCase() : "";
  }

  /**
   * Portrait gives 0, landscape gives 1, and any other or undefined orientation falls back to 0.
   */
  public static String getOrientation(Context context) {
    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      return "0";
    } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return "1";
    }
    return "0";
  }
}
