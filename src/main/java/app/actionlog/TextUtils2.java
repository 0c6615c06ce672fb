package app.actionlog;

import java.text.BreakIterator;
import java.util.Locale;

abstract public class TextUtils2 {

    /**
     * Cuts text to at most [maxLength] chars, ending on a grapheme cluster boundary
     * so that no cluster is split.
     */
    public static final String truncate(String s, int maxLength) {
        return truncateGraphemes(s, maxLength);
    }

    public static final String truncateGraphemes(String text, int maxLength) {
        // The limit counts UTF-16 chars, not clusters. Text within it is returned unchanged.
        if (text.length() <= maxLength) return text;
        BreakIterator it = BreakIterator.getCharacterInstance(Locale.ROOT);
        it.setText(text);

        int end = 0;
        for (int boundary = it.first(); boundary != BreakIterator.DONE; boundary = it.next()) {
            // A cluster crossing the limit is dropped whole. With limit 5 and boundaries 4 and 6,
            // the cut is at 4.
            if (boundary > maxLength) break;
            end = boundary;
        }

        return text.substring(0, end);
    }
}
