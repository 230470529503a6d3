/*
 * Reward video lifecycle callbacks, plus the click hook inherited from ShowListener.
 */
package com.torrono.sdk.callback;

/**
 * 激励视频回调接口
 */
public interface RewardedAdCallback extends ShowListener {

   void onRewardedAdOpened(); // 广告界面展示

   void onUserEarnedReward();  // 赠送奖励

   void onRewardedAdClosed();  // 广告关闭

   void onRewardedAdFailedToShow(); // 广告打开失败
}
