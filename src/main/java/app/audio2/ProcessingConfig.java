/*
 * Derives timing values from a tempo-like speed and a time signature chosen by index. getTimeUnits
 * gives milliseconds per beat, and getSampleCount multiplies that by the numerator, which
 * getChannels also returns. maxLength defaults to Integer.MAX_VALUE until setMaxLength changes it.
 */
package app.audio2;

import app.audio.format.TimeSignature;

import java.util.concurrent.TimeUnit;

public class ProcessingConfig {

    public static final int MILLIS_PER_SECOND = (int)TimeUnit.SECONDS.toMillis(1);
    public static final long SECONDS_PER_MINUTE = TimeUnit.MINUTES.toSeconds(1);

    public final float scale;
    public final boolean looping;
    public final TimeSignature format;
    public final boolean interpolated;
    public final int blockSize;
    public final double speed;
    public int maxLength = Integer.MAX_VALUE;

    public ProcessingConfig(boolean repeat, double scaleFactor, int formatIndex,
                            boolean interpolate, int blockSize, double speedFactor) {
        this.looping = repeat;
        this.scale = (float) scaleFactor;
        this.format = TimeSignature.fromIndex(formatIndex);
        this.interpolated = interpolate;
        this.blockSize = blockSize;
        this.speed = speedFactor;
    }

    public int getBlockSize() {
        return blockSize;

    }

    public double getTimeUnits() {
        // 60 / speed * 4 / denominator * 1000, e.g. a speed of 120 with denominator 4 gives 60 /
        // 120 * 4 / 4 * 1000 = 500.
        return SECONDS_PER_MINUTE / speed * 4d / format.getDenominator() * (double)MILLIS_PER_SECOND;
    }

    public long getSampleCount() {
        // The result is truncated to long; e.g. 500 with numerator 4 gives 2000.
        return (long)(getTimeUnits() * getChannels());
    }


    public int getMaxLength() {
        return maxLength;
    }

    public int getChannels() {
        return format.getNumerator();
    }

    public float getScale() {
        return scale;
    }

    public boolean isInterpolated() {
        return interpolated;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
