/*
 * Caches the display size in pixels and checks whether a named activity is on top of the
 * foreground task.
 */
package ad.report;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

public class ScreenUtil {
  /**
   * Both stay 0 until initScreenSize runs with a context whose window service is available.
   */
  public static int screenWidth;
  public static int screenHeight;

  public static void initScreenSize(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService("window");
    if(windowManager!=null){
      DisplayMetrics metrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(metrics);
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
    }

  }

  public static boolean isTopActivity(Context context, String className) {
    boolean isTop = false;
    if (context != null && !TextUtils.isEmpty(className)) {
      ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
      // Only the topmost task is requested, and className must equal its top activity's full class
      // name, such as com.example.MainActivity, not the simple name.
      List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
      if (runningTasks != null && runningTasks.size() > 0) {
        String topClassName = runningTasks.get(0).topActivity.getClassName();
        isTop = className.equals(topClassName);
      }

      return isTop;
    } else {
      return false;
    }
  }
}
