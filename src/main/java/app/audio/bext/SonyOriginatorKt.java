/*
 * Wraps the given text in parentheses after a fixed prefix; both methods return identical strings.
 */
package app.audio.bext;

public abstract class SonyOriginatorKt {
    public static final String sonyOriginator(String str) {
        return formatSonyOriginator(str);
    }

    public static final String formatSonyOriginator(String str) {
        return "Sony SAV (" + str + ")";
    }
}
