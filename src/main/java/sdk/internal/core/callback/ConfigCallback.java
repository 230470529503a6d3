package sdk.internal.core.callback;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.response.BaseBean;
import com.torrono.sdk.response.Response;
import com.torrono.sdk.response.StringCallbackListener;

/**
 * Stores the SDK config answer in "flat_sdk_pref": the log upload ratio that AdEventReporter
 * samples with, and the update time that the next initialize sends as lastupdatetime.
 */
public class ConfigCallback implements StringCallbackListener {
    @Override
    public void onSuccess(String result) {
        Response<BaseBean> response = new Gson().fromJson(result, new TypeToken<Response<BaseBean>>() {
        }.getType());
        // Any answer other than status 1 with data leaves the stored values as they are.
        if (response == null || response.status != 1 || response.data == null) {
            return;
        }
        // Without a ratio in the answer, the stored ratio stays; the update time below is still
        // written.
        if (response.data.uploadLogRatio != null) {
            FlatAdSDK.appContext.getSharedPreferences("flat_sdk_pref", Context.MODE_PRIVATE).edit()
                    .putFloat("last_upload_log_ratio", response.data.uploadLogRatio).apply();
        }
        // Stored in seconds, e.g. 1234567 ms is stored as "1234".
        CollectionUtils.putPref("last_update_time", String.valueOf(System.currentTimeMillis() / 1000));
    }

    @Override
    public void onError(Exception error) {
        Log.w("config", "config request failed: " + error);
    }
}
