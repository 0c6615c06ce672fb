package audio.input;

public abstract class Decibels {
    // Converts a linear amplitude to decibels; silence maps to -90 dB
    public static final double toDecibels(double d) {
        if (d > 0.0d) {
            // Adds 3 dB to 20·log10, so amplitude 1.0 gives 3 dB and 0.5 gives about -3 dB.
            return (Math.log10(d) * 20.0d) + 3.0d;
        }
        return -90.0d;
    }
}
