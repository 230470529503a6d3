package sdk.internal.core.videocache;

import app.ad.util.source.SourceFactory;
import sdk.internal.core.videocache.file.CacheWorker;
import sdk.internal.core.videocache.file.FileNameGenerator;
import sdk.internal.core.videocache.storage.ServerConfig;

import java.io.File;

/**
 * What the proxy works with: the cache folder, the file name of a URL, the disk usage worker,
 * what is known of the sources, and how to open them.
 */
public class CacheConfig {
    /**
     * A finished download lies at cacheRoot/fileNameGenerator.generate(url).
     */
    public final File cacheRoot;
    public final FileNameGenerator fileNameGenerator;
    /**
     * Its executor runs the file usage tasks the proxy submits when a file is used.
     */
    public final CacheWorker diskUsage;
    /**
     * Holds one SourceInfo per URL; the proxy reads its length for Content-Length.
     */
    public final ServerConfig serverConfig;
    public final SourceFactory sourceFactory;

    public CacheConfig(File cacheRoot, FileNameGenerator fileNameGenerator, CacheWorker diskUsage,
                       ServerConfig serverConfig, SourceFactory sourceFactory) {
        this.cacheRoot = cacheRoot;
        this.fileNameGenerator = fileNameGenerator;
        this.diskUsage = diskUsage;
        this.serverConfig = serverConfig;
        this.sourceFactory = sourceFactory;
    }
}
