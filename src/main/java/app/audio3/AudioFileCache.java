/*
 * Serves byte-range reads from files through one in-memory window per take and file name, refilled
 * from disk with RandomAccessFile whenever a read falls outside it. read, which is synchronized,
 * makes sure a window exists, reloads it at the requested offset when needed, copies the bytes
 * out, and reloads ahead once few bytes remain after the request. fillCache sizes each window from
 * chunkSizes or, lacking an entry, a random length between 1 MiB and just under 3 MiB, capped by
 * what is left in the file. getFileSize separately memoizes a WAV header value per file.
 */
package app.audio3;

import app.audio.wav.WaveFileHeader;
import app.pitch.SpatialLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioFileCache {

    /**
     * Concurrent so computeIfAbsent runs its loader atomically per file.
     */
    public final Map<File, Integer> fileSizes = new ConcurrentHashMap<>();
    /**
     * Window length in bytes per cache key, used by fillCache in place of the random size.
     */
    public Map<String, Integer> chunkSizes = new HashMap<>();
    public Map<String, CacheEntry> entries = new HashMap<>();

    public volatile Map cacheMap = new HashMap<>();

    public AudioFileCache() {
    }

    public void clearEntries() {
        entries.clear();
    }

    /**
     * Returns the number of bytes copied into data at offset, taken from file position skip, or -1
     * when nothing can be copied.
     */
    public synchronized int read(File file, long skip, int offset, int size, byte[] data, int takeId) {
        long startTime = System.currentTimeMillis();
        // The key is the take id, a separator and the file name, so the same file used by two takes is
        // cached separately.
        String uniqueId = takeId + "/" + file.getName();
        if (!entries.containsKey(uniqueId) || entries.get(uniqueId) == null || entries.get(uniqueId).getData() == null) {
            fillCache(file, skip, null, uniqueId);
        }
        CacheEntry entry = entries.get(uniqueId);
        if (entry == null || entry.getData() == null) {
            return -1;
        }
        // A skip past the window's end but still inside the file, or before its start, reloads the
        // window at skip, e.g. a window at 0 of 1,000,000 bytes and skip 1,200,000 reloads from
        // 1,200,000.
        if (skip >= entry.getStartOffset() + entry.getData().length && skip < entry.getTotalLength()) {
            fillCache(file, skip, entry, uniqueId);
        } else if (skip < entry.getStartOffset()) {
            fillCache(file, skip, entry, uniqueId);
        }
        entry = entries.get(uniqueId);
        if (entry == null || entry.getData() == null) {
            return -1;
        }
        if (skip < entry.getTotalLength()) {
            SpatialLog.debug("player", "head:" + entry.getStartOffset() + " cache:" + entry.getData().length);
            // With a window at 1,000 holding 500 bytes and skip 1,200, rest is 300 and cacheOffset
            // is 200.
            int rest = (int) (entry.getStartOffset() + entry.getData().length - skip);
            int btSize = Math.min(size, rest);
            SpatialLog.debug("player", "btSize:" + btSize);
            final int cacheOffset = (int) (skip - entry.getStartOffset());

            // Validate cacheOffset is within bounds
            if (cacheOffset < 0 || cacheOffset >= entry.getData().length) {
                SpatialLog.error("player", "cacheOffset out of range: cacheOffset=" + cacheOffset + " cacheLength=" + entry.getData().length);
                return -1;
            }

            // Clamp btSize to available cache data
            btSize = Math.min(btSize, entry.getData().length - cacheOffset);

            if (offset + btSize > data.length) {
                SpatialLog.debug("player", "copy cache data out range");
                btSize = data.length - offset;
            }

            if (btSize <= 0) {
                return -1;
            }

            startTime = System.currentTimeMillis();
            System.arraycopy(entry.getData(), cacheOffset, data, offset, btSize);
            // Prefetches once fewer than two requests' worth remain, e.g. rest 300 and size 200
            // gives 100 < 200; the window then restarts at skip + btSize, so the next sequential
            // read hits it.
            if (rest - size < size && entry.isExtendable()) {
                fillCache(file, skip + btSize, entry, uniqueId);
            }
            SpatialLog.debug("ProjectPlayItem", "btSize:" + btSize + " time " + (System.currentTimeMillis() - startTime) + " bts.length:" + data.length + " size:" + size);
            return btSize;

        } else {
            return -1;
        }
    }

    /**
     * Memoizes the header's channel count per file; the checked IOException is tunnelled through
     * the lambda and rethrown as IOException, and a failed load stores nothing.
     */
    public int getFileSize(final File file) throws IOException {
        try {
            return fileSizes.computeIfAbsent(file, f -> {
                try {
                    return (int) WaveFileHeader.readFromFile(f).getChannels();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw new IOException(e);
        }
    }

    public final void fillCache(File file, long skip, CacheEntry entry, String id) {

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long totalLength = file.length();
            // Reads at or past the end leave the entry as it is; a new key then has no entry and
            // read returns -1.
            if (totalLength <= skip) {
                return;
            }
            // The random size is 1 MiB plus up to just under 2 MiB more.
            int length = (int) Math.min(totalLength - skip, chunkSizes.containsKey(id) ? chunkSizes.get(id) : (((int) (Math.random() * 2 * 1024 * 1024)) + 1024 * 1024));
            byte[] buffer;
            if (entry == null) {
                entry = new CacheEntry();
                entry.setFile(file);
                entry.setTotalLength(totalLength);
                buffer = new byte[length];
                // The new entry is registered before reading, so a failed read leaves it with null
                // data and read reports -1.
                entries.put(id, entry);
            } else if (entry.getData().length != length) {
                buffer = new byte[length];
            } else
                buffer = entry.getData();
            raf.seek(skip);
            raf.readFully(buffer);
            entry.setData(buffer);
            entry.setStartOffset(skip);
        } catch (IOException e) {
            SpatialLog.error("playerTask", "", e);
        }
    }

}
