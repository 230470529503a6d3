package sdk.internal.core.videocache.file;

/**
 * A CacheWorker that keeps the cached files within maxBytes in all.
 */
public class SizeLimiter extends CacheWorker {
    private final long maxBytes;

    public SizeLimiter(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    protected boolean accept(long totalSize) {
        // A total exactly equal to maxBytes still counts as within the limit.
        return totalSize <= maxBytes;
    }
}
