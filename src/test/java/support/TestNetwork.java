package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.AdNetworkServer;

import android.os.Looper;

import com.torrono.sdk.FlatAdSDK;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Starts the stand-in ad network on a data folder and initializes the SDK against it, as an app would. */
public final class TestNetwork {
    public static final String APP_TOKEN = "0123456789abcdef";

    private TestNetwork() {
    }

    public static AdNetworkServer start(File dataDir) throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        AdNetworkServer server = new AdNetworkServer(dataDir, 0);
        // Set before initialize, which runs again on every start.
        System.setProperty("flatad.server", server.url());
        FlatAdSDK.initialize(RuntimeEnvironment.getApplication(), "app-1", APP_TOKEN);
        return server;
    }

    public static AdNetworkServer start() throws Exception {
        return start(new File("examples/data"));
    }

    /** Runs the main looper until the condition holds: network answers are delivered there. */
    public static void await(BooleanSupplier condition) {
        // Ten-second deadline polled every 20 ms; idling first lets a condition met by pending
        // tasks pass without a sleep.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** True once the server got a request whose path (and query) contains the text. */
    public static boolean received(AdNetworkServer server, String pathPart) {
        for (AdNetworkServer.Request r : server.requests) {
            // Substring match on path plus "?query", so a longer query with the same prefix also
            // counts.
            if ((r.path + (r.query == null ? "" : "?" + r.query)).contains(pathPart)) {
                return true;
            }
        }
        return false;
    }

    /** The event log bodies the server received, decrypted with the app token as the ad network would. */
    public static List<String> logs(AdNetworkServer server) {
        List<String> logs = new ArrayList<>();
        // The 16 ASCII bytes form an AES-128 key and also serve as the IV.
        byte[] token = APP_TOKEN.getBytes();
        for (AdNetworkServer.Request r : server.requests) {
            if (r.path.equals(AdNetworkServer.LOG_PATH)) {
                try {
                    // With NoPadding the body must be a multiple of 16 bytes and any trailing fill
                    // stays in the text, so callers match with contains.
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(token, "AES"), new IvParameterSpec(token));
                    // The MIME decoder accepts line breaks inside the Base64 body.
                    logs.add(new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.body))));
                } catch (GeneralSecurityException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return logs;
    }
}
