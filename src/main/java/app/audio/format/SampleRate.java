/*
 * Lists the supported sample rates, each with its frequency in hertz and the label that toString
 * returns, such as "48kHz".
 */
package app.audio.format;

public enum SampleRate {
    RATE_44_1k(44100, "44.1kHz"),
    RATE_48k(48000, "48kHz"),
    RATE_88_2k(88200, "88.2kHz"),
    RATE_96k(96000, "96kHz");

    public static SampleRate[] getAll() {
        return new SampleRate[]{RATE_44_1k, RATE_48k, RATE_88_2k, RATE_96k};
    }

    /**
     * Returns RATE_48k, so calling getHertz on the default gives 48000.
     */
    public static SampleRate getDefault() {
        return RATE_48k;
    }

    public final int hertz;
    public final String label;

    SampleRate(int hertz, String label) {
        this.hertz = hertz;
        this.label = label;
    }

    public int getHertz() {
        return this.hertz;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
