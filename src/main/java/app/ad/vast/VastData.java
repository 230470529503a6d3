/*
 * Plain holders for a parsed VAST ad. The final fields are created with each object, so the
 * wrapper, the ad and its lists exist from construction and are filled in place.
 */
package app.ad.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed VAST document; wrapper and ad are never null.
 */
public class VastData {
    public final Wrapper wrapper = new Wrapper();

    public static class Wrapper {
        public final Ad ad = new Ad();
    }

    public static class Ad {
        public String title;
        public String description;
        public String imageUrl;
        public int width;
        public int height;
        public String deeplink;
        public final List<String> impressions = new ArrayList<>();
        public final List<VastCreative> creatives = new ArrayList<>();
    }
}
