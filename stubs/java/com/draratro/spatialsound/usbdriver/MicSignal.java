package com.draratro.spatialsound.usbdriver;

import app.audio.format.PcmEncoding;
import app.audio.wav.WaveFileHeader;
import app.pitch.PcmConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Part of the stand-in for the product's USB audio driver (see UsbAudioRecorder), also heard by the
 * start's built-in microphone: the sound that reaches the microphones. It is the WAV file set with
 * setFile (the start's "mic FILE": 16-, 24-, 32-bit or float PCM, played as it is, without
 * resampling, and looped) or, with no file, a test tone: a 1 kHz sine at half scale. Channel c of
 * a reading takes the file's channel c modulo its channel count. Each open() starts at the
 * beginning.
 */
public final class MicSignal {
    public static final int TONE_HZ = 1000;
    public static final float TONE_AMPLITUDE = 0.5f;

    private static volatile File file;

    private final float[] samples;
    private final int fileChannels;
    private final int sampleRate;
    private long frame;

    private MicSignal(float[] samples, int fileChannels, int sampleRate) {
        this.samples = samples;
        this.fileChannels = fileChannels;
        this.sampleRate = sampleRate;
    }

    /** The file the microphones hear from now on; null for the test tone. */
    public static void setFile(File wav) {
        file = wav;
    }

    /** A reading of the sound from its start; the tone is made at the given rate. */
    public static MicSignal open(int sampleRate) {
        File wav = file;
        if (wav == null) {
            return new MicSignal(null, 1, sampleRate);
        }
        try {
            WaveFileHeader header = WaveFileHeader.readFromFile(wav);
            byte[] data = new byte[header.getDataSize()];
            try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
                in.seek(header.getDataOffset());
                in.readFully(data);
            }
            PcmEncoding encoding = header.getAudioFormat() == 3 ? PcmEncoding.PCM_FLOAT
                    : header.getBitsPerSample() == 16 ? PcmEncoding.PCM_16
                    : header.getBitsPerSample() == 24 ? PcmEncoding.PCM_24 : PcmEncoding.PCM_32;
            byte[] floats = PcmConverter.convertPcm(data, encoding, PcmEncoding.PCM_FLOAT, 1f, ByteOrder.LITTLE_ENDIAN);
            float[] samples = new float[floats.length / 4];
            java.nio.ByteBuffer.wrap(floats).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples);
            int channels = Math.max(1, header.getChannels());
            if (samples.length < channels) {
                throw new IOException("no samples");
            }
            return new MicSignal(samples, channels, sampleRate);
        } catch (IOException e) {
            throw new IllegalStateException("The microphone signal " + wav + " can't be read: " + e.getMessage(), e);
        }
    }

    /** Fills frames of interleaved samples with the given channel count, at offset, and moves on. */
    public void read(float[] out, int offset, int frames, int channels) {
        long fileFrames = samples == null ? 0 : samples.length / fileChannels;
        for (int f = 0; f < frames; f++, frame++) {
            for (int c = 0; c < channels; c++) {
                out[offset + f * channels + c] = samples == null
                        ? (float) (TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * frame / sampleRate))
                        : samples[(int) (frame % fileFrames) * fileChannels + c % fileChannels];
            }
        }
    }
}
