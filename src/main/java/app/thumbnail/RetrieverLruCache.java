package app.thumbnail;

import android.media.MediaMetadataRetriever;
import android.util.LruCache;

/**
 * LRU cache of MediaMetadataRetriever instances that releases each retriever
 * when it leaves the cache.
 */
public final class RetrieverLruCache extends LruCache<String, MediaMetadataRetriever> {

    public RetrieverLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void entryRemoved(
            boolean evicted,
            String key,
            MediaMetadataRetriever old,
            MediaMetadataRetriever newVal
    ) {
        // Runs on eviction, remove, evictAll and replacement by put. Release errors are swallowed
        // so that cache operations never fail on them. A decode holding the retriever's lock
        // finishes first.
        synchronized (old) {
            try {old.release();} catch (Exception ignored) {}
        }
    }
}
