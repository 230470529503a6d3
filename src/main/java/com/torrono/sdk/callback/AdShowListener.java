package com.torrono.sdk.callback;

/**
 * 播放广告回调接口
 */
public interface AdShowListener extends ShowListener {

   /**
    * 广告展示
    */
   default void onAdShowed() {
   }

   /**
    * 广告关闭
    */
   default void onAdClosed() {
   }
}
