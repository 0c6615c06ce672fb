package com.draratro.spatialsound.ambisonics2channel;

/**
 * Decodes first-order Ambisonics (4 channels, ACN order W Y Z X) to 2 channels or to the 13
 * objects of the spatial layout, block by block, through the native library Ambisonics2Channel.
 * Methods: open opens, getBlockFrames gives the block size in frames, setEnhancement sets the
 * separation enhancement, process decodes one block, release releases.
 */
public final class Ambisonics2Channel {
    static {
        System.loadLibrary("Ambisonics2Channel");
    }

    /** Sample format of both sides. */
    public enum SampleFormat { FLOAT_32BIT }

    /** Output channels. */
    public enum OutputMode {
        OUTPUT_2CH(2), OUTPUT_13CH(13);

        public final int channels;

        OutputMode(int channels) {
            this.channels = channels;
        }
    }

    /** Separation enhancement strength. */
    public enum Enhancement { OFF, WEAK, STRONG }

    private long handle;

    private static native long nativeOpen(int channels);

    private static native int nativeBlockFrames();

    private static native int nativeSetEnhancement(long handle, int strength);

    private static native int nativeProcess(long handle, byte[] input, byte[] output);

    private static native void nativeRelease(long handle);

    /** Opens the decoder; 0 on success. */
    public int open(SampleFormat format, OutputMode mode) {
        if (handle != 0) {
            return 0;
        }
        handle = nativeOpen(mode.channels);
        return handle != 0 ? 0 : 1;
    }

    /** Block size, in frames. */
    public int getBlockFrames() {
        return nativeBlockFrames();
    }

    public int setEnhancement(Enhancement strength) {
        return handle == 0 ? 1 : nativeSetEnhancement(handle, strength.ordinal());
    }

    /** Decodes one block of 4-channel float input into the output channels; 0 on success. */
    public int process(byte[] input, byte[] output) {
        return handle == 0 ? 1 : nativeProcess(handle, input, output);
    }

    public void release() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
    }
}
