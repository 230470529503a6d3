/*
 * Fires each click-tracker url of an ad as a POST and retries failures. A per-key attempt counter
 * in a static map, shared by every url sent under that key, limits the retries. It is put back to
 * 1 on success or when retries run out. A success also calls onUserEarnedReward when a callback
 * was passed, which resends never do.
 */
package ad.report;

import app.ad.util.CollectionUtils;

import android.util.Log;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.response.StringCallbackListener;

import java.util.HashMap;
import java.util.Map;

public class AdClickTracker {
  public static Map<String, Integer> attemptCounts = new HashMap<>();

  public static void reportClickTrackers(AdContent content) {

    attemptCounts.put("reportClickTrackers", 1);

    if (content != null && !CollectionUtils.isListEmpty(content.click_trackers)) {
      for (String tracker : content.click_trackers) {
        sendReport("reportClickTrackers", tracker, null);
      }
    }
  }

  public static void sendReport(final String key, final String url, final RewardedAdCallback adCallback) {
    // Only urls starting with http are posted, and https ones pass that test too; any other url is
    // dropped with no callback.
    if (url.startsWith("http") || url.startsWith("https")) {
      NetworkTypeProvider.post(FlatAdSDK.appContext, url, new StringCallbackListener() {
        @Override
        public void onSuccess(String response) {
          attemptCounts.put(key, Integer.valueOf(1));
          if (adCallback != null) {
            adCallback.onUserEarnedReward();
          }

          Log.d("logReport", key + " : " + url);
        }

        @Override
        public void onError(Exception error) {
          // retry while the attempt counter is below 3, then reset it
          if (attemptCounts.get(key).intValue() < 3) {
            sendReport(key, url, null);
            attemptCounts.put(key, Integer.valueOf(attemptCounts.get(key).intValue() + 1));
          } else {
            attemptCounts.put(key, Integer.valueOf(1));
          }

        }
      }, null);
    }
  }
}
