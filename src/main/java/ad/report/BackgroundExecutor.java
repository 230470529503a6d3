/*
 * A two-thread pool shared for background work such as the advertising-id lookup.
 */
package ad.report;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
  public static ExecutorService executor = Executors.newFixedThreadPool(2);

  public BackgroundExecutor() {
  }
}
