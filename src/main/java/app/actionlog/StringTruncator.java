package app.actionlog;

import kotlin.jvm.internal.Intrinsics;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Truncates strings to at most a given number of chars.
 *
 * Uses [BreakIterator] for grapheme cluster awareness so emoji and combining
 * characters are never split across the truncation boundary.
 */
public abstract class StringTruncator {
    public static final String truncate(String value, int maxLength) {
        return truncateGraphemes(value, maxLength);
    }

    /**
     * Lengths are counted in UTF-16 chars. With maxLength 4, "abcdef" gives "abcd", while "abc"
     * followed by a two-char emoji and then "d" gives "abc", because the emoji ends at char 5.
     */
    public static final String truncateGraphemes(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        BreakIterator it = BreakIterator.getCharacterInstance(Locale.ROOT);
        it.setText(value);
        int start = it.first();
        int safeEnd = 0;
        // safeEnd ends up as the last grapheme boundary not beyond maxLength
        while (start != -1) {
            if (start > maxLength) {
                break;
            }
            int next = it.next();
            safeEnd = start;
            start = next;
        }
        String substring = value.substring(0, safeEnd);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }
}
