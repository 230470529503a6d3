/*
 * Copies bytes from a Source into a Cache on a worker task and reports download progress as a
 * percentage. FetchTask resumes the source at the number of bytes already cached and appends each
 * chunk under readLock. After each chunk it calls updateProgress, which calls onProgress when the
 * percentage changes and wakes any thread waiting on progressLock. The cancelled flag and thread
 * interruption are checked under readLock before every append and before the cache is completed,
 * so a stop takes effect between chunks. onProgress must be overridden, because the base version
 * throws a NullPointerException.
 */
package app.ad.util;

import java.util.concurrent.atomic.AtomicInteger;

public class CacheLoader {
    public final Source source;
    public final Cache cache;
    /**
     * Incremented once for each FetchTask run that ends in any throwable, interruptions included.
     */
    public final AtomicInteger failCount;
    /**
     * Monitor that is notified after every progress update, so threads waiting on it can check
     * again how much has been cached.
     */
    public final Object progressLock = new Object();
    /**
     * Held while a chunk is appended or the cache is completed, and while the cancel and interrupt
     * checks that come just before those steps run.
     */
    public final Object readLock = new Object();
    /**
     * Starts at -1 so that the first real percentage, even 0, counts as a change and is reported.
     */
    public volatile int lastPercent = -1;
    public volatile boolean cancelled;

    public volatile Thread workerThread;

    public CacheLoader(Source source, Cache cache) {
        this.source = CollectionUtils.requireNonNull(source);
        this.cache = CollectionUtils.requireNonNull(cache);
        this.failCount = new AtomicInteger();
    }

    /**
     * Closes the source and prints any ProxyCacheException wrapped with the source in its message,
     * so closing never throws a checked exception to the caller.
     */
    public final void closeSource() {
        try {
            // Keeps the ProxyCacheException handler valid; close() declares no checked exceptions
            if (false) {
                throw (ProxyCacheException) null;
            }
            source.close();
        } catch (ProxyCacheException e) {
            new ProxyCacheException("Error closing source " + source, e).printStackTrace();
        }
    }

    public final void updateProgress(long cached, long fileTotalSize) {
        boolean totalIsZero = (fileTotalSize == 0);
        // Example: 4096 of 8192 bytes gives 0.5 * 100 = 50. A total of zero counts as 100 and
        // avoids a division by zero. An unknown total of -1 gives a negative value, which is
        // stored but never reported.
        int percents = totalIsZero ? 100 : (int) ((float) cached / fileTotalSize * 100);
        boolean percentsChanged = percents != lastPercent;
        boolean sizeKnown = fileTotalSize >= 0;

        if (sizeKnown && percentsChanged) {
            onProgress(percents);
        }

        // Stored even when it was not reported, so a repeat of the same value later stays quiet.
        lastPercent = percents;

        // notifyAll may only be called while holding the monitor, hence the synchronized block.
        synchronized (this.progressLock) {
            this.progressLock.notifyAll();
        }
    }

    public void onProgress(int percents) {
        throw null;
    }

    /**
     * An inner class, so it shares the loader's source, cache, flags and locks.
     */
    public class FetchTask implements Runnable {
        @Override
        public void run() {
            boolean interrupted;
            @SuppressWarnings("UnusedAssignment")
            long cached = 0L;
            @SuppressWarnings("UnusedAssignment")
            long fileTotalSize = -1L;

            try {
                // Resumes after what is already in the cache: the count becomes both the open
                // offset and the starting progress.
                cached = cache.available();
                source.open(cached);
                fileTotalSize = source.length();
                byte[] buffer = new byte[8192];

                int readBytes;
                // read returns the number of bytes filled, or -1 at end of stream, which ends the
                // loop.
                while ((readBytes = source.read(buffer)) != -1) {
                    synchronized (readLock) {
                        // A stop seen here returns before the chunk is appended. The finally block
                        // below still closes the source and posts progress.
                        if (Thread.currentThread().isInterrupted() || cancelled) {
                            return;
                        }

                        cache.append(buffer, readBytes);
                    }

                    // Only bytes that were actually appended are counted toward progress.
                    cached += readBytes;
                    updateProgress(cached, fileTotalSize);
                }

                synchronized (readLock) {
                    if (!Thread.currentThread().isInterrupted() && !cancelled) {
                        // The cache is marked complete only when its byte count matches the source
                        // length, so a stream that ends short leaves it incomplete.
                        if (cache.available() == source.length()) {
                            cache.complete();
                        }
                    }
                }

                // Once the stream has ended, 100 is stored and reported directly instead of
                // through updateProgress.
                lastPercent = 100;
                onProgress(lastPercent);
            } catch (Throwable e) {
                // Every failure is counted, and all but an interruption are printed. The finally
                // block then closes the source and posts a last progress update.
                failCount.incrementAndGet();
                // CacheInterruptedException is counted but not printed.
                interrupted = e instanceof CacheInterruptedException;
                if (!interrupted) {
                    e.printStackTrace();
                }
            } finally {
                // Runs after a normal end, an early return on cancel, or a failure. If opening
                // failed, fileTotalSize is still -1, so no onProgress call follows, but waiters
                // are still notified.
                closeSource();
                updateProgress(cached, fileTotalSize);
            }
        }
    }
}
