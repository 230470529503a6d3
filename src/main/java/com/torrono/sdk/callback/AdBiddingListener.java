package com.torrono.sdk.callback;

/**
 * Bidding回调接口
 */
public interface AdBiddingListener {
   /**
    * 获取出价
    */
   void getBidding(float price, String key);
}
