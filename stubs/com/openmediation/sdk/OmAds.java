// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk;

import android.util.Log;

/**
 * Init always succeeds, and the callback is called at once; from then on every ad is ready.
 */
public class OmAds {
    private static boolean initialized;

    public static void init(InitConfiguration configuration, InitCallback callback) {
        Log.d("OmAds", "init appKey=" + configuration.appKey);
        initialized = true;
        callback.onSuccess();
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void setUserId(String userId) {
        Log.d("OmAds", "setUserId " + userId);
    }
}
