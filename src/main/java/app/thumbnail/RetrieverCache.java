package app.thumbnail;

import android.media.MediaMetadataRetriever;

/**
 * LRU cache of MediaMetadataRetriever instances keyed by file path.
 *
 * Holds up to 4 retrievers by default. Evicted or removed retrievers are
 * released by {@link RetrieverLruCache}.
 */
public final class RetrieverCache {

    public final RetrieverLruCache cache;

    public RetrieverCache(int maxSize) {
        cache = new RetrieverLruCache(maxSize);
    }

    public RetrieverCache() {
        this(4);
    }

    /**
     * Synchronized so that a miss and its put happen as one step: two threads asking for the same
     * uncached path get one retriever, not two.
     */
    public synchronized MediaMetadataRetriever getRetriever(String path) {
        MediaMetadataRetriever cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The retriever is cached only after setDataSource returns, so a path that fails to open
        // is tried again on the next call.
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            throw e;
        }
        cache.put(path, retriever);
        return retriever;
    }

    public synchronized void releaseRetriever(String path) {
        // Removal goes through entryRemoved, which releases the retriever.
        cache.remove(path);
    }

    public synchronized void releaseAll() {
        cache.evictAll();
    }
}
