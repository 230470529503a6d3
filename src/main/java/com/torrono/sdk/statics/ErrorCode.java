/*
 * Enumerates the SDK's ad error cases, each pairing a fixed numeric code with an English message;
 * the unknown case uses -1 and the rest run from 600000 to 600006 in declaration order.
 */
package com.torrono.sdk.statics;

public enum ErrorCode {
     FLATErrorUnknown(-1, "unknown mistake"),
     FLATErrorCodeNoAdData(600000, "Return empty ad information data"),
     FLATErrorCodeNoUnitId(600001, "Ad unitId is empty"),
     FLATErrorCodeOpenURLFailed(600002, "Unable to open link"),
     FLATErrorCodeLoadResourceFailed(600003, "Failed to load material"),
     FLATErrorCodeAdNotReady(600004, "Ads not ready"),
     FLATErrorCodeFullScreenAdAlreadyOnScreen(600005, "Full-screen ads are already displayed on the screen"),
     FLATErrorCodeUnitAdTypeNotMatch(600006, "The incoming unitID ad type does not match"),
    ;

    /**
     * Both values are set once per constant in the constructor and never change afterwards.
     */
    private final int code;
    private final String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
