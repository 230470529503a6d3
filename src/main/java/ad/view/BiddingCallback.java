/*
 * Marks the given banner as having won bidding once the bidding report request succeeds. A failure
 * is only logged and leaves the flag unchanged.
 */
package ad.view;

import android.util.Log;

import com.torrono.sdk.response.StringCallbackListener;
import com.torrono.sdk.ui.BannerAdView;

/**
 * 竞价回调
 */

public class BiddingCallback implements StringCallbackListener {
    public final BannerAdView bannerView;

    public BiddingCallback(BannerAdView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onError(Exception e) {
        Log.d("bidding", "error!");
    }

    @Override
    public void onSuccess(String response) {
        Log.d("bidding", "bidding report success!");
        BannerAdView.setBiddingWon(bannerView, true);
    }
}
