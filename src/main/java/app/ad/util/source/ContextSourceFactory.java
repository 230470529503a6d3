package app.ad.util.source;

import android.content.Context;

import sdk.internal.core.videocache.headers.UrlSourceFactory;

/**
 * The URL source factory, under the name CollectionUtils.createContextFactory returns; it needs
 * nothing from the context.
 */
public class ContextSourceFactory extends UrlSourceFactory {
    /**
     * The context is neither stored nor used.
     */
    public ContextSourceFactory(Context context) {
    }
}
