// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk.banner;

public class AdSize {
    /** 320x50; the stand-in's banner view ignores the size. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
