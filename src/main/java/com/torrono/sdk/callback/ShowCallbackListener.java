package com.torrono.sdk.callback;

import com.torrono.sdk.response.AdContent;

/**
 * 展示回调
 */
public interface ShowCallbackListener {

   /**
    * 广告加载成功回调
    */
   void showBack(AdContent content);
}
