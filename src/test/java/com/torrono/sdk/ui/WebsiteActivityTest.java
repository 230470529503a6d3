/*
 * Checks that WebsiteActivity loads into its WebView the URL passed as the "url" extra.
 */
package com.torrono.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {

    @Test
    public void loadsTheUrlItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebsiteActivity.class)
                .putExtra("url", "http://127.0.0.1/creatives/landing.html");
        WebsiteActivity activity = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
        // Robolectric's shadow WebView records the last URL it was asked to load without fetching
        // it.
        assertEquals("http://127.0.0.1/creatives/landing.html", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
