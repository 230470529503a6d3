/*
 * Base for show callbacks; by default, the click hook returns false.
 */
package com.torrono.sdk.callback;

public interface ShowListener {

   /**
    * 广告点击回调
    */
   default boolean onAdClicked() {
      return false;
   }
}
