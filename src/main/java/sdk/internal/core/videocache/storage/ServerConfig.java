package sdk.internal.core.videocache.storage;

import app.ad.util.SourceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the proxy has learned of each source (length, mime), kept in memory, so a later request
 * for the same URL can answer its headers before the source is opened again.
 */
public class ServerConfig {
    /**
     * Concurrent so proxy threads can read and put without locking. A later put for the same url
     * replaces the earlier info.
     */
    private final Map<String, SourceInfo> sources = new ConcurrentHashMap<>();

    public SourceInfo get(String url) {
        return sources.get(url);
    }

    public void put(SourceInfo info) {
        sources.put(info.url, info);
    }
}
