/*
 * Opens the URL from the "url" intent extra in a WebView with JavaScript enabled, with
 * UrlLoadingWebViewClient handling navigation.
 */
package com.torrono.sdk.ui;

import ad.view.UrlLoadingWebViewClient;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrono.sdk.R;

public class WebsiteActivity extends AppCompatActivity {
   public WebView webView;
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.website_layout);
      webView = findViewById(R.id.flat_ad_webview);
      if (webView != null) {
         webView.setWebViewClient(new UrlLoadingWebViewClient(this));
         webView.getSettings().setJavaScriptEnabled(true);
         // A missing intent or extra falls back to an empty string; if the layout has no WebView,
         // nothing is loaded.
         webView.loadUrl(getIntent() != null && getIntent().getStringExtra("url") != null ? getIntent().getStringExtra("url") : "");
      }
   }
}
