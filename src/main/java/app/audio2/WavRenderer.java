/*
 * Turns two raw float WAV files into a looping buffer and plays it back frame by frame at a scale.
 * loadWav skips a 44-byte header and doubles each little-endian float into a pair of equal
 * adjacent values. setConfig must be called before readSamples or getSize, because both read
 * config, and renderedSamples is only built by rebuild. readSamples uses 96 samples per frame and
 * wraps around the buffer.
 */
package app.audio2;

import app.audio3.AmbisonicsConverter;
import app.audio3.FrameInfo;

import app.pitch.SpatialLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;

public class WavRenderer extends AudioRenderer {

    public final float[] firstChannelData;
    public final float[] restChannelData;
    public int frameCount = 2000;
    public float[] renderedSamples;

    public ProcessingConfig config;

    /**
     * The rest-channel file comes first in the argument list, even though the fields are assigned
     * first-channel first.
     */
    public WavRenderer(String restChannelFile, String firstChannelFile) {
        this.firstChannelData = loadWav(firstChannelFile);
        this.restChannelData = loadWav(restChannelFile);
    }


    public static float[] loadWav(String filePath) {
        byte[] payload = null;
        try (InputStream ios = Files.newInputStream(new File(filePath).toPath())) {
            // Only a stream reporting more than 44 available bytes is read, so a short or empty
            // file leaves payload null.
            if (ios.available() > 44) {
                int skip = 44;
                if (ios.skip(skip) < skip) {
                    SpatialLog.error("Failed to skip WAV file header");
                }
                payload = new byte[ios.available()];
                if (ios.read(payload) < 0) {
                    SpatialLog.error("Failed to read WAV file data");
                }
            }
        } catch (IOException e) {
            SpatialLog.error("IOException while reading WAV file: " + e.getMessage());
        }

        if (payload == null) {
            // A missing, short or unreadable file gives 1024 zeros instead of throwing.
            return new float[1024];
        }

        // Leftover bytes that do not make a whole float are dropped, and each float gives two
        // outputs, e.g. 400 payload bytes give 100 floats and 200 values.
        int outputLength = payload.length / 4 * 2;
        float[] renderedData = new float[outputLength];
        FloatBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

        for (int i = 0; i < outputLength; i += 2) {
            if (buffer.hasRemaining()) {
                float next = buffer.get();
                renderedData[i + 1] = next;
                renderedData[i] = next;
            }
        }

        return renderedData;
    }

    @Override
    public boolean hasSpatialData() {
        return false;
    }

    @Override
    public float[] readSamples(FrameInfo frame, AmbisonicsConverter object3dContexts) {
        float[] samples = frame.getSamples();
        long frameCount = frame.getTimestamp();
        int loop = this.frameCount;
        // Adding loop * 10 keeps timestamps down to -10 * loop non-negative before the modulo, and
        // each frame starts 96 samples further on, e.g. with loop 2000 and timestamp 5: (5 +
        // 20000) % 2000 = 5, then 5 * 96 = 480.
        int frameIndex = (int) (((frameCount + (long) loop * 10) % (long) loop) * 96) % renderedSamples.length;
        // Stops when the sample array is full, when the frame counter passes timestamp +
        // objectCount, or when it reaches getSize. The counter goes up at offset 0 and after every
        // further 96 samples.
        for (int i = 0, offset = 0; i < samples.length && frameCount <= frame.getTimestamp() + frame.getObjectCount() && frameCount < getSize(); i++, offset += 1) {
            samples[i] = renderedSamples[frameIndex] * config.getScale();
            if (++frameIndex == renderedSamples.length) {
                frameIndex = 0;
            }
            if (offset % 96 == 0) {
                frameCount += 1L;
            }
        }
        return samples;
    }

    @Override
    public long getSize() {
        return config.getMaxLength();
    }

    /**
     * The layout is planar: channel c fills renderedSamples from c * dataPerChannel. When
     * interpolated, channel 0 comes from the first-channel data and the others from the
     * rest-channel data; otherwise every channel uses the rest-channel data. Rest-channel copies
     * are limited to the length of restChannelData.
     */
    public final void rebuild() {
        int channels = config.getChannels();
        // The frame count in the loop becomes the config's sample count, e.g. 2000 frames give
        // 2000 * 96 = 192000 floats.
        this.frameCount = (int) config.getSampleCount();
        renderedSamples = new float[frameCount * 96];

        int dataPerChannel = renderedSamples.length / channels;
        // With 4 channels and 192000 floats each channel slot holds 48000. copySize also caps the
        // rest-channel copies, so neither source can write past its slot.
        int copySize = Math.min(firstChannelData.length, dataPerChannel);
        int destPos;
        if (config.isInterpolated()) {
            System.arraycopy(this.firstChannelData, 0, renderedSamples, 0, copySize);
            destPos = 1;
        } else {
            destPos = 0;
        }
        while (destPos < channels) {
            System.arraycopy(this.restChannelData, 0, renderedSamples, destPos * dataPerChannel, Math.min(copySize, restChannelData.length));
            destPos += 1;
        }
    }

    public void setConfig(ProcessingConfig config) {
        // Rebuilds the buffer at once, so the new channel count and length apply to the next
        // readSamples.
        this.config = config;
        rebuild();
    }
}
