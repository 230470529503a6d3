/*
 * Native load outcome: success carries NativeData, while failure carries no detail.
 */
package com.torrono.sdk.callback;

import com.torrono.sdk.data.NativeData;

public interface NativeAdLoadListener {
   void onAdSucLoad(NativeData nativeData);
   void onAdFailLoad();
}
