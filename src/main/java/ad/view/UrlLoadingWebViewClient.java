package ad.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrono.sdk.ui.WebsiteActivity;

/**
 * Loads every clicked link inside the same WebView instead of handing it to another app.
 */
public class UrlLoadingWebViewClient extends WebViewClient {
  // 构造函数：参数未使用
  public UrlLoadingWebViewClient(WebsiteActivity websiteActivity) {
  }

  // 判断是否拦截 URL 加载请求
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // 在当前 WebView 中加载新的 URL
    view.loadUrl(url);
    // 返回 true 表示拦截该 URL 并在当前 WebView 中处理
    return true;
  }
}
