/*
 * Defines the available time signatures, each as a beats-per-bar numerator and a note-value
 * denominator. OFF is stored as 1/4.
 */
package app.audio.format;

public enum TimeSignature {
    OFF(1, 4),
    FOUR_FOUR(4, 4),
    THREE_FOUR(3, 4),
    SIX_EIGHT(6, 8);

    public static TimeSignature[] getAll() {
        return new TimeSignature[]{OFF, FOUR_FOUR, THREE_FOUR, SIX_EIGHT};
    }

    /**
     * Looks up by declaration position, not by the fields. fromIndex(2) gives THREE_FOUR, while a
     * negative or out-of-range index such as 7 falls back to FOUR_FOUR, not OFF.
     */
    public static TimeSignature fromIndex(int index) {
        TimeSignature[] allValues = values();
        if (index >= 0 && index < allValues.length) {
            return allValues[index];
        }
        return FOUR_FOUR; // fallback
    }
    public final int numerator;     // beats per bar
    public final int denominator;   // beat note type (4 = quarter, 8 = eighth)

    TimeSignature(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }
    public int getDenominator() {
        return denominator;
    }
}
