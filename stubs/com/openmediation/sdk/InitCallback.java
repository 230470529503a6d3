// Stand-in for the OpenMediation mediation ad SDK (an ad service, not served here).
package com.openmediation.sdk;

import com.openmediation.sdk.utils.error.Error;

public interface InitCallback {
    void onSuccess();

    void onError(Error error);
}
