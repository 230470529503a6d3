/*
 * Static helpers for an ad SDK. They build the common request parameter map and sign it, read the
 * app version, and store small strings in shared preferences. They also locate the video cache
 * directory, read the advertising id over a binder, open deeplink, browser or market links while
 * reporting clicks, and handle nulls and closing. fillCommonParams gathers device, locale, screen
 * and app details, creating and persisting a soft id and an A/B slot on first use. It then calls
 * fillSignedParams to add a nonce, a timestamp and a SHA-1 signature. Values are kept across calls
 * in static fields here and in DeviceIds and ScreenUtil, and the preference helpers need
 * FlatAdSDK.appContext to be set.
 */
package app.ad.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.response.AdContent;

import ad.report.AdEventReporter;
import ad.report.BinderConnection;
import ad.report.DeviceIds;
import ad.report.NetworkTypeProvider;
import ad.report.ScreenUtil;
import ad.report.Tag;
import ad.report.TimeFormatter;
import app.ad.util.source.ContextSourceFactory;
import app.ad.util.source.DefaultSourceFactory;
import app.ad.util.source.SourceFactory;
import sdk.internal.core.videocache.storage.ServerConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class CollectionUtils {
    public static String configUrl;
    public static String adsUrl;
    /**
     * Holds "1" or "0" once checked, and is empty until then. It is computed once per process by
     * fillCommonParams.
     */
    public static String googlePlayInstalled;

    /**
     * Writes every key with put, so existing entries with the same keys are overwritten. The
     * signing step runs last.
     */
    public static void fillCommonParams(Map<String, String> params, Context context) {
        params.put("gaid", DeviceIds.getGaid(context));

        // Both "aid" and "did" carry the same Android id.
        params.put("aid", DeviceIds.getAndroidId(context));
        params.put("did", DeviceIds.getAndroidId(context));

        // The soft id is taken from memory first, then from preferences, and only then made as a
        // new random UUID and saved. It therefore stays the same across launches until the
        // preferences are cleared.
        if (TextUtils.isEmpty(DeviceIds.softId)) {
            DeviceIds.softId = getPref("key_soft_id", "");
        }
        if (TextUtils.isEmpty(DeviceIds.softId)) {
            DeviceIds.softId = UUID.randomUUID().toString();
            putPref("key_soft_id", DeviceIds.softId);
        }
        params.put("sid", DeviceIds.softId);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the network country code, falling back to the default locale's country when that is
        // empty.
        String country = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        params.put("cou", country);

        // A new request id is made on every call.
        params.put("req_id", UUID.randomUUID().toString());
        // This is the language's display name in the default locale, for example "English", not a
        // language code.
        params.put("lan", Locale.getDefault().getDisplayLanguage());
        if (TextUtils.isEmpty(DeviceIds.abSlot)) {
            DeviceIds.abSlot = getPref("key_ab_slot", "");
        }
        if (TextUtils.isEmpty(DeviceIds.abSlot)) {
            // The slot is a random number from 0 to 99 inclusive, persisted the same way as the
            // soft id.
            DeviceIds.abSlot = String.valueOf(new Random().nextInt(100));
            putPref("key_ab_slot", DeviceIds.abSlot);
        }
        params.put("abslot", DeviceIds.abSlot);

        params.put("local_time", TimeFormatter.hourMinuteFormat.format(new Date()));

        if (TextUtils.isEmpty(googlePlayInstalled)) {
            try {
                PackageManager manager = context.getPackageManager();
                // getPackageInfo throws when the Play Store package is absent, and that failure
                // becomes "0".
                manager.getPackageInfo("com.android.vending", 0);
                googlePlayInstalled = "1";
            } catch (Exception e) {
                googlePlayInstalled = "0";
            }
        }

        params.put("gp_installed", googlePlayInstalled);
        params.put("api_ver", getVersionName(context));
        params.put("brd", Build.MANUFACTURER);
        params.put("mod", Build.MODEL);
        params.put("os", String.valueOf(Build.VERSION.SDK_INT));

        int height = ScreenUtil.screenHeight;
        // Screen size is measured lazily when the stored height is not positive.
        if (height <= 0) {
            ScreenUtil.initScreenSize(context);
            height = ScreenUtil.screenHeight;
        }

        params.put("sh", String.valueOf(height));

        int width = ScreenUtil.screenWidth;
        // The width is measured again only when the stored width is negative.
        if (width < 0) {
            ScreenUtil.initScreenSize(context);
            width = ScreenUtil.screenWidth;
        }
        params.put("sw", String.valueOf(width));

        params.put("bundle", context.getPackageName());
        params.put("ver", getVersionName(context));
        params.put("net", NetworkTypeProvider.getNetworkType(context));
        params.put("pkg", context.getPackageName());

        // Signing runs last, after all the common keys are in place.
        fillSignedParams(context, params);
    }

    /**
     * Returns -1 when the package lookup fails, and that value then appears as "verc".
     */
    public static long getVersionCode(Context context) {
        PackageInfo packInfo = null;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packInfo != null) {
            return packInfo.versionCode;
        }
        return -1;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageInfo packInfo = null;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packInfo != null) {
            return packInfo.versionName;
        }
        return "";
    }

    /**
     * apply writes to disk in the background. FlatAdSDK.appContext must be non-null here and in
     * getPref.
     */
    public static void putPref(String key, String value) {
        SharedPreferences pref = FlatAdSDK.appContext.getSharedPreferences("flat_sdk_pref", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    public static String getPref(String key, String defValue) {
        SharedPreferences pref = FlatAdSDK.appContext.getSharedPreferences("flat_sdk_pref", Context.MODE_PRIVATE);
        return  pref.getString(key, defValue);
    }

    public static void fillSignedParams(Context context, Map<String, String> params) {
        // A UUID string without its four dashes is 32 hex characters, and the first 16 of them
        // become the nonce.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The time is in whole seconds since the epoch.
        String currentTime = String.valueOf(System.currentTimeMillis() / 1000);
        params.put("appid", FlatAdSDK.getAppId());
        params.put("nonce", nonce);
        params.put("currtime", currentTime);
        String appToken = FlatAdSDK.getAppToken();
        String sign = "";

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            // The signature is the SHA-1 of the token, nonce and time concatenated in that order.
            // Java string concatenation turns a null token into the text "null".
            sha1.update((appToken + nonce + currentTime).getBytes("UTF-8"));
            byte[] digest = sha1.digest();
            Formatter formatter = new Formatter();
            int length = digest.length;

            for (int i = 0; i < length; ++i) {
                byte b = digest[i];
                // A negative byte is formatted as its unsigned value, so each byte becomes two
                // lowercase hex digits, for example -85 gives "ab". The 20 digest bytes give 40
                // characters.
                formatter.format("%02x", b);
            }

            sign = formatter.toString();
            formatter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("sign", sign);
        params.put("pf", "android");
        params.put("verc", String.valueOf(getVersionCode(context)));
    }

    /**
     * Prefers Android/data/<package>/cache on external storage when it is mounted and that
     * directory exists or can be created. Otherwise it falls back to the internal cache directory,
     * and then to a fixed internal path. The returned "video-cache" subdirectory is not created
     * here.
     */
    public static File getVideoCacheDir(Context context) {
        String state = "";
        try {
            // If this throws, state stays empty and the external branch is skipped.
            state = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
        }

        File cacheDir = null;
        if ("mounted".equals(state)) {
            File externalDataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
            File appCacheDir = new File(new File(externalDataDir, context.getPackageName()), "cache");
            if (appCacheDir.exists() || appCacheDir.mkdirs()) {
                cacheDir = appCacheDir;
            }
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(cacheDirPath);
        }

        return new File(cacheDir, "video-cache");
    }

    /**
     * What the video proxy learns of its sources is kept in memory, so the context is not used.
     */
    public static ServerConfig getServerConfig(Context context) {
        return new ServerConfig();
    }

    /**
     * Ignores a null argument and swallows IOException. Other exceptions from close still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Blocks while binding, so calling it on the main thread throws IllegalStateException. It
     * needs the Play Store package, binds the Google Play services advertising id service, reads
     * the id and the limit flag through two binder transactions, and unbinds. Every throwable is
     * rethrown unchecked through sneakyThrow, so callers may receive IOException without a throws
     * clause.
     */
    public static Tag fetchAdvertisingId(Context context) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot be called from the main thread");
            }

            boolean limitTrackEnabled = false;
            String id = null;

            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }

            BinderConnection connection = new BinderConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            // A false result means the service could not be bound, and no unbind is attempted
            // because this throws before the try block.
            boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                throw new IOException("Google Play connection failed");
            }

            try {
                IBinder binder = connection.takeBinder();

                // Transaction 1 reads the advertising id
                Parcel idData = Parcel.obtain();
                Parcel idReply = Parcel.obtain();
                try {
                    idData.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    binder.transact(1, idData, idReply, 0);
                    // Rethrows any exception sent back by the remote side before the reply is
                    // read.
                    idReply.readException();
                    id = idReply.readString();
                } finally {
                    idReply.recycle();
                    idData.recycle();
                }

                // Transaction 2 reads the limit-ad-tracking flag
                Parcel limitData = Parcel.obtain();
                Parcel limitReply = Parcel.obtain();
                try {
                    limitData.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    limitData.writeInt(1);
                    binder.transact(2, limitData, limitReply, 0);
                    limitReply.readException();
                    // Any nonzero int means limit ad tracking is on.
                    limitTrackEnabled = limitReply.readInt() != 0;
                } finally {
                    limitReply.recycle();
                    limitData.recycle();
                }

                return new Tag(id, limitTrackEnabled);
            } catch (Exception e) {
                throw e;
            } finally {
                // Unbinds in finally, so a bound connection is released after success and after
                // failure.
                context.unbindService(connection);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fails if the path exists but is not a directory, and creates missing parents along with the
     * directory itself.
     */
    public static void ensureDir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("File " + dir + " is not directory!");
            }
        } else if (!dir.mkdirs()) {
            throw new IOException(String.format("Directory %s can't be created", dir.getAbsolutePath()));
        }

    }

    /**
     * Returns its argument, so it can check and assign in one expression, as CacheLoader's
     * constructor does.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static SourceFactory createDefaultFactory() {
        return new DefaultSourceFactory();
    }

    public static SourceFactory createContextFactory(Context context) {
        return new ContextSourceFactory(context);
    }

    /**
     * Turns percent escapes into UTF-8 characters and '+' into a space, for example "a%20b+c"
     * becomes "a b c". UTF-8 is always supported in Java, so the catch is only there to satisfy
     * the compiler.
     */
    public static String urlDecode(String param) {
        try {
            return URLDecoder.decode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error decoding url", e);
        }
    }

    /**
     * Returns false without any fallback when the deeplink is empty. If the activity cannot start,
     * it opens the url in a browser and returns false. The deeplink click is reported only after
     * startActivity succeeds.
     */
    public static boolean openDeeplink(Context context, String packName, String deeplink, String url, AdContent content, String creativeType, String reportKey) {
        if (TextUtils.isEmpty(deeplink)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (context instanceof Application) {
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (!TextUtils.isEmpty(packName)) {
            // When a package is given, the intent resolves only within that app.
            intent.setPackage(packName);
        }

        intent.setData(Uri.parse(deeplink));

        try {
            context.startActivity(intent);
            AdEventReporter.reportClick(content, context, creativeType, "deeplink", "click", reportKey);
        } catch (Exception e) {
            openBrowser(context, url, content, creativeType, reportKey);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The click is reported before the activity starts, so it is counted even if starting the
     * activity fails.
     */
    public static void openBrowser(Context context, String url, AdContent content, String creativeType, String reportKey) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AdEventReporter.reportClick(content, context, creativeType, "browser", "click", reportKey);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a market click and then opens the url. Any failure is silently ignored.
     */
    public static void openMarket(Context context, String url, AdContent content, String creativeType, String reportKey) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AdEventReporter.reportClick(content, context, creativeType, "market", "click", reportKey);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Check a {@link List} is empty or not, works for both the {@code null} condition.
     *
     * @param list Input List.
     * @return {@code true} if the input list is empty, otherwise {@code false}.
     */
    public static <T> boolean isListEmpty(List<T> list) {
        return (list == null || list.isEmpty());
    }

    public static String getMimeType(String url) {
        MimeTypeMap instance = MimeTypeMap.getSingleton();
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension)) {
            mimeType = instance.getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast does no runtime check. At call sites T is inferred as
        // RuntimeException, and the return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
