package audio.input;

import java.util.Objects;

import app.audio.format.ChannelCount;
import app.audio.format.FileEncoding;
import app.audio.format.SampleRate;

/**
 * Immutable configuration describing the sample rate, channel count, and
 * encoding to use when writing an output recording file.
 */
public final class RecordingFileConfig {
    private final SampleRate sampleRate;
    private final ChannelCount channelCount;
    private final FileEncoding encoding;

    /**
     * Argument order is rate, encoding, channels, unlike the field order.
     */
    public RecordingFileConfig(SampleRate sampleRate, FileEncoding encoding, ChannelCount channelCount) {
        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.channelCount = channelCount;
    }

    /**
     * Returns the default RecordingFileConfig instance
     * @return the default file config
     */
    public static RecordingFileConfig createDefault() {
        // Differs from createPreferredDefault() only in channel count.
        return new RecordingFileConfig(
                SampleRate.RATE_48k,
                FileEncoding.ENCODING_PCM_FLOAT,
                ChannelCount.getMono());
    }

    /**
     * Returns the default RecordingFileConfig instance that uses the default
     * preferred channel count.
     *
     * @return the default preferred file config
     */
    public static RecordingFileConfig createPreferredDefault() {
        return new RecordingFileConfig(
                SampleRate.RATE_48k,
                FileEncoding.ENCODING_PCM_FLOAT,
                ChannelCount.getQuad());
    }

    /**
     * Creates a new RecordingFileConfig instance with the given channelCount.
     * The returned config's sampleRate and encoding values are as same as those in createDefault().
     * @return the new file config
     */
    public static RecordingFileConfig create(ChannelCount channelCount) {
        return new RecordingFileConfig(
                SampleRate.RATE_48k,
                FileEncoding.ENCODING_PCM_FLOAT,
                channelCount);
    }

    public SampleRate getSampleRate() { return sampleRate; }

    public ChannelCount getChannelCount() { return channelCount; }

    public FileEncoding getEncoding() { return encoding; }

    /**
     * Returns a new config with the same sampleRate and encoding, but the
     * given channel count.
     */
    public RecordingFileConfig withChannelCount(ChannelCount channelCount) {
        // Returns a new instance and leaves this one unchanged.
        return new RecordingFileConfig(sampleRate, encoding, channelCount);
    }

    @Override
    public String toString() {
        return "RecordingFileConfig{"
                + "sampleRate=" + sampleRate + ", "
                + "encoding=" + encoding + ", "
                + "channelCount=" + channelCount + "}";
    }

    @Override
    public int hashCode() {
        return Objects.hash(sampleRate, encoding, channelCount);
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null.
        if (!(o instanceof RecordingFileConfig)) return false;
        RecordingFileConfig copy = (RecordingFileConfig) o;
        // ChannelCount is a value made afresh each time, so it is compared by value.
        return sampleRate == copy.sampleRate &&
                encoding == copy.encoding &&
                Objects.equals(channelCount, copy.channelCount);
    }
}
