/*
 * Wraps an audio channel count in an immutable value object that only holds counts from 1 to
 * 65535. The shared FACTORY builds the quad and mono presets that the static getters return.
 */
package app.audio.format;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChannelCount {


    /**
     * Each call builds a new instance through FACTORY, but equals compares counts, so two results
     * still compare equal.
     */
    public static final ChannelCount getQuad() {
        return FACTORY.quad();
    }

    public static final ChannelCount getMono() {
        return FACTORY.mono();
    }


    public final int getCount() {
        return count;
    }

    public final int count;

    /**
     * Any count outside the range throws before the constructor returns. For example, 0 fails the
     * first check, 70000 fails the second, and 65535 passes.
     */
    public ChannelCount(int count) {
        this.count = count;
        if ((count > 0)) {
            if ((count > 65535)) {
                String str = ("Channel Count must be less than 65535 (" + count) + " was given)";
                throw new IllegalArgumentException(str.toString());
            }
        } else {
            String str = ("Channel count must be greater than 0 (" + count) + " was given)";
            throw new IllegalArgumentException(str.toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if ((obj instanceof ChannelCount)) {
                ChannelCount other = (ChannelCount) (obj);
                if (this.count == other.count) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only count, which keeps the result consistent with equals.
        return Integer.hashCode(count);
    }

    @Override
    public String toString() {
        return "ChannelCount(intValue=" + this.count + ")";
    }

    public static final class Factory {
        /**
         * Ignores the marker argument and delegates to the no-argument constructor, which is how
         * FACTORY is created.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public Factory() {
            super();
        }

        public final ChannelCount quad() {
            return new ChannelCount(4);
        }

        public final ChannelCount mono() {
            return new ChannelCount(1);
        }
    }

    public static final Factory FACTORY = new Factory(null);
}
