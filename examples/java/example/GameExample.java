/*
 * Runs the game's activity under Robolectric and calls the ad, trigger and permission bridges in
 * order, printing after each step only what changed since the last print. The activity must be set
 * up first, because its onCreate inflates the banner container and inits PermissionsUtil and
 * AdManager with the activity. State carries between steps: seenMessages and seenToasts record how
 * much was already printed, and analytics holds measurement events until report prints and clears
 * them. Report idles the main looper first, so work a call posted runs before its output is
 * printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.syrerel.thirdParty.AdManager;
import com.syrerel.thirdParty.PermissionsUtil;
import com.syrerel.thirdParty.TriggerHelper;
import com.unity3d.player.UnityPlayer;
import com.zalmeto.endlesstemplerun.aha.R;
import com.zalmeto.endlesstemplerun.aha.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the Unity engine's part for the game's bridge: starts the game's activity, then calls the
 * bridge as the game does, printing what reached the engine stand-in, analytics, the banner
 * container and the toasts after each call. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Copy-on-write, so a listener add during report's loop raises no
     * ConcurrentModificationException.
     */
    private final List<String> analytics = new CopyOnWriteArrayList<>();
    /**
     * Count of UnityPlayer.messages already printed: with 3 printed and 5 present, report prints
     * entries 3 and 4.
     */
    private int seenMessages;
    /**
     * Toast count at the last report; a toast line prints only when the count grew.
     */
    private int seenToasts;
    private ViewGroup bannerContainer;

    @Test
    public void engine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android grants the manifest's normal permissions at install; location is asked for at run time.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, "com.google.android.gms.permission.AD_ID");
        // setup() runs onCreate, which inits the bridges, so every AdManager and PermissionsUtil
        // call below needs this first.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Looked up after setup because the layout only exists once onCreate has inflated it.
        bannerContainer = activity.findViewById(R.id.banner_ad_container);
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(
                (origin, name, params, time) -> {
                    if (origin.equals("app")) { // leaves out Firebase's own (origin "auto", e.g. screen views)
                        // Recorded as the event name followed by the params' string form.
                        analytics.add(name + " " + params);
                    }
                });
        report("UnityPlayerActivity started");

        AdManager ads = AdManager.getInstance();
        // Each call is followed by report so its effects are printed on their own.
        ads.showAd(1);
        report("showAd(1) rewarded");
        ads.showAd(2);
        report("showAd(2) interstitial");
        ads.showAd(3);
        report("showAd(3) banner");
        ads.showAd(4);
        report("showAd(4) banner removed");
        ads.showAd(3);
        report("showAd(3) banner again");
        ads.purchase(7);
        report("purchase(7)");
        ads.sendEvent("level_complete", "stage=3");
        // The event can arrive later, so poll for up to 10 s, idling the looper every 20 ms, and
        // stop at the first recorded event; on timeout report prints no analytics line.
        long deadline = System.currentTimeMillis() + 10_000;
        while (analytics.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        report("sendEvent(level_complete, stage=3)");

        // The game keeps one TriggerHelper: CanTrigger lets an id through once a second; push/pull
        // count how deep an id is in, CanBytrigeer is true while pushes outnumber pulls.
        TriggerHelper triggers = new TriggerHelper();
        System.out.println("== TriggerHelper");
        System.out.println("  CanTrigger(5) " + triggers.CanTrigger(5) + ", again at once " + triggers.CanTrigger(5));
        // Sleeps a full second so the third call falls outside the first call's window.
        Thread.sleep(1000);
        System.out.println("  CanTrigger(5) a second later " + triggers.CanTrigger(5));
        triggers.pushTriggerId(8);
        triggers.pushTriggerId(8);
        System.out.print("  push 8 twice: " + triggers.CanBytrigeer(8));
        triggers.pullTriggerId(8);
        System.out.print(", pull once: " + triggers.CanBytrigeer(8));
        triggers.pullTriggerId(8);
        // That makes three pulls after two pushes; the last print shows CanBytrigeer after one
        // more push from this state.
        triggers.pullTriggerId(8);
        System.out.print(", pull twice more: " + triggers.CanBytrigeer(8));
        triggers.pushTriggerId(8);
        System.out.println(", push once: " + triggers.CanBytrigeer(8));

        // The player answers the location dialog, first no, then yes; Robolectric doesn't call back,
        // so hand the answer over (and keep a yes) as Android would.
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Each answer holds one result per requested permission; the printed word follows
        // answer[0] only.
        for (int[] answer : new int[][] {{denied, denied}, {granted, granted}}) {
            PermissionsUtil.getInstance().requestLocation();
            // Read from the shadow, since no dialog runs and nothing answers the request.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Cleared before the answer is handed back, so the loop below prints only the logs
            // this answer produced.
            ShadowLog.clear();
            if (answer[0] == granted) {
                // Granting before the callback means a permission check made inside the handler
                // already sees the yes.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // The activity passes the result to PermissionsUtil after super, as a device would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            System.out.println("== requestLocation: asked " + String.join(", ", request.requestedPermissions)
                    + " (code " + request.requestCode + "), answered "
                    + (answer[0] == granted ? "granted" : "denied"));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("request permisstion")) {
                System.out.println("  log: " + item.tag + " " + item.msg);
            }
            report("location result handed back");
        }
    }

    /**
     * Idles the main looper, then prints the step and what is new: engine messages, the latest
     * toast, all queued analytics and the banner container's children. When several toasts were
     * shown, only the latest text is printed, with the count of new ones.
     */
    private void report(String step) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        // A view from the first unprinted index to the current end.
        for (String m : UnityPlayer.messages.subList(seenMessages, UnityPlayer.messages.size())) {
            System.out.println("  engine: " + m);
        }
        seenMessages = UnityPlayer.messages.size();
        if (ShadowToast.shownToastCount() > seenToasts) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast()
                    + " (" + (ShadowToast.shownToastCount() - seenToasts) + " new)");
            seenToasts = ShadowToast.shownToastCount();
        }
        for (String event : analytics) {
            System.out.println("  analytics: " + event);
        }
        analytics.clear();
        // Each child prints as its simple class name, preceded by its quoted text when it is a
        // TextView: "Ad" gives "Ad" TextView.
        StringBuilder banner = new StringBuilder();
        for (int i = 0; i < bannerContainer.getChildCount(); i++) {
            View child = bannerContainer.getChildAt(i);
            banner.append(child instanceof TextView ? "\"" + ((TextView) child).getText() + "\" " : "")
                    .append(child.getClass().getSimpleName()).append(' ');
        }
        System.out.println("  banner_ad_container: " + bannerContainer.getChildCount() + " view(s) " + banner);
    }
}
