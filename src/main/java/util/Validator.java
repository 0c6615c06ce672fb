package util;

/** Argument and state checks that throw, returning the checked value where there is one. */
public final class Validator {
    private Validator() {
    }

    /** The value when it matches the pattern (or is null and nullable); IllegalArgumentException otherwise. */
    public static String checkPattern(String value, String pattern, boolean nullable, String name) {
        if (value == null ? !nullable : !value.matches(pattern)) {
            throw new IllegalArgumentException(name + " does not match " + pattern);
        }
        return value;
    }

    /** The value when it lies in [min, max]; IllegalArgumentException otherwise. */
    public static int checkRange(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " is out of range [" + min + ", " + max + "]: " + value);
        }
        return value;
    }

    public static void checkState(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }

    /** The value when it holds more than white space; IllegalArgumentException otherwise. */
    public static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is null or blank");
        }
        return value;
    }
}
