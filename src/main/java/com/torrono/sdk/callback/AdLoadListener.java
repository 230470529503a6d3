/*
 * Load outcome callbacks: success delivers the ad content, failure an error code.
 */
package com.torrono.sdk.callback;

import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

/**
 * 加载广告回调接口
 */
public interface AdLoadListener {

   void onAdSucLoad(AdContent content);
   void onAdFailLoad(ErrorCode code);
}
