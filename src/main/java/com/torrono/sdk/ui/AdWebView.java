/*
 * WebView that stays pinned at its origin by undoing every scroll as it happens.
 */
package com.torrono.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
    }
    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Snapping back to 0,0 after each horizontal or vertical scroll change means the content
        // never shows an offset.
        scrollTo(0, 0);

    }
}
