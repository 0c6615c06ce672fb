package validation;

import java.util.Arrays;
import java.util.regex.Pattern;

/** The checks SchemaRecord applies to a value. */
public final class Validators {
    private Validators() {
    }

    /** True when there is no list of allowed values or the value is in it. */
    public static boolean isAllowed(Object[] allowed, Object value) {
        return allowed == null || Arrays.asList(allowed).contains(value);
    }

    /** True when the whole text matches; PatternSyntaxException for a bad pattern. */
    public static boolean matches(String s, String pattern) {
        return Pattern.matches(pattern, s);
    }

    public static boolean hasMinLength(String s, int minLength) {
        return s.length() >= minLength;
    }

    public static boolean hasMaxLength(String s, int maxLength) {
        return s.length() <= maxLength;
    }
}
