package ad.report;

import app.ad.sdk.vast.VastCreative;

import java.util.ArrayList;
import java.util.List;

public class TrackerUrlBuilder {

  // collects the values of every entry whose key matches
  public static List<String> findValues(String key, VastCreative creative) {
    ArrayList<String> values = new ArrayList<>();

    for(int index = 0; index <= creative.content.entries.size() - 1; ++index) {
      if (creative.content.entries.get(index).key.equals(key)) {
        values.add(creative.content.entries.get(index).value);
      }
    }

    return values;
  }
}
