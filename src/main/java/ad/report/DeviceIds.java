/*
 * Supplies the Android id and the advertising id for log lines, caching each in a static field and
 * in stored preferences. The Android id is read from secure settings when it is first needed. The
 * advertising id is fetched on the background pool, so an early getGaid call can return the empty
 * initial value while the fetch runs; later calls see the stored id.
 */
package ad.report;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class DeviceIds {
  public static String gaid = "";
  public static String androidId;
  public static String softId;
  public static String abSlot;

  public DeviceIds() {
  }

  public static void fetchGaid(Context context) {
    try {
      Tag info = CollectionUtils.fetchAdvertisingId(context);
      gaid = info.id;
      CollectionUtils.putPref("key_gaid", gaid);
      Log.d("OSUtil", "fectGaid " + gaid);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void fetchGaidAsync(final Context context) {
    BackgroundExecutor.executor.submit(() -> {
      fetchGaid(context);
      });
    }

  public static String getAndroidId(Context context) {
    if (TextUtils.isEmpty(androidId)) {
      androidId = CollectionUtils.getPref("key_androidId", "");
    }

    if (TextUtils.isEmpty(androidId)) {
      androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
      CollectionUtils.putPref("key_androidId", androidId);
    }

    Log.d("OSUtil", "AndroidId " + androidId);
      return androidId;
    }

  // cached value first, then the stored one, else start an async fetch
  public static String getGaid(Context context) {
    if (!TextUtils.isEmpty(gaid)) {
      return gaid;
    } else {
      gaid = CollectionUtils.getPref("key_gaid", "");
      if (!TextUtils.isEmpty(gaid)) {
        return gaid;
      } else {
        fetchGaidAsync(context);
        return gaid;
      }
    }
  }
}
