/*
 * Lists the supported speaker layouts, each pairing a display label with its channel count. STEREO
 * and BINAURAL both have 2 channels, so the count alone cannot tell them apart.
 */
package app.audio.format;

public enum ChannelLayout {
    MONO("MONO", 1),
    STEREO("STEREO", 2),
    BINAURAL("BINAURAL", 2),
    FOA("FOA", 4),
    MULTI_7_1_4("MULTI_7_1_4", 12),
    THIRTEEN("THIRTEEN", 13),
    IAMF("IAMF", 0);

    /**
     * Returns a new array in declaration order on each call, so changing it does not affect the
     * enum.
     */
    public static ChannelLayout[] getAll() {
        return new ChannelLayout[]{MONO, STEREO, BINAURAL, FOA, MULTI_7_1_4, THIRTEEN, IAMF};
    }

    public static ChannelLayout getDefault() {
        return MONO;
    }

    public final String label;
    public final int channelCount;

    ChannelLayout(String label, int channelCount) {
        this.label = label;
        this.channelCount = channelCount;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String toString() {
        return label;
    }
}
