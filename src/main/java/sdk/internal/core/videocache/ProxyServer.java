package sdk.internal.core.videocache;

import app.ad.util.Cache;
import app.ad.util.CacheLoader;
import app.ad.util.CollectionUtils;
import app.ad.util.ProxyCacheException;
import app.ad.util.SourceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A local HTTP server on 127.0.0.1 that answers GET /<url-encoded source url> with the whole
 * source while copying it into the cache. Requests for a URL that is still downloading share its
 * loader and read what the cache holds so far. A finished download lies at
 * cacheRoot/fileNameGenerator.generate(url).
 */
public class ProxyServer {
    public final CacheConfig config;
    public final int port;

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    /**
     * Holds only loaders still downloading; every access is under synchronized(loaders).
     */
    private final Map<String, Loader> loaders = new HashMap<>();

    public ProxyServer(CacheConfig config) {
        this.config = CollectionUtils.requireNonNull(config);
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        acceptThread = new Thread(this::acceptClients, "video-cache-proxy");
        // A daemon thread, so it doesn't keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public boolean isAlive() {
        return acceptThread.isAlive();
    }

    private void acceptClients() {
        try {
            // Ends only when accept throws, e.g. once the server socket is closed.
            while (true) {
                Socket socket = serverSocket.accept();
                // One thread per connection, so several players can read the same URL at once.
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // "GET /<encoded url> HTTP/1.1"; the headers are read to the end but not used.
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
            }
            String url = CollectionUtils.urlDecode(requestLine.split(" ")[1].substring(1));
            Loader loader = acquire(url);
            try {
                respond(loader, socket.getOutputStream());
            } finally {
                // Released in finally so the client count drops even when writing fails.
                release(loader);
            }
        } catch (IOException e) {
            // The player closed the connection.
        } catch (ProxyCacheException | InterruptedException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            CollectionUtils.closeQuietly(socket);
        }
    }

    private void respond(Loader loader, OutputStream out) throws IOException, ProxyCacheException, InterruptedException {
        Cache cache = loader.cache;
        SourceInfo info;
        // The headers wait until the source length is known or the download has ended.
        synchronized (loader.progressLock) {
            // Loops because wait() can return before either condition holds.
            while ((info = config.serverConfig.get(loader.url)) == null && !loader.finished) {
                loader.progressLock.wait();
            }
        }
        // The length is the file size once complete, else the known source length. When neither is
        // known, -1 leaves out Content-Length.
        long length = cache.isCompleted() ? cache.available() : info != null ? info.length : -1;
        String mime = CollectionUtils.getMimeType(loader.url);
        out.write(("HTTP/1.1 200 OK\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + (mime != null ? "Content-Type: " + mime + "\r\n" : "")
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));

        byte[] buffer = new byte[8192];
        // Always starts at byte 0: ranges are not served, every response carries the whole source.
        long offset = 0;
        while (true) {
            int read = cache.read(buffer, offset, buffer.length);
            if (read > 0) {
                out.write(buffer, 0, read);
                offset += read;
                continue;
            }
            synchronized (loader.progressLock) {
                // The cache end and finished are rechecked under the lock, so a notify sent under
                // progressLock after the read is not lost.
                if (cache.available() <= offset) {
                    // A finished download with every cached byte sent ends the response. After a
                    // failed download, that means a short body.
                    if (loader.finished) {
                        break;
                    }
                    loader.progressLock.wait();
                }
            }
        }
        out.flush();
    }

    /**
     * The loader of the URL, shared while it downloads. A URL whose file is already complete gets
     * a finished loader of its own that only reads.
     */
    private Loader acquire(String url) throws ProxyCacheException {
        synchronized (loaders) {
            Loader loader = loaders.get(url);
            if (loader == null) {
                loader = new Loader(url);
                // A completed file gets no thread and no map entry. Its own read-only Cache is
                // closed by release when this client leaves.
                if (loader.cache.isCompleted()) {
                    loader.finished = true;
                    markUsed(loader.file);
                } else {
                    loaders.put(url, loader);
                    // Started once per URL; later requests find the loader in the map and share
                    // it.
                    new Thread(loader, "video-cache-loader").start();
                }
            }
            // Counted under the same lock release uses, so the count and the close decision agree.
            loader.clients++;
            return loader;
        }
    }

    private void release(Loader loader) {
        synchronized (loaders) {
            // Closed only by the last client of a finished loader. A loader finishing with no
            // clients is closed in run instead.
            if (--loader.clients == 0 && loader.finished) {
                loader.cache.close();
            }
        }
    }

    private void markUsed(File file) {
        // The usage task runs on the worker's executor, off the serving thread.
        config.diskUsage.executor.submit(config.diskUsage.new FileUsageTask(file));
    }

    private final class Loader extends CacheLoader implements Runnable {
        final String url;
        final File file;
        int clients;
        /**
         * Volatile because respond reads it outside the loaders lock.
         */
        volatile boolean finished;

        Loader(String url) throws ProxyCacheException {
            this(url, new File(config.cacheRoot, config.fileNameGenerator.generate(url)));
        }

        private Loader(String url, File file) throws ProxyCacheException {
            // Each loader opens its own Cache on the file; a leftover ".download" file is resumed.
            super(config.sourceFactory.create(url), new Cache(file));
            this.url = url;
            this.file = file;
        }

        // Called once the source length is known; it is kept for the headers of every request.
        @Override
        public void onProgress(int percents) {
            // Only the first call stores the info; later progress changes nothing.
            if (config.serverConfig.get(url) == null) {
                try {
                    config.serverConfig.put(new SourceInfo(url, source.length(), CollectionUtils.getMimeType(url)));
                } catch (ProxyCacheException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            // The copy runs on this thread and returns when the download ends or fails.
            new FetchTask().run();
            if (cache.isCompleted()) {
                markUsed(file);
            }
            // A later request starts a new loader, which resumes from the cached bytes.
            synchronized (loaders) {
                // Removal, finished and the close decision share the loaders lock, so acquire
                // never hands out a finished loader from the map.
                loaders.remove(url);
                finished = true;
                if (clients == 0) {
                    cache.close();
                }
            }
            // Wakes the waiting responders so they see finished and stop.
            synchronized (progressLock) {
                progressLock.notifyAll();
            }
        }
    }
}
