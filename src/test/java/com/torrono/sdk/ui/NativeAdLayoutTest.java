/*
 * Tests NativeAdLayout binding an ad into views the app supplies. One test loads "native-unit"
 * from the server and checks the title, description, button text and icon bitmap. The other checks
 * that a video ad with no video data still binds its title when a MediaView is set.
 */
package com.torrono.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import adnetwork.AdNetworkServer;

import com.torrono.sdk.builder.NativeAd;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLayoutTest {

    @Test
    public void loadedNativeAdIsBoundIntoTheAppsViews() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array so the listener can hand the loaded content back.
        AdContent[] loaded = new AdContent[1];
        NativeAd ad = new NativeAd("native-unit", activity);
        ad.setAdListener(new AdLoadListener() {
            public void onAdSucLoad(AdContent content) { loaded[0] = content; }
            public void onAdFailLoad(ErrorCode code) { }
        });
        ad.loadAd();
        TestNetwork.await(() -> loaded[0] != null);

        // The layout fills only the views registered through its setters.
        NativeAdLayout layout = new NativeAdLayout(activity);
        TextView title = new TextView(activity);
        TextView desc = new TextView(activity);
        ImageView icon = new ImageView(activity);
        Button button = new Button(activity);
        layout.setTitle(title);
        layout.setDescribe(desc);
        layout.setIcon(icon);
        layout.setButton(button);
        layout.showAd(loaded[0]);

        assertEquals("Sample Recipes", title.getText().toString());
        assertEquals("Quick dinners in twenty minutes.", desc.getText().toString());
        assertEquals("Open", button.getText().toString());
        // The icon shows a decoded bitmap, not just any drawable.
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        server.stop();
    }

    @Test
    public void videoAdWithoutItsVideoStillBinds() throws Exception {
        // Started even though nothing is fetched, because TestNetwork.start also initializes the
        // SDK.
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdLayout layout = new NativeAdLayout(activity);
        TextView title = new TextView(activity);
        layout.setTitle(title);
        layout.setMedia(new MediaView(activity));
        AdContent ad = new AdContent();
        ad.show_type = "video";
        // show_type says video but the video data is null; showAd must still run and set the
        // title.
        ad.video = null;
        ad.title = "Sample Clip";

        layout.showAd(ad);

        assertEquals("Sample Clip", title.getText().toString());
        server.stop();
    }
}
