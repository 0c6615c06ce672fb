/*
 * Stores encoded thumbnails as files named by a hash of the request, so a repeat request with the
 * same video, modification time, frame time, bounds and quality is served from disk. Reads refresh
 * a file's modification time, and every tenth write triggers a size trim that deletes the least
 * recently touched files first, so modification time serves as the LRU order. The file read and
 * write run without a lock, while the write counter and the trim run under the instance lock.
 */
package app.thumbnail;

import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;


// ThumbnailDiskCache is used by ThumbnailHandler to avoid re-decoding frames.
// Flow on every thumbnail request (inside the background executor):
//   1. readCachedThumbnail() → hit? return bytes immediately (file read only).
//   2. decodeFrame() → decode from MediaMetadataRetriever.
//   3. writeCachedThumbnail() → persist for next time.

/**
 * Disk-backed thumbnail cache keyed by SHA-256(videoPath, mtime, timeMs, w, h, q).
 *
 * Cache directory: `(context.cacheDir)/thumbnail_cache/`.
 *
 * LRU eviction: every [TRIM_INTERVAL] write operations, the cache is trimmed to
 * [MAX_CACHE_BYTES] by oldest-modified-first (setLastModified on read = LRU).
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public final class ThumbnailDiskCache {

    public static final Companion Companion = new Companion();

    public final File cacheDir;
    /**
     * Changed under the instance lock in writeCachedThumbnail; it counts write attempts, including
     * writes that failed and were deleted.
     */
    public int writeCount = 0;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the trim target for the summed size of every file in
     * the directory.
     */
    private static final long MAX_CACHE_BYTES = 50L * 1024 * 1024;
    private static final int TRIM_INTERVAL = 10;

    public ThumbnailDiskCache(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "thumbnail_cache");
        this.cacheDir.mkdirs();
    }

    /**
     * Formatter treats a Byte as unsigned for %x, so -1 becomes "ff" and 10 becomes "0a"; each
     * byte yields exactly two characters.
     */
    public static CharSequence toHex(byte value) {
        return String.format("%02x", value);
    }

    public String cacheKey(String videoPath, long timeMs, int maxWidth, int maxHeight, int quality) {
        try {
            // Adding the video's modification time gives an edited or replaced video a new key,
            // and old entries age out through trimming; File.lastModified gives 0 for a missing
            // file, and a thrown exception also leaves 0.
            long mtime = 0L;
            try {mtime = new File(videoPath).lastModified();}
            catch (Exception ignored) {}
            String raw =
                    videoPath +
                    "_" +
                    mtime +
                    "_" +
                    timeMs +
                    "_" +
                    maxWidth +
                    "x" +
                    maxHeight +
                    "_" +
                    quality;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(raw.getBytes(Charsets.UTF_8));
            // The 32-byte digest becomes 64 lowercase hex characters plus ".jpg", so the file name
            // has a fixed length however long the path is.
            return ArraysKt.joinToString(hash, "", "", "", -1, "", value -> toHex(value)) +
                   ".jpg";
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    public void trimCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            long totalBytes = 0L;
            for (File f : files) {totalBytes += f.length();}
            if (totalBytes > MAX_CACHE_BYTES) {
                // Files are taken oldest modification time first, and the check before each delete
                // stops as soon as the total fits. Example: 55 MB in files of 3, 4 and 48 MB from
                // oldest to newest deletes the 3 MB file (52 MB left) and the 4 MB file (48 MB
                // left), then returns.
                for (File f : ArraysKt.sortedWith(files, new OldestFirstComparator())) {
                    if (totalBytes <= MAX_CACHE_BYTES) return;
                    totalBytes -= f.length();
                    f.delete();
                }
            }
        }
    }

    public byte[] readCachedThumbnail(String videoPath, long timeMs, int maxWidth, int maxHeight, int quality) {
        String key = cacheKey(videoPath, timeMs, maxWidth, maxHeight, quality);
        File cacheFile = new File(cacheDir, key);
        if (!cacheFile.exists()) return null;
        try {
            // Touching the file on each hit moves it to the back of the trim order.
            cacheFile.setLastModified(System.currentTimeMillis());
            return FilesKt.readBytes(cacheFile);
        } catch (Exception e) {
            // Any read failure counts as a miss, so the caller decodes again.
            return null;
        }
    }

    public void writeCachedThumbnail(String videoPath, long timeMs, int maxWidth, int maxHeight, int quality, byte[] data) {
        String key = cacheKey(videoPath, timeMs, maxWidth, maxHeight, quality);
        File cacheFile = new File(cacheDir, key);
        try {
            FilesKt.writeBytes(cacheFile, data);
        } catch (Exception ignored) {
            // Removes a partly written file so a later read cannot return truncated bytes.
            cacheFile.delete();
        }
        synchronized (this) {
            writeCount++;
            // Trims on the 10th, 20th, 30th and later writes; holding the lock keeps the two
            // workers from trimming at the same time.
            if (writeCount % TRIM_INTERVAL == 0) {
                trimCache();
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {}
    }
}
