/*
 * Bridges the Unity game to the ad and analytics services. The game asks for an ad or a purchase
 * by number, and the request is passed to NineAppsManager on the UI thread. The outcome comes back
 * through AdResult and is sent to the Unity object named AdManager. A purchase is carried out by
 * showing a rewarded ad, and the pending pay id decides whether the next result is reported as a
 * purchase or as an ad result.
 */
package com.syrerel.thirdParty;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalmeto.endlesstemplerun.aha.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class AdManager {
    private static AdManager mAdManager;
    private UnityPlayerActivity mAct;
    /**
     * Index of the latest showAd request; AdResult reports this value, so it reflects the last
     * call rather than the ad that finished.
     */
    private int mAdIndex = 0;
    /**
     * -1 means no purchase is pending; any value above -1 makes the next AdResult a purchase
     * result.
     */
    private int curPayId = -1;

    private FirebaseAnalytics firebaseAnalytics;

    public static AdManager getInstance(){
        if(mAdManager == null){
            mAdManager = new AdManager();
        }
        return mAdManager;
    }

    /**
     * Must run before showAd, showMessage or sendEvent, since those use the activity and analytics
     * objects set here.
     */
    public void init(UnityPlayerActivity act){
        mAct = act;

        firebaseAnalytics = FirebaseAnalytics.getInstance(mAct);

        NineAppsManager.getInstance().init(mAct);
    }

    public  boolean showAd(int index){
        mAdIndex = index;
        Log.i("adManager","show "+ index);

        // The runnable acts on its own call's index, so two quick calls each show their own ad.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 1 to 4 are handled; any other index does nothing, though showAd still
                // returns true.
                switch( index){
                    case 1:
                        NineAppsManager.getInstance().showRewardAd();
                        break;
                    case 2:
                        NineAppsManager.getInstance().showInterstitialAd();
                        break;
                    case 3:
                        NineAppsManager.getInstance().showBannerAd();
                        break;
                    case 4:
                        NineAppsManager.getInstance().hideBannerAd();
                        break;
                }
            }
        });

        return true;
    }

    public boolean purchase(int payId){
        curPayId = payId;

        NineAppsManager.getInstance().showRewardAd();
        return true;
    }

    public void sendEvent(String eventName, String extra){
        Bundle bundle = new Bundle();
        bundle.putLong("exam_time", System.currentTimeMillis());
        bundle.putString("exam_params", extra);
        firebaseAnalytics.logEvent(eventName, bundle);
     }

    public void purchaseResult(boolean result,String msg){
        if(result)
        {
            UnityPlayer.UnitySendMessage("AdManager", "PurchaseSucceed", "" + msg);
            showMessage("Purchase Succeed");
        }
        else
        {
            UnityPlayer.UnitySendMessage("AdManager", "PurchaseFailed", "" + msg);
            showMessage("Purchase Failed");
        }
    }

    // APP SDK -> UNITY
    public void AdResult(boolean result, String msg){
        Log.i("AdMamager",""+result);

        // Example: purchase(5), then a rewarded close, gives AdResult(true) here, which sends
        // PurchaseSucceed and resets curPayId to -1 so later results go to AdSucceed or AdFailed.
        if(curPayId > -1){
            purchaseResult(result,msg);
            curPayId = -1;
            return;
        }

        if(result)
        {
            UnityPlayer.UnitySendMessage("AdManager", "AdSucceed", "" +mAdIndex);
        }
        else
        {
            UnityPlayer.UnitySendMessage("AdManager", "AdFailed", "" + mAdIndex);
        }
    }

    public void showMessage(final String mes){
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mAct,mes,Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void TrackerEvent(String category, String action,String value) {
    }

}
