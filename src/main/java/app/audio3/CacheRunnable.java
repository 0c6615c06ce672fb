package app.audio3;

import app.pitch.SpatialLog;

/**
 * Performs one sample read from a DataSource and always hands a result to the BufferListener, an
 * empty array when the read fails or returns nothing; configure must run before run.
 */
public class CacheRunnable implements Runnable {
    public DataSource source;
    public ThreadManager.BufferListener callback;
    public FrameInfo cacheEntry;
    public int takeId;
    public AmbisonicsConverter converter;
    public boolean busy;

    public void configure(DataSource source, ThreadManager.BufferListener callback, FrameInfo entry, int soundId, AmbisonicsConverter converter) {
        this.source = source;
        this.callback = callback;
        cacheEntry = entry;
        // The sound id is also written into the entry's flags before the read.
        cacheEntry.setFlags(soundId);
        this.takeId = soundId;
        this.converter = converter;
    }

    @Override
    public void run() {
        float[] data = new float[0];
        boolean complete = false;
        try {
            data = source.readSamples(cacheEntry, converter);
            if (data == null || data.length == 0) {
                SpatialLog.debug("ProjectPlayItem data is null");
                data = new float[0];
            } else {
                // complete is true only when samples arrived and the source reports spatial data.
                complete = source.hasSpatialData();
            }
        } catch (Exception e) {
            SpatialLog.error("CacheRunnable Exception ", e.getMessage());
            data = new float[0];
        } finally {
            try {
                callback.onBuffer(data, takeId, complete);
            } finally {
                // busy is cleared even when onBuffer throws.
                busy = false;
            }
        }
    }
}
