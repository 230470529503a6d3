/*
 * Holds process-wide SDK state in static fields. `initialize` stores the application context and
 * credentials, sets the config, ads and log endpoints, and posts a config request carrying common
 * parameters. The getters read what `initialize` stored, so calls made before it return null, or
 * an empty string for the version. `getProxy` lazily builds a single video-caching proxy server
 * from the stored context, so it relies on `initialize` having run first.
 */
package com.torrono.sdk;

import sdk.internal.core.videocache.CacheConfig;
import sdk.internal.core.videocache.ProxyServer;
import app.ad.util.CollectionUtils;
import sdk.internal.core.videocache.file.FileNameGenerator;
import sdk.internal.core.videocache.file.SizeLimiter;
import sdk.internal.core.videocache.headers.UrlSourceFactory;
import sdk.internal.core.videocache.storage.ServerConfig;
import sdk.internal.core.callback.ConfigCallback;
import sdk.internal.core.util.AppInitializer;
import ad.report.AdEventReporter;
import ad.report.NetworkTypeProvider;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class FlatAdSDK {

    public static Context appContext;
    private static ProxyServer proxyCacheServer;

    private static String SDK_VERSION;
    private static String APP_ID;
    private static String APP_TOKEN;

    private static boolean INIT_SUC;

    public static void initialize(Application application, String appId, String token) {
        appContext = application.getApplicationContext();
        fixTimeoutException();
        APP_ID = appId;
        APP_TOKEN = token;
        AppInitializer.init(appContext);
        AppInitializer.setup(appContext);
        Context context = appContext;
        // -Dflatad.server=http://127.0.0.1:PORT points the config, ads and log requests at another server.
        String apiHost = System.getProperty("flatad.server", "https://api.sample-network.example");
        // The same property overrides both hosts, so one override sends API and log traffic to a
        // single server. With it unset, the two defaults differ.
        String logHost = System.getProperty("flatad.server", "https://l.sample-network.example");
        CollectionUtils.configUrl = apiHost + "/api/tracker/config/sdk_conf";
        CollectionUtils.adsUrl = apiHost + "/api/adx/adx/ads_info";
        AdEventReporter.reportUrl = logHost + "/tracking/sdk_log";
        String configUrl = CollectionUtils.configUrl;
        ConfigCallback callback = new ConfigCallback();
        HashMap<String, String> params = new HashMap<>();
        CollectionUtils.fillCommonParams(params, context);
        // The saved last update time is sent only when it is non-empty. For example, a stored
        // "1700" adds lastupdatetime=1700, while a first run with nothing saved adds no such key.
        if (!CollectionUtils.getPref("last_update_time", "").equals("")) {
            params.put("lastupdatetime", CollectionUtils.getPref("last_update_time", ""));
        }
        NetworkTypeProvider.post(context, configUrl, callback, params);
        SDK_VERSION = BuildConfig.VERSION_NAME;
        // This flag is set after `post` is called rather than from `ConfigCallback`, so it does
        // not reflect the config response.
        INIT_SUC = true;
    }

    private static ProxyServer newProxy() {
        ServerConfig serverConfig = CollectionUtils.getServerConfig(appContext);
        File cacheDirectory = CollectionUtils.getVideoCacheDir(appContext);
        // The cache directory is capped at 512 * 1024 * 1024 = 536,870,912 bytes.
        return new ProxyServer(new CacheConfig(
                cacheDirectory, new FileNameGenerator(),
                new SizeLimiter(512L * 1024 * 1024),
                serverConfig, new UrlSourceFactory()
        ));
    }

    // Stops the finalizer watchdog on older OPPO/vivo devices to avoid finalizer timeouts.
    private static void fixTimeoutException() {
        String brand = Build.BRAND;
        if (brand.equalsIgnoreCase("oppo") || brand.equalsIgnoreCase("vivo")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                try {
                    // Reaches the hidden watchdog singleton by reflection, looking up `stop` on
                    // its superclass and invoking it on `INSTANCE`. Any reflection failure is only
                    // printed, so `initialize` carries on.
                    Class<?> clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
                    Method method = clazz.getSuperclass().getDeclaredMethod("stop");
                    method.setAccessible(true);
                    Field field = clazz.getDeclaredField("INSTANCE");
                    field.setAccessible(true);
                    Object watchdog = field.get(null);
                    method.invoke(watchdog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean getInitStatus() {
        return INIT_SUC;
    }

    public static String getAppId() {
        return APP_ID;
    }

    public static String getAppToken() {
        return APP_TOKEN;
    }

    public static String getSdkVersion() {
        return SDK_VERSION == null ? "" : SDK_VERSION;
    }

    public static ProxyServer getProxy() {
        // The server is created on the first call and reused afterwards, so the cache directory
        // and server config read in `newProxy` are fixed at that first call.
        if (proxyCacheServer == null) {
            proxyCacheServer = newProxy();
        }
        return proxyCacheServer;
    }

}
