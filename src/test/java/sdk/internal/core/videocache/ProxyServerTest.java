/*
 * Tests the local video cache proxy. The first test shows that the SDK's proxy rewrites a rewarded
 * ad's video URL to a loopback proxy URL, and that the next load gets a file URI once the cache
 * file exists. The second builds its own ProxyServer on a temp folder holding a partial
 * ".download" file and checks that the download continues after those bytes. The third checks that
 * SizeLimiter drops the least recently used file once the folder exceeds its byte limit.
 */
package sdk.internal.core.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adnetwork.AdNetworkServer;

import android.net.Uri;

import com.torrono.sdk.FlatAdSDK;
import com.torrono.sdk.builder.RewardedAd;
import com.torrono.sdk.callback.AdLoadListener;
import com.torrono.sdk.response.AdContent;
import com.torrono.sdk.statics.ErrorCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import sdk.internal.core.videocache.file.FileNameGenerator;
import sdk.internal.core.videocache.file.SizeLimiter;
import sdk.internal.core.videocache.headers.UrlSourceFactory;
import sdk.internal.core.videocache.storage.ServerConfig;
import support.TestNetwork;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    /**
     * The bytes the server serves at /creatives/video.mp4, compared against what the proxy
     * returns.
     */
    private static final File VIDEO = new File("examples/data/creatives/video.mp4");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void videoIsServedThroughTheProxyAndTheNextLoadGetsTheFile() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        String videoUrl = server.url() + "/creatives/video.mp4";
        ProxyServer proxy = FlatAdSDK.getProxy();
        AdContent first = loadRewarded();
        // The first load is served through the proxy on loopback at the proxy's port.
        assertTrue(first.proxyUrl.startsWith("http://127.0.0.1:" + proxy.port + "/"));
        assertArrayEquals(Files.readAllBytes(VIDEO.toPath()), fetch(first.proxyUrl));

        // The cache file is named by the generator from the source URL. Once it exists, the next
        // load's proxyUrl is that file's URI instead.
        File cached = new File(proxy.config.cacheRoot, proxy.config.fileNameGenerator.generate(videoUrl));
        TestNetwork.await(cached::isFile);
        assertEquals(Uri.fromFile(cached).toString(), loadRewarded().proxyUrl);
        server.stop();
    }

    @Test
    public void downloadResumesFromTheBytesTheCacheHolds() throws Exception {
        AdNetworkServer server = TestNetwork.start();
        String videoUrl = server.url() + "/creatives/video.mp4";
        File root = tmp.newFolder();
        FileNameGenerator names = new FileNameGenerator();
        byte[] held = new byte[1000];
        // 1000 zero bytes under the ".download" name stand for bytes already fetched.
        Files.write(new File(root, names.generate(videoUrl) + ".download").toPath(), held);
        // The limiter allows 1 << 20 = 1,048,576 bytes, well above one video.
        ProxyServer proxy = new ProxyServer(new CacheConfig(root, names, new SizeLimiter(1 << 20),
                new ServerConfig(), new UrlSourceFactory()));

        // The held bytes (zeros here) stay; only the rest is fetched from the source.
        byte[] expected = Files.readAllBytes(VIDEO.toPath());
        Arrays.fill(expected, 0, held.length, (byte) 0);
        // A proxy URL is the port, then "/" and the URL-encoded source URL.
        assertArrayEquals(expected, fetch("http://127.0.0.1:" + proxy.port + "/" + URLEncoder.encode(videoUrl, "utf-8")));
        File cached = new File(root, names.generate(videoUrl));
        TestNetwork.await(cached::isFile);
        // The finished cache file holds the same bytes: the held zeros, then the source's
        // remaining bytes.
        assertArrayEquals(expected, Files.readAllBytes(cached.toPath()));
        server.stop();
    }

    @Test
    public void leastRecentlyUsedFileIsDroppedPastTheLimit() throws Exception {
        File root = tmp.newFolder();
        long now = System.currentTimeMillis();
        File used = file(root, "used", now - 300_000);
        File oldest = file(root, "oldest", now - 200_000);
        File recent = file(root, "recent", now - 100_000);
        // Three 100-byte files hold 300 bytes, over the 250 limit.
        SizeLimiter limiter = new SizeLimiter(250);

        // Running the task for "used" keeps it. "oldest" becomes the least recent file and is
        // dropped, which leaves 200 bytes.
        limiter.new FileUsageTask(used).run();

        assertFalse(oldest.exists());
        assertTrue(recent.exists());
        assertTrue(used.exists());
    }

    private static File file(File root, String name, long lastModified) throws Exception {
        File file = new File(root, name);
        Files.write(file.toPath(), new byte[100]);
        // The modification time is the age the limiter orders files by.
        file.setLastModified(lastModified);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Loads "rewarded-unit" and waits until the load listener supplies its content.
     */
    private static AdContent loadRewarded() {
        AdContent[] loaded = {null};
        RewardedAd ad = new RewardedAd(RuntimeEnvironment.getApplication());
        ad.setAdUnitId("rewarded-unit");
        ad.setAdListener(new AdLoadListener() {
            @Override
            public void onAdSucLoad(AdContent content) {
                loaded[0] = content;
            }

            @Override
            public void onAdFailLoad(ErrorCode code) {
            }
        });
        ad.loadAd();
        TestNetwork.await(() -> loaded[0] != null);
        return loaded[0];
    }
}
