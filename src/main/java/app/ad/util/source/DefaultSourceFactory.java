package app.ad.util.source;

import sdk.internal.core.videocache.headers.UrlSourceFactory;

/**
 * The URL source factory, under the name CollectionUtils.createDefaultFactory returns.
 */
public class DefaultSourceFactory extends UrlSourceFactory {
}
