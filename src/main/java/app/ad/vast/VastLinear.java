/*
 * A VAST linear creative: duration text, media files, tracking entries, static resources and click
 * data, with the lists and click info created empty.
 */
package app.ad.vast;

import java.util.ArrayList;
import java.util.List;

public class VastLinear {
    public String duration;
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    public final List<Tracking> trackings = new ArrayList<>();
    public final List<StaticResource> staticResources = new ArrayList<>();
    public final ClickInfo clickInfo = new ClickInfo();

    public static class ClickInfo {
        public String clickThrough;
        public final List<String> clickTrackers = new ArrayList<>();
    }
}
