package sdk.internal.core.videocache.file;

import app.ad.util.Cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the cache folder within a limit, dropping the least recently used files first.
 */
public abstract class CacheWorker {
    /**
     * Tasks submitted here run one at a time in submission order, so two cleanups never delete
     * from the same folder at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True when totalSize bytes may stay. It is asked again before each deletion, with the size
     * still left.
     */
    protected abstract boolean accept(long totalSize);

    /**
     * Marks the file used now, then deletes the oldest finished files of its folder until the
     * rest fits. The file itself and unfinished downloads are never deleted.
     */
    public class FileUsageTask implements Runnable {
        private final File file;

        public FileUsageTask(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            // Stamped now so the sort puts this file among the newest; it is also skipped by name
            // below.
            file.setLastModified(System.currentTimeMillis());
            File[] all = file.getParentFile().listFiles();
            if (all == null) {
                return;
            }
            List<File> files = new ArrayList<>();
            long totalSize = 0;
            for (File f : all) {
                // Temp files are neither counted nor deleted.
                if (f.isFile() && !f.getName().endsWith(Cache.TEMP_POSTFIX)) {
                    files.add(f);
                    totalSize += f.length();
                }
            }
            Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                if (accept(totalSize)) {
                    break;
                }
                // Read before delete, since a deleted file reports a length of 0.
                long length = f.length();
                // The total drops only for files actually deleted. After a failed delete the loop
                // moves on to the next oldest file.
                if (!f.equals(file) && f.delete()) {
                    totalSize -= length;
                }
            }
        }
    }
}
