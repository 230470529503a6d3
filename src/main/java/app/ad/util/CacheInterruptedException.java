package app.ad.util;

/**
 * The copy into the cache was interrupted; CacheLoader tells it apart from other failures.
 */
public class CacheInterruptedException extends ProxyCacheException {
    /**
     * Keeps the cause so the interrupting error is reported along with it.
     */
    public CacheInterruptedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
