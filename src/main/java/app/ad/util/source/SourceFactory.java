/*
 * Opens a Source for a URL; each implementation decides how.
 */
package app.ad.util.source;

import app.ad.util.Source;

public interface SourceFactory {
    Source create(String url);
}
