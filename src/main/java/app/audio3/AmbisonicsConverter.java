/*
 * Converts 4-channel 32-bit float little-endian audio to 2 or 13 channels through one native
 * Ambisonics2Channel instance per qualifying take. open reads each take's WAV header and registers
 * a TakeConverter for every 4-channel float take. convert looks the take up and feeds the input
 * through that converter block by block, and close releases every native instance and empties the
 * map. Calls must come in that order, since convert only knows takes registered by the latest open
 * and not yet closed. The finished flag is shared across all takes and shows whether any block has
 * been converted since open.
 */
package app.audio3;

import app.audio.format.ChannelLayout;
import app.audio.format.Strength;
import app.audio.wav.WaveFileHeader;
import app.audio2.AudioTake;
import app.audio2.AudioTrack2;
import app.pitch.SpatialLog;

import com.draratro.spatialsound.ambisonics2channel.Ambisonics2Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one converter per take and converts 4-channel Ambisonics audio into the configured number of channels.
 */
public final class AmbisonicsConverter {
    /**
     * Keyed by take (two tracks' takes may share an id). Filled by open and emptied by close, so
     * convert only accepts takes registered since the last open.
     */
    public final Map<AudioTake, TakeConverter> converters = new HashMap<>();
    /**
     * Volatile so another thread can poll it; open clears it and convert sets it after each
     * successfully processed block.
     */
    public volatile boolean finished = false;

    public final int channelCount;

    public AmbisonicsConverter(ChannelLayout layout) {
        // STEREO gives 2 output channels; every other layout value, including null, gives 13.
        channelCount = layout == ChannelLayout.STEREO ? 2 : 13;
    }

    /**
     * Maps the app's strength setting onto the native enhancement enum; a null mode fails with
     * NullPointerException from the switch.
     */
    public static Ambisonics2Channel.Enhancement toNativeMode(Strength mode) {
        switch (mode) {
            case OFF:
                return Ambisonics2Channel.Enhancement.OFF;
            case WEAK:
                return Ambisonics2Channel.Enhancement.WEAK;
            case STRONG:
                return Ambisonics2Channel.Enhancement.STRONG;
            default:
                throw new IllegalArgumentException("Unsupported separation enhancement mode: " + mode);
        }
    }

    public static boolean isFourChannel(int channels) {
        return channels == 4;
    }

    /**
     * Converts 4-channel Ambisonics audio to {@link #getChannelCount()} channels of 32-bit float, little-endian PCM.
     *
     * @param take   must be a take previously prepared with {@link #open(Collection)}.
     * @param input  must contain 4 channels of 32-bit float little-endian PCM. Input is fully consumed.
     * @param output must have a limit of at least {@link #getOutputSize(int)}.
     * @return {@code true} if conversion was successful.
     */
    public boolean convert(AudioTake take, Strength mode, ByteBuffer input, FloatBuffer output) {
        TakeConverter converter = converters.get(take);
        if (converter == null) {
            throw new IllegalArgumentException("Take " + take.getTakeId() + " is not configured as Ambisonics");
        }
        if (converter.channel == null) {
            throw new IllegalStateException("No take has an Ambisonics audio");
        }
        // The expected size in floats comes from the input's limit, e.g. a 1,600-byte limit with
        // 13 channels needs 1,600 * 13 / 16 = 1,300 floats.
        int expectedOutputSize = getOutputSize(input.limit());
        if (output.limit() < expectedOutputSize) {
            throw new IllegalArgumentException("The length of output must be at least " + expectedOutputSize + " but it was actually " + output.limit());
        }
        Ambisonics2Channel.Enhancement separationMode = toNativeMode(mode);
        // The native enhancement is set only when it differs from the one cached for this take; on
        // failure the cache stays unchanged, so the next call tries again.
        if (converter.separationMode == null || converter.separationMode != separationMode) {
            int ret = converter.channel.setEnhancement(separationMode);
            if (ret != 0) {
                SpatialLog.error("Failed to set separation enhancement mode: " + separationMode + " error code: " + ret);
                return false;
            }
            converter.separationMode = separationMode;
        }
        ByteBuffer inputBuffer = converter.inputBuffer;
        ByteBuffer outputBuffer = converter.outputBuffer;
        // Bytes per block: the native block frame count times 16 bytes per 4-channel float frame.
        int frameSize = inputBuffer.capacity();
        int inputLimit = input.limit();
        while (input.hasRemaining()) {
            int inputSize = Math.min(input.remaining(), frameSize);
            inputBuffer.clear();
            // Narrowing input's limit lets put copy at most one block, which may be shorter on the
            // last pass; without it put throws BufferOverflowException once more than a block
            // remains, and the original limit is restored right after.
            input.limit(input.position() + inputSize);
            inputBuffer.put(input);
            input.limit(inputLimit);
            // The whole backing arrays are passed; for a short last block only the first inputSize
            // bytes are fresh, and only the matching share of output is copied below.
            int outputSize = converter.channel.process(inputBuffer.array(), outputBuffer.array());
            // Any nonzero result is an error code; floats already copied for earlier blocks stay
            // in output and its position is not rewound.
            if (outputSize != 0) {
                SpatialLog.error("Cannot convert Ambisonics 4ch to PCM 13ch: " + outputSize);
                return false;
            }
            finished = true;
            outputBuffer.position(0);
            // Output bytes scale with the channel ratio, e.g. a 16-byte frame becomes 16 * 2 / 4 =
            // 8 bytes (two floats) in stereo or 52 bytes in 13-channel mode.
            outputBuffer.limit(inputSize * channelCount / 4);
            // asFloatBuffer takes the byte buffer's little-endian order, and put advances output's
            // position, so successive blocks append.
            output.put(outputBuffer.asFloatBuffer());
        }
        return true;
    }

    /**
     * @return {@code true} once a block has been converted since the last {@link #open(Collection)}.
     */
    public boolean isFinished() {
        return finished;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Maps bytes of 4-channel float input to floats of output: each 16-byte frame yields
     * channelCount floats.
     */
    public int getOutputSize(int inputSize) {
        return inputSize * channelCount / 4 / 4;
    }

    /**
     * @param tracks tracks whose takes are checked for 4-channel Ambisonics audio.
     *               A 4-channel take that is not 32-bit float throws {@link IllegalStateException}.
     */
    public void open(Collection<AudioTrack2> tracks) {
        finished = false;
        Ambisonics2Channel.OutputMode mode = channelCount == 2 ? Ambisonics2Channel.OutputMode.OUTPUT_2CH : Ambisonics2Channel.OutputMode.OUTPUT_13CH;
        try {
            for (AudioTrack2 track : tracks) {
                for (AudioTake take : track.getTakes()) {
                    int takeId = take.getTakeId();
                    // An IOException on any header ends the whole loop in the catch below, which
                    // releases every converter made so far.
                    WaveFileHeader header = WaveFileHeader.readFromFile(take.getFile());
                    // Takes with any other channel count get no converter, so convert rejects
                    // them.
                    if (!isFourChannel(header.getChannels())) {
                        continue;
                    }
                    // Format code 3 is IEEE float in the WAV header; this exception leaves open
                    // without calling close, so converters already registered stay in the map.
                    if (header.getAudioFormat() != 3
                            || header.getBitsPerSample() != 32) {
                        throw new IllegalStateException("An illegal Ambisonics file was passed");
                    }
                    TakeConverter converter = new TakeConverter(channelCount, mode);
                    if (converter.channel == null) {
                        SpatialLog.warn("Failed to open a converter for take: " + takeId);
                        // One failed native open releases all converters and leaves none
                        // registered.
                        close();
                        return;
                    }
                    converters.put(take, converter);
                }
            }
        } catch (IOException e) {
            SpatialLog.warn("Failed to initializing Ambisonics converters: " + e.getMessage());
            close();
        }
    }

    /**
     * finished is not cleared here; only open resets it.
     */
    public void close() {
        for (TakeConverter converter : converters.values()) {
            converter.release();
        }
        converters.clear();
    }

    /**
     * Pairs a native converter with block-sized little-endian buffers; when the native open fails,
     * channel is null and both buffers are empty.
     */
    public static class TakeConverter {
        public final Ambisonics2Channel channel;
        public final ByteBuffer inputBuffer;
        public final ByteBuffer outputBuffer;
        public Ambisonics2Channel.Enhancement separationMode;

        public TakeConverter(int channelCount, Ambisonics2Channel.OutputMode mode) {
            Ambisonics2Channel channel = new Ambisonics2Channel();
            int ret = channel.open(Ambisonics2Channel.SampleFormat.FLOAT_32BIT, mode);
            if (ret != 0) {
                SpatialLog.warn("Failed to open Ambisonics2Channel: " + ret);
                this.channel = null;
                inputBuffer = ByteBuffer.allocate(0);
                outputBuffer = ByteBuffer.allocate(0);
                return;
            }
            this.channel = channel;
            inputBuffer = ByteBuffer.allocate(channel.getBlockFrames() * 16).order(ByteOrder.LITTLE_ENDIAN);
            // The output block holds channelCount floats per frame, e.g. 256 block frames at 13
            // channels gives 256 * 13 * 4 = 13,312 bytes.
            outputBuffer = ByteBuffer.allocate(channel.getBlockFrames() * channelCount * 4).order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * Only an opened native instance is released; a failed one has nothing to free.
         */
        public void release() {
            if (channel != null) {
                channel.release();
            }
        }
    }
}
