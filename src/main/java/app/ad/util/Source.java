/*
 * A byte source that is opened at an offset, measured, read into buffers and then closed.
 */
package app.ad.util;

public interface Source {
    void open(long offset) throws ProxyCacheException;

    long length() throws ProxyCacheException;

    int read(byte[] buffer) throws ProxyCacheException;

    void close();
}
