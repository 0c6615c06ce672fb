package app.pitch;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.audio.wav.WaveFileHeader;

/**
 * WAV file helpers for AudioConverter: the header written over the 44 bytes it reserves, the
 * duration of an input file, and the data size of a duration.
 */
public abstract class AudioFiles {

    /**
     * Writes a 44-byte header at the start of path for the samples that follow it: format 3 (IEEE
     * float) when bits is 32, else 1 (PCM); the data size is the rest of the file.
     */
    public static void writeWavHeader(String path, int sampleRate, int channels, int bits) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            int dataSize = (int) (file.length() - 44);
            WaveFileHeader header = new WaveFileHeader(dataSize, (short) channels, sampleRate,
                    (short) bits, (short) (bits == 32 ? 3 : 1));
            file.seek(0);
            file.write(header.toBytes());
        }
    }

    /**
     * The duration of the first track as MediaExtractor reports it, in ms; 0 when the file cannot
     * be read or gives none.
     */
    public static int getDurationMillis(File file) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = extractor.getTrackFormat(0);
            return format.containsKey(MediaFormat.KEY_DURATION)
                    ? (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
        } catch (IOException | RuntimeException e) {
            SpatialLog.error("cannot read the duration of " + file + ": " + e);
            return 0;
        } finally {
            extractor.release();
        }
    }

    /** Bytes of PCM data for durationMs of audio: 2 ch, 48000 Hz, 32 bits and 1000 ms give 384000. */
    public static int calculateDataSize(int channels, int sampleRate, int bits, int durationMs) {
        return (int) ((long) channels * sampleRate * (bits / 8) * durationMs / 1000);
    }
}
