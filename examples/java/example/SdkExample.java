package example;

import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetworkServer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.builder.InterstitialAd;
import com.torrono.sdk.builder.NativeAd;
import com.torrono.sdk.builder.RewardedAd;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.callback.AdShowListener;
import com.torrono.sdk.callback.RewardedAdCallback;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;
import com.torrono.sdk.ui.BannerAdView;
import com.torrono.sdk.ui.NativeAdLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import support.TestNetwork;

/**
 * An app's part with the SDK, under Robolectric, against the stand-in ad network serving a data
 * folder (examples/data, or -Dexample.data=FOLDER): mvn -q test -Dtest=SdkExample
 * "[app]" lines are the app's listener calls and the activities started; "[adnetwork]" lines are
 * the requests the stand-in received, as they arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Listener calls add to this list while await reads it, hence copy-on-write. It is static
     * because the listeners and log are static.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The content each load listener received, by ad name; the native one is bound into the app's
     * views later.
     */
    private static final Map<String, AdContent> loaded = new HashMap<>();

    @Test
    public void run() throws Exception {
        AdNetworkServer server = new AdNetworkServer(new File(System.getProperty("example.data", "examples/data")), 0);
        System.setProperty("flatad.server", server.url());
        FlatAdSDK.initialize(RuntimeEnvironment.getApplication(), "example-app", "0123456789abcdef");
        // Robolectric decodes no video: here every video is 5 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A plain activity stands for the app; its vertical layout holds the native ad and the
        // banner.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(app);
        screen.setOrientation(LinearLayout.VERTICAL);
        app.setContentView(screen);

        // Interstitial: load it, then show it; the SDK starts its own activity.
        InterstitialAd interstitial = new InterstitialAd(app);
        interstitial.setUnitId("interstitial-unit");
        interstitial.setAdListener(loadListener("interstitial"));
        interstitial.setAdShowListener(showListener("interstitial"));
        interstitial.loadAd();
        // Runs the main looper until the ad reports loaded.
        TestNetwork.await(interstitial::isLoaded);
        interstitial.showAd(app);
        // showAd only asks for the SDK's activity; startNext creates it.
        startNext(app);

        // Rewarded: its activity plays the video and counts down; then the reward notice goes out.
        RewardedAd rewarded = new RewardedAd(app);
        rewarded.setAdUnitId("rewarded-unit");
        rewarded.setAdListener(loadListener("rewarded"));
        rewarded.setRewardedAdCallback(new RewardedAdCallback() {
            public void onRewardedAdOpened() { log("rewarded: onRewardedAdOpened"); }
            public void onUserEarnedReward() { log("rewarded: onUserEarnedReward"); }
            public void onRewardedAdClosed() { log("rewarded: onRewardedAdClosed"); }
            public void onRewardedAdFailedToShow() { log("rewarded: onRewardedAdFailedToShow"); }
        });
        rewarded.loadAd();
        TestNetwork.await(rewarded::isLoaded);
        rewarded.showAd(app);
        startNext(app);
        // The countdown runs on the main looper's clock: let it pass a second at a time (60 s at most).
        for (int second = 0; second < 60 && !events.contains("rewarded: onUserEarnedReward"); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100); // time for the notices on the network threads
        }
        // Waits once more for the notice, in case it arrives after the loop's last idle.
        await("rewarded: onUserEarnedReward");

        // Native: the content comes to the load listener; the app binds it into its own views.
        NativeAd nativeAd = new NativeAd("native-unit", app);
        nativeAd.setAdListener(loadListener("native"));
        nativeAd.loadAd();
        // The native content only arrives through the load listener, which stores it in loaded.
        await("native: onAdSucLoad");
        ImageView icon = new ImageView(app);
        TextView title = new TextView(app), desc = new TextView(app);
        Button button = new Button(app);
        LinearLayout card = new LinearLayout(app);
        for (View view : new View[] {icon, title, desc, button}) card.addView(view);
        NativeAdLayout nativeLayout = new NativeAdLayout(app);
        nativeLayout.addView(card);
        // The container and the parts set below tell the layout which of the app's views show the
        // ad.
        nativeLayout.setContainer(card);
        nativeLayout.setIcon(icon);
        nativeLayout.setTitle(title);
        nativeLayout.setDescribe(desc);
        nativeLayout.setButton(button);
        nativeLayout.setAdShowListener(showListener("native"));
        screen.addView(nativeLayout);
        // loaded holds this content only once onAdSucLoad ran; the await above waited for that.
        nativeLayout.showAd(loaded.get("native"));
        log("native: bound title \"" + title.getText() + "\", description \"" + desc.getText()
                + "\", button \"" + button.getText() + "\", icon " + (icon.getDrawable() != null ? "set" : "missing"));

        // Banner: a view on the app's screen loads and shows its ad.
        BannerAdView banner = new BannerAdView(app);
        banner.setAdUnitId("banner-unit");
        banner.setAdLoadListener(loadListener("banner"));
        banner.setAdShowListener(showListener("banner"));
        screen.addView(banner);
        banner.loadAd();
        await("banner: onAdShowed");

        // Bidding: price and key come to the bidding listener; the app shows the ad by its key and
        // sends the win notice.
        String[] bidKey = new String[1];
        InterstitialAd bid = new InterstitialAd(app);
        bid.setAdListener(loadListener("bid"));
        // A lambda can't assign a local, so the key goes into a one-element array.
        bid.bidding("bid-unit", (price, key) -> log("bid: getBidding price " + price + ", key " + (bidKey[0] = key)));
        bid.setAdShowListener(showListener("bid"));
        await("bid: getBidding");
        // loadAd needs the key from the bidding callback, so it only runs after getBidding was
        // seen.
        bid.loadAd(bidKey[0]);
        startNext(app);
        bid.winBidding(bidKey[0]);
        TestNetwork.await(() -> TestNetwork.received(server, "/notice/win"));

        // Click: the user taps the native ad's button; the SDK opens the link and sends the click trackers.
        button.performClick();
        // Robolectric records the browser intent instead of opening it.
        Intent browser = shadowOf(app).getNextStartedActivity();
        log("activity started: " + browser.getAction() + " " + browser.getDataString());
        TestNetwork.await(() -> TestNetwork.received(server, "/track/click"));

        System.out.println("[app] the stand-in received " + server.requests.size() + " requests:");
        for (AdNetworkServer.Request r : server.requests) {
            System.out.println("  " + r.method + " " + r.path + (r.query == null ? "" : "?" + r.query));
        }
        server.stop();
    }

    /**
     * Starts the activity the SDK asked for, doing the device's part that Robolectric leaves out: it
     * starts no activity by itself, keeps no task list and gives a SurfaceView no surface.
     */
    private static Activity startNext(Activity from) throws Exception {
        // The intent the SDK started last; the activity class is read from its component.
        Intent intent = shadowOf(from).getNextStartedActivity();
        log("activity started: " + intent.getComponent().getClassName());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        // Code that asks the ActivityManager for running tasks then sees the new activity on top.
        shadowOf(from.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        Class<? extends Activity> cls = Class.forName(task.topActivity.getClassName()).asSubclass(Activity.class);
        // Built with the intent so its extras reach the activity.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs after setup, once the activity's views exist.
        createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * Walks the view tree and calls surfaceCreated on each SurfaceView's callbacks, as a device
     * does once a surface is ready.
     */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // Iterates a copy, so a callback that adds or removes callbacks doesn't change the
            // list being walked.
            for (SurfaceHolder.Callback callback : List.copyOf(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static AdLoadListener loadListener(String ad) {
        return new AdLoadListener() {
            public void onAdSucLoad(AdContent content) {
                loaded.put(ad, content);
                log(ad + ": onAdSucLoad \"" + content.title + "\"");
            }
            public void onAdFailLoad(ErrorCode code) { log(ad + ": onAdFailLoad " + code); }
        };
    }

    private static AdShowListener showListener(String ad) {
        return new AdShowListener() {
            public void onAdShowed() { log(ad + ": onAdShowed"); }
            public void onAdClosed() { log(ad + ": onAdClosed"); }
            public boolean onAdClicked() { log(ad + ": onAdClicked"); return false; }
        };
    }

    /**
     * Each app event is both kept for await and printed.
     */
    private static void log(String event) {
        events.add(event);
        System.out.println("[app] " + event);
    }

    /** Runs the main looper until the app has seen an event starting with the text (10 s at most). */
    private static void await(String event) {
        // Matches by prefix, since some events carry details after the name, e.g. a bid's price
        // and key.
        TestNetwork.await(() -> events.stream().anyMatch(e -> e.startsWith(event)));
    }
}
