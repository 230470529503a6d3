/*
 * Drives the OpenMediation ad SDK for three formats for one activity: rewarded video, interstitial
 * and a bottom banner. init selects the key and placement ids, starts the SDK, sets the user id
 * and registers listeners, and AdManager then calls the show and hide methods. Rewarded outcomes
 * flow back through rewardCallback to AdManager.AdResult, while interstitial events are only
 * logged. The banner's progress is kept in mBannerState, which showBannerAd, hideBannerAd and the
 * banner listener read and change together.
 */
package com.syrerel.thirdParty;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalmeto.endlesstemplerun.aha.R;
import com.zalmeto.endlesstemplerun.aha.UnityPlayerActivity;
import com.openmediation.sdk.InitCallback;
import com.openmediation.sdk.InitConfiguration;
import com.openmediation.sdk.OmAds;
import com.openmediation.sdk.banner.AdSize;
import com.openmediation.sdk.banner.BannerAd;
import com.openmediation.sdk.banner.BannerAdListener;
import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.interstitial.InterstitialAdListener;
import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;

public class NineAppsManager {
    private  static  NineAppsManager instance;
    private  static  String TAG ="NineAppsManager";

    private UnityPlayerActivity activity;

    /////////////////////////////测试环境/////////////////////////////////////
    private boolean isTest = false;
    private String appkey = "YOUR_APP_KEY";
    private String userid = "TempplePrincesRun3d-v1-0-3";
    //banner
    private String bannerAdId = "9987";
    //native
    private String nativeAdId = "66b30ae0-dd3f-11eb-9790-ad6ea0b67876";
    //transAd
    private String interstitialAdId = "9988";
    //videoAd
    private String rewardAdId = "9985";

    ///////////////////////ad相关//////////////////////////////////
    //奖励广告
    private boolean isGetReward = false;

    //banner广告
    private BannerAd mBannerAd = null;
    /**
     * idle means the banner must be rebuilt, load means it is built but not yet requested, and
     * show means it is on screen.
     */
    private NineAppsADState mBannerState = NineAppsADState.idle;

    /**
     * Container for the banner view, looked up in init; banner load and hide both clear it.
     */
    private RelativeLayout adParent;

    public  static  NineAppsManager getInstance(){
        if(instance == null){
            instance = new NineAppsManager();
        }
        return  instance;
    }

    public void init(UnityPlayerActivity act)
    {
        activity = act;

        adParent = activity.mainLayout.findViewById(R.id.banner_ad_container);

        // When isTest is true, the test key and placement ids replace the defaults; this must
        // happen before the configuration below reads appkey, and it also turns on SDK logging.
        if(isTest){
            appkey = "YOUR_TEST_APP_KEY";
            //banner
            bannerAdId = "4900";
            //transAd
            interstitialAdId = "4901";
            //videoAd
            rewardAdId = "4903";
        }

        InitConfiguration configuration = new InitConfiguration.Builder()
                .appKey(appkey)
                .logEnable(isTest)
                .build();

        OmAds.init(configuration, new InitCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG,"OmAds init success ");
            }

            @Override
            public void onError(Error error) {
                Log.d(TAG,"OmAds init error " + error.toString());
            }
        });

        OmAds.setUserId(userid);

        //加载激励广告
       loadReward();
       loadInterstitial();
       loadBanner();
    }
    ///////////////激励广告/////////////////////////
    private void loadReward(){
        // Registers one shared listener for rewarded video; nothing here requests an ad, so
        // showRewardAd relies on RewardedVideoAd.isReady.
        RewardedVideoAd.setAdListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                Log.d(TAG,"onRewardedVideoAvailabilityChanged available" + available);
            }

            @Override
            public void onRewardedVideoAdShowed(Scene scene) {
                Log.d(TAG,"onRewardedVideoAdShowed scene" + scene);
            }

            @Override
            public void onRewardedVideoAdShowFailed(Scene scene, Error error) {
                Log.d(TAG,"onRewardedVideoAdShowed scene" + scene + "error= "+error.toString());
                // A failed show is reported to AdManager as a failed result, the same as a close
                // without reward.
                rewardCallback(2);
            }

            @Override
            public void onRewardedVideoAdClicked(Scene scene) {
                Log.d(TAG,"onRewardedVideoAdClicked scene" + scene);
            }

            @Override
            public void onRewardedVideoAdClosed(Scene scene) {
                Log.d(TAG,"onRewardedVideoAdClosed scene" + scene);
                // The outcome is decided at close: if onRewardedVideoAdRewarded set isGetReward
                // since the last close, the result is success (1), otherwise failure (2);
                // resetting the flag keeps one reward from carrying into the next ad.
                if(isGetReward)
                {
                    rewardCallback(1);
                }
                else
                {
                    rewardCallback(2);
                }
                isGetReward = false;
            }

            @Override
            public void onRewardedVideoAdStarted(Scene scene) {
                Log.d(TAG,"onRewardedVideoAdStarted scene" + scene);
            }

            @Override
            public void onRewardedVideoAdEnded(Scene scene) {
                Log.d(TAG,"onRewardedVideoAdEnded scene" + scene);
            }

            @Override
            public void onRewardedVideoAdRewarded(Scene scene) {
                isGetReward = true;
                Log.d(TAG,"onRewardedVideoAdRewarded scene" + scene);
            }
        });

    }
    ///////////////插屏广告/////////////////////

    public void loadInterstitial(){
        // Interstitial events are logged only; none reaches AdManager, so Unity gets no AdSucceed
        // or AdFailed for ad index 2.
        InterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdAvailabilityChanged(boolean available) {
                Log.d(TAG,"onInterstitialAdAvailabilityChanged " + available );
            }

            @Override
            public void onInterstitialAdShowed(Scene scene) {
                Log.d(TAG,"onInterstitialAdAvailabilityChanged " + scene );
            }

            @Override
            public void onInterstitialAdClosed(Scene scene) {
                Log.d(TAG,"onInterstitialAdClosed " + scene );
            }

            @Override
            public void onInterstitialAdClicked(Scene scene) {
                Log.d(TAG,"onInterstitialAdClicked " + scene );
            }

            @Override
            public void onInterstitialAdShowFailed(Scene scene, Error error) {
                Log.d(TAG,"onInterstitialAdShowFailed " + scene );
            }
        });

    }
    //////////////banner广告//////////////////
    public void loadBanner(){
        BannerAd bannerAd = new BannerAd(bannerAdId, new BannerAdListener() {
            @Override
            public void onBannerAdLoaded(String placementId, View adView) {
                Log.d(TAG,"onBannerAdLoaded placementId=" + placementId );
                // An Android view can have only one parent, so the view is detached from any old
                // parent before being added here.
                if (adView.getParent() != null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }
                // Clearing first keeps at most one banner in the container; it is stretched to
                // full width and pinned to the bottom.
                adParent.removeAllViews();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adParent.addView(adView, layoutParams);
                mBannerState = NineAppsADState.show;
            }

            @Override
            public void onBannerAdClicked(String placementId) {
                Log.d(TAG,"onBannerAdClicked placementId=" + placementId );
            }

            @Override
            public void onBannerAdLoadFailed(String placementId, Error error) {
                Log.d(TAG,"onBannerAdLoadFailed placementId=" + placementId + "error="+error.toString() );
                // Back to idle with no banner object, so the next showBannerAd builds a fresh one.
                mBannerState = NineAppsADState.idle;

                if(mBannerAd != null)
                {
                    mBannerAd.destroy();
                    mBannerAd = null;
                }
            }
        });

        // The banner is only built here; state load means loadAd has not been called yet.
        bannerAd.setAdSize(AdSize.BANNER);
        mBannerAd = bannerAd;
        mBannerState = NineAppsADState.load;
    }

    public void showRewardAd(){
        // If no rewarded ad is ready, the user sees a toast and AdManager gets an immediate
        // failure, so a waiting purchase or ad request is still answered.
        if(RewardedVideoAd.isReady())
        {
            RewardedVideoAd.showAd();
        }
        else
        {
            showMessage("RewardAd not ready");
            rewardCallback(2);
        }
    }
    public void showInterstitialAd(){
        // When nothing is ready, the call is skipped without any callback.
        if(InterstitialAd.isReady())
        {
            InterstitialAd.showAd();
        }
    }
    public void showBannerAd() {
        // Example: the first call after a load failure finds idle, builds a banner and sets load;
        // a second call then calls loadAd, and the loaded callback sets show. A call while in show
        // does nothing.
        if(mBannerAd == null || mBannerState == NineAppsADState.idle)
        {
            loadBanner();
        }
        else if (mBannerState ==NineAppsADState.load)
        {
            mBannerAd.loadAd();
        }

    }
    public void hideBannerAd(){
        // Only a shown banner is removed; it is destroyed and replaced by a new unloaded banner,
        // so the next showBannerAd requests a fresh ad.
        if(mBannerState == NineAppsADState.show)
        {
            if(mBannerAd != null)
            {
                adParent.removeAllViews();
                mBannerAd.destroy();
            }
            loadBanner();
        }
    }
    private void showMessage(final String mes)
    {
        // Toasts must be created on the UI thread, so the call is posted to the activity.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public  void  rewardCallback(int state)
    {
            // 1 reports success and any other value failure; the message passed on is "ok" in both
            // cases.
            if(state == 1)
                AdManager.getInstance().AdResult(true,"ok");
            else
                AdManager.getInstance().AdResult(false,"ok");
    }
}
