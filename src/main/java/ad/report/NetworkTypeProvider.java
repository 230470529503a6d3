/*
 * Labels the active network for reports and posts HTTP requests on an unbounded cached thread
 * pool. postAsync builds a form string from the params map on the caller's thread. A pooled task
 * then opens the connection, writes the output and hands the reply or failure to ResponseCall,
 * whose doSuccess or doFail reaches the listener. post is the form-only variant with no JSON body.
 */
package ad.report;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrono.sdk.response.ResponseCall;
import com.torrono.sdk.response.StringCallbackListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkTypeProvider {
  public static ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * A null active network, any type other than wifi or mobile, and any unlisted mobile subtype all
   * give unknow.
   */
  public static String getNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo == null) {
      return "unknow";
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      return "wifi";
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
      // Subtypes 13, 18 and 19 map to 4G and 20 maps to 5G; every other listed subtype, in either
      // group, maps to weak.
      switch (networkInfo.getSubtype()) {
        case 1:
        case 2:
        case 4:
        case 7:
        case 11:
          return "weak";
        case 3:
        case 5:
        case 6:
        case 8:
        case 9:
        case 10:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
          return "weak";
        case 13:
        case 18:
        case 19:
          return "4G";
        case 20:
          return "5G";
        default:
          return "unknow";
      }
    } else {
      return "unknow";
    }
  }

  public static void post(Context context, String url, StringCallbackListener callback, Map<String, String> params) {
    postAsync(context, url, callback, params, false, "");
  }

  public static void postAsync(final Context context, final String url, final StringCallbackListener callback, final Map<String, String> params, final boolean jsonBody, final String body) {
    // Entries become key=value pairs joined by &, in key-set order with no URL encoding; for
    // example, {a=1, b=2} gives a=1&b=2, and null params give an empty string.
    StringBuffer stringBuffer = new StringBuffer();
    if (params != null) {

      Iterator<String> iterator = params.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (stringBuffer.length() != 0) {
          stringBuffer.append("&");
        }
        stringBuffer.append(key);
        stringBuffer.append("=");
        stringBuffer.append(params.get(key));
      }
    }
    executor.execute(new Runnable() {
      // Each posted Runnable holds its own connection and writer, so concurrent posts share no
      // stream state.
      HttpURLConnection httpConn;
      PrintWriter printWriter;

      @Override
      public void run() {
        try {
          this.httpConn = (HttpURLConnection) new URL(url).openConnection();
          this.httpConn.setRequestProperty("accept", "*/*");
          this.httpConn.setRequestProperty("connection", "Keep-Alive");
          if(jsonBody){
            this.httpConn.setRequestProperty("Accept-Encoding", " gzip, deflate, br");
            this.httpConn.setRequestProperty("Content-Type", "application/Json; charset=UTF-8");
          }
          this.httpConn.setRequestMethod("POST");
          // Connecting may take up to 5 seconds and each read up to 10; a timeout surfaces as an
          // IOException and goes to doFail.
          this.httpConn.setConnectTimeout(5000);
          this.httpConn.setReadTimeout(10000);
          this.httpConn.setDoInput(true);
          this.httpConn.setDoOutput(true);
          // The body is encoded as UTF-8 and written only when jsonBody is true; in form mode only
          // the params string is sent.
          byte[] bytes = body.getBytes("UTF-8");
          OutputStream outStrm = httpConn.getOutputStream();
          if(jsonBody){
            outStrm.write(bytes);
            outStrm.flush();
            outStrm.close();
          }
          this.printWriter = new PrintWriter(outStrm);
          this.printWriter.write(stringBuffer.toString());
          this.printWriter.flush();
          this.printWriter.close();
          // Only status 200 counts as success; any other code, including other 2xx codes, goes to
          // doFail with the code in the message.
          if (this.httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inStrm = this.httpConn.getInputStream();
            StringBuffer buffer = new StringBuffer();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStrm, "UTF-8"));
            // Lines are appended without their line breaks, so a multi-line reply arrives as one
            // joined string.
            for(; (line = reader.readLine()) != null; buffer.append(line)) {
            }
            reader.close();
            inStrm.close();
            new ResponseCall<String>(context, callback).doSuccess(buffer);
          } else {
            new ResponseCall<String>(context, callback).doFail(new NetworkErrorException("response error code:" + this.httpConn.getResponseCode()));
          }
        } catch (MalformedURLException e) {
          // URL, connection and stream exceptions reach doFail only when a callback exists.
          if (callback != null) {
            new ResponseCall<String>(context, callback).doFail(e);
          }
        } catch (IOException e) {
          if (callback != null) {
            new ResponseCall<String>(context, callback).doFail(e);
          }
        } finally {
          // The connection is released on every path, whether the post succeeded or failed.
          if (this.httpConn != null) {
            this.httpConn.disconnect();
          }
        }
      }
    });
  }
}
