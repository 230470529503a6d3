package sdk.internal.core.util;

import ad.report.DeviceIds;
import ad.report.ScreenUtil;

import android.content.Context;

/**
 * Prepares what every request's common params read: the device id and the screen size.
 */
public class AppInitializer {
    /**
     * Starts the device id fetch. setup must also run, since only it sets the screen size.
     */
    public static void init(Context context) {
        DeviceIds.fetchGaidAsync(context);
    }

    public static void setup(Context context) {
        ScreenUtil.initScreenSize(context);
    }
}
