/*
 * Builds WAV files and sample arrays by hand with little-endian ByteBuffers, so the tests compare
 * the code under test against layouts written independently of it. write fills one buffer with
 * RIFF, a 16-byte fmt chunk, an optional LIST chunk and the data chunk. The buffer is sized 44
 * bytes plus the LIST bytes plus the PCM and is written in a single call.
 */
package app.audio.wav;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes the WAV files the tests read: a fmt chunk, optionally a LIST chunk, then the data. */
public final class Wavs {
    private Wavs() {
    }

    public static File write(File file, int format, int channels, int rate, int bits, byte[] pcm, boolean listChunk)
            throws IOException {
        // The 18 extra bytes are the LIST chunk's 8-byte header and its 10-byte payload.
        int extra = listChunk ? 18 : 0;
        ByteBuffer out = ByteBuffer.allocate(44 + extra + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8. The byte rate and block align derive from the
        // arguments, for example 44100 * 2 * 16 / 8 = 176400 and 2 * 16 / 8 = 4.
        out.put("RIFF".getBytes()).putInt(36 + extra + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) format).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        if (listChunk) {
            out.put("LIST".getBytes()).putInt(10).put("INFOabcdef".getBytes());
        }
        out.put("data".getBytes()).putInt(pcm.length).put(pcm);
        Files.write(file.toPath(), out.array());
        return file;
    }

    /** 16-bit little-endian samples. */
    public static byte[] pcm16(int... samples) {
        ByteBuffer out = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) {
            // The cast keeps the low 16 bits, so a value outside the short range wraps.
            out.putShort((short) s);
        }
        return out.array();
    }

    /** 32-bit float little-endian samples. */
    public static byte[] pcmFloat(float... samples) {
        ByteBuffer out = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float s : samples) {
            out.putFloat(s);
        }
        return out.array();
    }
}
