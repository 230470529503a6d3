/*
 * Handles the reply to a native bidding report by only logging the outcome. The constructor
 * ignores the ad it receives.
 */
package app.ad.request;

import android.util.Log;

import com.torrono.sdk.builder.NativeAd;
import com.torrono.sdk.response.StringCallbackListener;

public class NativeBiddingCallback implements StringCallbackListener {
    public NativeBiddingCallback(NativeAd nativeAd) {}
    @Override
    public void onError(Exception e) {
        Log.d("bidding","error!");
    }

    @Override
    public void onSuccess(String result) {
        Log.d("bidding","bidding report success!");
    }
}
