package app.ad.data;

import app.ad.util.CollectionUtils;

import com.torrono.sdk.FlatAdSDK;

import java.util.Map;

/**
 * The ad request body: the loader's own params plus the common signed params.
 */
public class AdRequestParams {
    public final Map<String, String> params;

    public AdRequestParams(Map<String, String> params) {
        // The map is kept, not copied, and the common params are filled into it.
        this.params = params;
        CollectionUtils.fillCommonParams(params, FlatAdSDK.appContext);
    }
}
