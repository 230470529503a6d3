/*
 * Downloads one image over HTTP, decodes it at reduced size and memory, and reports the load to
 * AdEventReporter when both an AdContent and a report key are given. A start event is sent once
 * the connection is up. Any of the four caught failures sends a fail event with the milliseconds
 * elapsed since the ad's start time. The decoded image is stored in the instance field and
 * returned, and the finally block releases the stream and connection whatever happened.
 */
package ad.report;

import app.ad.util.CollectionUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AdBitmapCache {
  public static final Map<String, Bitmap> bitmapCache = new HashMap<>();
  public URL url;

  public long startTime = 0;

  public long endTime;

  public String costTime;

  public Bitmap bitmap = null;

  /**
   * Returns the bitmap field, not a local, so a failed call on an instance that loaded before
   * returns that earlier image, and on a fresh instance it returns null.
   */
  public Bitmap loadBitmap(String imageUrl, AdContent content,String reportKey,Context context) {
    HttpURLConnection connection = null;
    InputStream inputStream = null;
    // Set before connecting, so a failed connection also reports its time from the ad's start.
    if(content!=null){
      this.startTime =content.start;
    }
    try {

      url = new URL(imageUrl);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      if(reportKey!=null&&content!=null){
        // Sent only after connect() succeeds, so a connection failure produces a fail event with
        // no start event before it.
        AdEventReporter.reportLoadStart(content, context,reportKey);
      }
      inputStream = connection.getInputStream();
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // Each dimension is halved and RGB_565 uses 2 bytes per pixel, so a 1000x800 image decodes
      // to 500x400, which is 400000 bytes.
      options.inSampleSize = 2;
      bitmap = BitmapFactory.decodeStream(inputStream, null, options);
      if (bitmap != null) {
        Log.d("ImageLoadUtil", String.valueOf(bitmap.getByteCount()));
      }

     inputStream.close();
    } catch (MalformedURLException e) {
      e.printStackTrace();
      if(reportKey!=null&&content!=null){
        endTime = System.currentTimeMillis();
        // Elapsed time is measured from content.start; for example, a start of 1000 and a current
        // time of 1350 give the string 350.
        costTime = String.valueOf(endTime - startTime);
        AdEventReporter.reportLoadFail(content,costTime,context,reportKey,ErrorCode.FLATErrorCodeLoadResourceFailed.getCode());
      }
    } catch (IOException e) {
      e.printStackTrace();
      if(reportKey!=null&&content!=null){
        endTime = System.currentTimeMillis();
        costTime = String.valueOf(endTime - startTime);
        AdEventReporter.reportLoadFail(content,costTime,context,reportKey,ErrorCode.FLATErrorCodeLoadResourceFailed.getCode());
      }

   } catch (ArrayIndexOutOfBoundsException e) {
      e.printStackTrace();
      if(reportKey!=null&&content!=null){
        endTime = System.currentTimeMillis();
        costTime = String.valueOf(endTime - startTime);
        AdEventReporter.reportLoadFail(content,costTime,context,reportKey,ErrorCode.FLATErrorCodeLoadResourceFailed.getCode());
      }

  } catch (IllegalArgumentException e) {
      e.printStackTrace();
      if(reportKey!=null&&content!=null){
        endTime = System.currentTimeMillis();
        costTime = String.valueOf(endTime - startTime);
        AdEventReporter.reportLoadFail(content, costTime,context,reportKey,ErrorCode.FLATErrorCodeLoadResourceFailed.getCode());
      }
    } finally {
      CollectionUtils.closeQuietly(inputStream);
      if (connection != null) {
        connection.disconnect();
      }
    }
    return bitmap;
  }
}
