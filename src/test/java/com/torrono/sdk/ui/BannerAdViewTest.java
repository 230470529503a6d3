package com.torrono.sdk.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import adnetwork.AdNetworkServer;

import com.torrono.sdk.R;
import com.torrono.sdk.response.AdContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    @Test
    public void staticAdShowsItsTextsInTheSmallLayout() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.banner_size, "2").build();
        BannerAdView banner = new BannerAdView(activity, attrs);
        AdContent ad = new AdContent();
        ad.show_type = "static";
        ad.title = "Temple Run";
        ad.desc = "Run for the gold";
        ad.ad_btn = "Play";

        banner.showAd(ad);

        assertEquals(2, banner.bannerSize);
        assertEquals(View.VISIBLE, banner.adContainer.getVisibility());
        assertEquals("Temple Run", banner.titleView.getText().toString());
        assertEquals("Run for the gold", banner.descView.getText().toString());
        assertEquals("Play", banner.buttonView.getText().toString());
        server.stop();
    }
}
