/*
 * Lists the url of each linear tracking of a VAST creative whose event equals the key, in tracking
 * order and case-sensitively; no match gives an empty list.
 */
package ad.report;

import app.ad.vast.VastCreative;

import java.util.ArrayList;
import java.util.List;

public class TrackerUrlBuilder {

  // collects the urls of every tracking whose event matches
  public static List<String> findValues(String key, VastCreative creative) {
    ArrayList<String> values = new ArrayList<>();

    for(int index = 0; index <= creative.linear.trackings.size() - 1; ++index) {
      if (creative.linear.trackings.get(index).event.equals(key)) {
        values.add(creative.linear.trackings.get(index).url);
      }
    }

    return values;
  }
}
