/*
 * Reward popup timing and a URL for the reward notice.
 */
package com.torrono.sdk.response;

public class Reward {
   public int remain_sec;    // 视频播放到第几秒时 奖励弹窗弹出
   public String reward_notify_url;
}
