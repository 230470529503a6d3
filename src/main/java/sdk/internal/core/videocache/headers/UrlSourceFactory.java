/*
 * Each open(offset) builds a fresh HttpURLConnection, and read then streams its body through an 8
 * KB buffer until close disconnects it. open has to come first, since input and length are only
 * set there; before that, read has no stream and length stays -1. A resume at a non-zero offset
 * only succeeds when the server answers 206, and the whole length is rebuilt from that reply.
 */
package sdk.internal.core.videocache.headers;

import app.ad.util.CacheInterruptedException;
import app.ad.util.ProxyCacheException;
import app.ad.util.Source;
import app.ad.util.source.SourceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes HTTP sources. A source opened at an offset asks for the rest with a Range header;
 * length() is the whole length, or -1 when the server gives none.
 */
public class UrlSourceFactory implements SourceFactory {

    @Override
    public Source create(String url) {
        return new UrlSource(url);
    }

    static class UrlSource implements Source {
        private final String url;
        private HttpURLConnection connection;
        private InputStream input;
        /**
         * Only assigned when open finds a Content-Length header, so it keeps its previous value if
         * a later open gets a reply without one.
         */
        private long length = -1;

        UrlSource(String url) {
            this.url = url;
        }

        @Override
        public void open(long offset) throws ProxyCacheException {
            try {
                // getInputStream below is what sends the request, so the Range header has to be
                // set before it.
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (offset > 0) {
                    // An offset of 0 sends no Range and asks for the whole body. Offset 1000 sends
                    // "bytes=1000-".
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                input = new BufferedInputStream(connection.getInputStream(), 8192);
                // Read after getInputStream, so the response has already arrived. 206 means the
                // server honoured the range.
                boolean partial = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                // A server that ignores the Range would send the start again after the cached bytes.
                if (offset > 0 && !partial) {
                    throw new ProxyCacheException("Range not served for " + url);
                }
                String contentLength = connection.getHeaderField("Content-Length");
                if (contentLength != null) {
                    // A 206 Content-Length counts only the remaining bytes, so the offset is added
                    // back. Resuming at 1000 with Content-Length 4000 gives length 5000.
                    length = Long.parseLong(contentLength) + (partial ? offset : 0);
                }
            } catch (IOException e) {
                // Also covers an HTTP error status, which HttpURLConnection reports as an
                // IOException from getInputStream.
                throw new ProxyCacheException("Error opening connection for " + url + " with offset " + offset, e);
            }
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public int read(byte[] buffer) throws ProxyCacheException {
            try {
                // Returns -1 at the end of the body, as InputStream.read does.
                return input.read(buffer, 0, buffer.length);
            } catch (InterruptedIOException e) {
                // Caught before IOException because InterruptedIOException is a subclass of it. A
                // socket timeout or a thread interruption becomes CacheInterruptedException, so
                // callers can tell it apart from a read error.
                throw new CacheInterruptedException("Reading source " + url + " is interrupted", e);
            } catch (IOException e) {
                throw new ProxyCacheException("Error reading data from " + url, e);
            }
        }

        @Override
        public void close() {
            if (connection != null) {
                // Only the connection is disconnected; the buffered stream is not closed
                // separately.
                connection.disconnect();
            }
        }
    }
}
