/*
 * Converts raw PCM sample bytes between sample rates and channel counts. resample maps each output
 * frame back to a fractional source position; for 16-, 24-, 32-bit and float data it blends the
 * two neighbouring source frames linearly, while 8-bit data takes the nearest earlier frame.
 * convertChannels walks whole frames and reduces each to one sample, which is the stereo average
 * when going from two channels to one and otherwise the first channel. It then repeats that sample
 * for every target channel. Both return the source bytes as they are when rate or channel count
 * already match, and 24-bit samples go through helpers of app.pitch.PcmConverter.
 */
package app.audio.wav;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.audio.format.ChannelLayout;
import app.audio.format.PcmEncoding;

public class PcmConverter {

    /**
     * The frame count comes from src.limit(), so src must hold whole frames from index 0 up to its
     * limit. Samples are read with absolute gets in src's own byte order, and output is written
     * little-endian. Example: 4000 bytes of 16-bit stereo resampled from 44100 Hz to 48000 Hz give
     * 4000 * 1.0884 = 4353, rounded up to 4356 bytes, which is 1089 output frames from 1000 source
     * frames.
     */
    public static byte[] resample(ByteBuffer src, int currentRate, int targetRate, int channelCount, PcmEncoding pcmFormat) {
        // Equal rates skip all work and hand back the backing array of src.
        if (currentRate == targetRate) {
            return src.array();
        }
        int bitsPerSample = pcmFormat.getBitDepth();
        int sampleSize = bitsPerSample / Byte.SIZE;
        // bytes of one frame (all channels)
        int bytesPerSample = sampleSize * channelCount;
        int capacity = src.limit();
        // The output size scales the input size by the rate ratio, and the cast truncates the
        // fraction.
        int targetCapacity = (int) (capacity * (targetRate * 1.0f / currentRate));
        // Rounds up to a whole number of frames so every output frame has room for all channels;
        // for example, 4353 with 4-byte frames becomes 4356.
        while (targetCapacity % bytesPerSample != 0) {
            targetCapacity++;
        }
        ByteBuffer buffer = ByteBuffer.allocate(targetCapacity).order(ByteOrder.LITTLE_ENDIAN);
        int srcFrameCount = capacity / bytesPerSample;
        int targetFrameCount = targetCapacity / bytesPerSample;
        // This is the last usable source frame. The interpolating cases clamp their right-hand
        // neighbour to it so the final output frames stay inside the source.
        int maxSrcFrameIndex = srcFrameCount - 1;
        switch (pcmFormat) {
            // 8-bit data is not interpolated: each output frame copies the source frame at floor(i
            // * currentRate / targetRate). That index is computed in long so i * currentRate
            // cannot overflow int.
            case PCM_8: {
                for (int i = 0; i < targetFrameCount; i++) {
                    int srcFrameIndex = (int) ((long) i * currentRate / targetRate);
                    for (int j = 0; j < channelCount; j++) {
                        buffer.put(src.get(srcFrameIndex * bytesPerSample + j * sampleSize));
                    }
                }
                break;
            }
            case PCM_16: {
                for (int i = 0; i < targetFrameCount; i++) {
                    // This is the fractional source position of output frame i. For 44100 to 48000
                    // Hz, i = 1 gives 0.91875, so frame 0 gets weight 0.08125 and frame 1 gets
                    // 0.91875. At i = 1088 the position is 999.6, and both neighbours are frame
                    // 999.
                    double ideaSrcFrameIndex = i * (double) currentRate / targetRate;
                    int previousSrcFrameIndex = (int) ideaSrcFrameIndex;
                    int nextSrcFrameIndex = previousSrcFrameIndex == maxSrcFrameIndex ? previousSrcFrameIndex : previousSrcFrameIndex + 1;
                    double weight = ideaSrcFrameIndex - previousSrcFrameIndex;

                    for (int j = 0; j < channelCount; j++) {
                        // The blend is computed in double and truncated toward zero by the cast
                        // back to short.
                        buffer.putShort((short) ((1.0 - weight) * src.getShort(previousSrcFrameIndex * bytesPerSample + j * sampleSize)
                                + weight * src.getShort(nextSrcFrameIndex * bytesPerSample + j * sampleSize)));
                    }
                }
                break;
            }
            case PCM_24: {
                // Besides the frame count, the loop stops once the output buffer has less than one
                // frame left.
                for (int i = 0; i < targetFrameCount && buffer.remaining() >= bytesPerSample; i++) {
                    double ideaSrcFrameIndex = i * (double) currentRate / targetRate;
                    int previousSrcFrameIndex = (int) ideaSrcFrameIndex;
                    int nextSrcFrameIndex = previousSrcFrameIndex == maxSrcFrameIndex ? previousSrcFrameIndex : previousSrcFrameIndex + 1;
                    double weight = ideaSrcFrameIndex - previousSrcFrameIndex;
                    for (int j = 0; j < channelCount; j++) {
                        // 24-bit samples are read and encoded through app.pitch.PcmConverter
                        // helpers, at the same byte offsets the other cases use.
                        int value = (int) ((1.0 - weight) * app.pitch.PcmConverter.getInt24(src, previousSrcFrameIndex * bytesPerSample + j * sampleSize)
                                + weight * app.pitch.PcmConverter.getInt24(src, nextSrcFrameIndex * bytesPerSample + j * sampleSize));
                        buffer.put(app.pitch.PcmConverter.int24ToBytes(value));
                    }
                }
                break;
            }
            case PCM_32: {
                for (int i = 0; i < targetFrameCount && buffer.remaining() >= bytesPerSample; i++) {
                    double ideaSrcFrameIndex = i * (double) currentRate / targetRate;
                    int previousSrcFrameIndex = (int) ideaSrcFrameIndex;
                    int nextSrcFrameIndex = previousSrcFrameIndex == maxSrcFrameIndex ? previousSrcFrameIndex : previousSrcFrameIndex + 1;
                    double weight = ideaSrcFrameIndex - previousSrcFrameIndex;
                    for (int j = 0; j < channelCount; j++) {
                        // Both neighbours are widened to double before blending, so the sum of two
                        // large ints does not wrap; the result is truncated back to int.
                        buffer.putInt((int) ((1.0 - weight) * src.getInt(previousSrcFrameIndex * bytesPerSample + j * sampleSize)
                                + weight * src.getInt(nextSrcFrameIndex * bytesPerSample + j * sampleSize)));
                    }
                }
                break;
            }
            case PCM_FLOAT: {
                for (int i = 0; i < targetFrameCount && buffer.remaining() >= bytesPerSample; i++) {
                    double ideaSrcFrameIndex = i * (double) currentRate / targetRate;
                    int previousSrcFrameIndex = (int) ideaSrcFrameIndex;
                    int nextSrcFrameIndex = previousSrcFrameIndex == maxSrcFrameIndex ? previousSrcFrameIndex : previousSrcFrameIndex + 1;
                    double weight = ideaSrcFrameIndex - previousSrcFrameIndex;
                    for (int j = 0; j < channelCount; j++) {
                        // Float samples are blended in double and narrowed back to float.
                        buffer.putFloat((float) ((1.0 - weight) * src.getFloat(previousSrcFrameIndex * bytesPerSample + j * sampleSize)
                                + weight * src.getFloat(nextSrcFrameIndex * bytesPerSample + j * sampleSize)));
                    }
                }
                break;
            }
            // Any other encoding is rejected, and the message reports the encoding's bit depth.
            default:
                throw new IllegalArgumentException("unsupported bit depth:" + bitsPerSample);
        }
        return buffer.array();


    }

    /**
     * Each frame of currentChannels samples becomes one sample, which is then written
     * targetChannels times. Going from two channels to one averages left and right. Every other
     * pairing takes the first channel's sample, so mono to stereo duplicates it, and stereo to
     * four channels keeps only the left one. Example for 16-bit mono to stereo: 100 input bytes
     * give 100 / 1 * 2 = 200 output bytes.
     */
    public byte[] convertChannels(PcmEncoding encoding, byte[] src, int bitsPerSample, int currentChannels, int targetChannels) {
        if (currentChannels == targetChannels) {
            return src;
        }
        // The size assumes src.length divides evenly by currentChannels; a trailing incomplete
        // frame is skipped by the break below.
        int targetSize = ((src.length / currentChannels) * targetChannels);
        ByteBuffer buffer = ByteBuffer.allocate(targetSize);
        int bytesPerSample = bitsPerSample / Byte.SIZE;
        int frameEnd;
        for (int i = 0; i < src.length; i = frameEnd) {
            int frameSize = bytesPerSample * currentChannels;
            frameEnd = i + frameSize;
            if (frameEnd > src.length) {
                break;
            }
            // This holds the single converted sample for the current frame. An encoding matched by
            // none of the branches below leaves it as zero bytes.
            ByteBuffer newData = ByteBuffer.allocate(bytesPerSample);
            newData.order(ByteOrder.LITTLE_ENDIAN);
            if (encoding == PcmEncoding.PCM_FLOAT) {
                byte[] tempBuffer = new byte[frameSize];
                System.arraycopy(src, i, tempBuffer, 0, tempBuffer.length);
                FloatBuffer floatBuffer = ByteBuffer.wrap(tempBuffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                if (currentChannels == ChannelLayout.STEREO.getChannelCount() && targetChannels == ChannelLayout.MONO.getChannelCount()) {
                    // Reads the first two floats of the frame, which are left and right for stereo
                    // input.
                    newData.putFloat((floatBuffer.get() + floatBuffer.get()) / 2);
                } else {
                    newData.putFloat(floatBuffer.get());
                }
            } else if (encoding == PcmEncoding.PCM_24) {
                if (currentChannels == ChannelLayout.STEREO.getChannelCount() && targetChannels == ChannelLayout.MONO.getChannelCount()) {
                    byte[] float24Bytes1 = new byte[3];
                    byte[] float24Bytes2 = new byte[3];
                    System.arraycopy(src, i, float24Bytes1, 0, float24Bytes1.length);
                    // Moving i here only selects the right channel's bytes. The next iteration
                    // still starts at frameEnd, which was computed before this change.
                    i += float24Bytes1.length;
                    System.arraycopy(src, i, float24Bytes2, 0, float24Bytes1.length);
                    newData.put(app.pitch.PcmConverter.int24ToBytes(app.pitch.PcmConverter.clampInt24((app.pitch.PcmConverter.readInt24(float24Bytes1) + app.pitch.PcmConverter.readInt24(float24Bytes2)) / 2)));
                } else {
                    byte[] float24Bytes1 = new byte[3];
                    System.arraycopy(src, i, float24Bytes1, 0, float24Bytes1.length);
                    newData.put(app.pitch.PcmConverter.int24ToBytes(app.pitch.PcmConverter.clampInt24(app.pitch.PcmConverter.readInt24(float24Bytes1))));
                }
            } else if (encoding == PcmEncoding.PCM_16) {
                byte[] tempBuffer = new byte[frameSize];
                System.arraycopy(src, i, tempBuffer, 0, tempBuffer.length);
                ByteBuffer byteBuffer = ByteBuffer.wrap(tempBuffer).order(ByteOrder.LITTLE_ENDIAN);
                if (currentChannels == ChannelLayout.STEREO.getChannelCount() && targetChannels == ChannelLayout.MONO.getChannelCount()) {
                    // The two shorts are added as ints, so their sum cannot overflow before
                    // halving.
                    newData.putShort(app.pitch.PcmConverter.clampInt16((short) ((byteBuffer.getShort() + byteBuffer.getShort()) / 2)));
                } else {
                    newData.putShort(app.pitch.PcmConverter.clampInt16(byteBuffer.getShort()));
                }
            } else if (encoding == PcmEncoding.PCM_32) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(src, i, frameSize).order(ByteOrder.LITTLE_ENDIAN);
                if (currentChannels == ChannelLayout.STEREO.getChannelCount() && targetChannels == ChannelLayout.MONO.getChannelCount()) {
                    // Summing as long keeps two large ints, such as 2,000,000,000 each, from
                    // wrapping before the division.
                    newData.putInt((int) (((long) byteBuffer.getInt() + byteBuffer.getInt()) / 2));
                } else {
                    newData.putInt(byteBuffer.getInt());
                }
            } else if (encoding == PcmEncoding.PCM_8) {
                if (currentChannels == ChannelLayout.STEREO.getChannelCount() && targetChannels == ChannelLayout.MONO.getChannelCount()) {
                    // 8-bit WAV samples are unsigned, so both bytes are masked to 0..255 before
                    // averaging.
                    newData.put((byte) (((src[i] & 0xFF) + (src[i + 1] & 0xFF)) / 2));
                } else {
                    newData.put(src[i]);
                }
            }
            byte[] newBytes = newData.array();
            buffer.put(newBytes);
            // Together with the put above, this writes the same sample once per target channel.
            for (int j = 0; j < targetChannels - 1; j++) {
                buffer.put(newBytes);
            }


        }
        return buffer.array();


    }


}
