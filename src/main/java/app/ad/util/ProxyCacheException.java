/*
 * Checked exception for source and cache failures; both constructors add ". Version: " to the
 * message.
 */
package app.ad.util;

public class ProxyCacheException extends Exception {
    public ProxyCacheException(String detailMessage) {
        super(detailMessage + ". Version: ");
    }

    public ProxyCacheException(String detailMessage, Throwable throwable) {
        super(detailMessage + ". Version: ", throwable);
    }
}
