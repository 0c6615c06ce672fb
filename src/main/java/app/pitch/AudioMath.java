/*
 * Converts between milliseconds, sample counts and byte counts at 48 samples per millisecond per
 * channel and 4 bytes per sample. bytesToMs assumes two channels: 384000 bytes gives 1000 ms.
 */
package app.pitch;

public abstract class AudioMath {
    /**
     * 1000 ms with 2 channels gives 96000.
     */
    public static long msToSampleCount(long ms, int channelCount) {
        return ms * 48 * channelCount;
    }

    public static long msToByteCount(long ms, int channelCount) {
        return ms * 192 * channelCount;
    }

    public static int bytesToMs(int totalByteSize) {
        return totalByteSize / 384;
    }
}
