/*
 * Holds one download's bytes in a single file that several threads append to and read through
 * synchronized methods on one RandomAccessFile. While incomplete the file carries a suffix and is
 * writable. complete() strips the suffix and reopens it read-only.
 */
package app.ad.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file cache. Bytes are appended to "name.download"; complete() renames it to the final name.
 * A final file that already exists opens read-only, as completed.
 */
public class Cache {
    /**
     * isCompleted depends only on whether the current name ends with this suffix.
     */
    public static final String TEMP_POSTFIX = ".download";

    private File file;
    private RandomAccessFile data;

    public Cache(File file) throws ProxyCacheException {
        try {
            CollectionUtils.ensureDir(file.getParentFile());
            boolean completed = file.exists();
            // For a missing "a.mp4" the cache writes "a.mp4.download"; an existing
            // "a.mp4.download" is reopened in "rw" mode, which keeps its bytes, so appends
            // continue after them.
            this.file = completed ? file : new File(file.getParentFile(), file.getName() + TEMP_POSTFIX);
            this.data = new RandomAccessFile(this.file, completed ? "r" : "rw");
        } catch (IOException e) {
            throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    public synchronized long available() throws ProxyCacheException {
        try {
            // The file length, which is the number of bytes cached so far.
            return data.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading length of file " + file, e);
        }
    }

    public synchronized void append(byte[] newData, int length) throws ProxyCacheException {
        try {
            if (isCompleted()) {
                throw new ProxyCacheException("Error append cache: cache file " + file + " is completed!");
            }
            // Seeks to the end on every append, because read moves the shared file pointer.
            data.seek(data.length());
            data.write(newData, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error writing " + length + " bytes to " + file, e);
        }
    }

    /**
     * Reads up to length bytes at offset; -1 when offset is at or past the cached end.
     */
    public synchronized int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
        try {
            data.seek(offset);
            // RandomAccessFile returns -1 at end of file, which the caller reads as nothing cached
            // yet at that offset.
            return data.read(buffer, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading " + length + " bytes at " + offset + " from " + file, e);
        }
    }

    public synchronized void complete() throws ProxyCacheException {
        if (isCompleted()) {
            return;
        }
        // The writable handle is closed before the rename and replaced afterwards.
        close();
        // Strips the suffix: "a.mp4.download" becomes "a.mp4".
        File completedFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - TEMP_POSTFIX.length()));
        if (!file.renameTo(completedFile)) {
            throw new ProxyCacheException("Error renaming file " + file + " to " + completedFile);
        }
        // If the rename fails, this line is not reached and the field still names the .download
        // file, so isCompleted stays false.
        file = completedFile;
        try {
            // Read-only from here; append now throws because isCompleted is true.
            data = new RandomAccessFile(file, "r");
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + file + " as disc cache", e);
        }
    }

    public synchronized boolean isCompleted() {
        return !file.getName().endsWith(TEMP_POSTFIX);
    }

    public synchronized void close() {
        CollectionUtils.closeQuietly(data);
    }
}
